package tools;

import com.dalvolio.oner.lifa.plugin.HelperFunctions;

import java.util.Date;

/**
 * A chat text for the gate; the DB's insertToSend puts the device id in for _#gateid#_.
 */
public class ChatMessages {

    public static String format(String text, Date time) {
        // The device id goes in only when queued, through this placeholder.
        return HelperFunctions.buildChatCmd(text, "_#gateid#_", time);
    }
}
