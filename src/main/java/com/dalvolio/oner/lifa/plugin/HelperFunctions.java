package com.dalvolio.oner.lifa.plugin;

import java.util.Date;

/**
 * Builds the frames of the gate protocol.
 */
public class HelperFunctions {

	/** frames a gate command: "$" + body + "*" + XOR checksum of the body + CRLF */
	public static String finishGateCmd(String body) {
		// The checksum is two lowercase hex digits.
		return "$" + body + "*" + ChkSum(body) + "\r\n";
	}

	/** the chat text command to the gate; the gate answers it with FRRET or FRERR for _ReceiveChatText */
	public static String buildChatCmd(String text, String imei, Date time) {
		// The time is in whole seconds, and the field before it is left empty.
		return finishGateCmd("FRCMD," + imei + ",_ReceiveChatText,," + time.getTime() / 1000 + "," + text);
	}

	private static String ChkSum(String mes) {
		int checksum = 0;
		int chk = 0;
		int lenII = mes.getBytes().length;
		byte byter[] = mes.getBytes();
		for (int i = 0; i < lenII; i++) {
			chk = byter[i] & 0xFF;
			// The same as XOR over all bytes, since x ^ 0 == x. For example, body "AB" gives 0x41
			// ^ 0x42 = "03".
			if (checksum == 0)
				checksum = chk;
			else
				checksum = checksum ^ chk;
		}

		String chs = Integer.toHexString(checksum);
		// Pads to two digits, so 0x3 becomes "03".
		while (chs.length() < 2)
			chs = "0" + chs;

		return chs;
	}
}
