package mapping;

import com.dalvolio.oner.lifa.services.PositionControlService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sends a text field (such as Text4) to the gate's map, in a _SendMessage without a position.
 */
public class TextSender {

    public static void insertText(String key, String text) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy,HHmmss.S", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Eight empty fields stand where PositionTimer sends its blank field and the seven
        // position fields, so date and time land in the same columns; the time is the device clock
        // in GMT, not corrected by shiftTime.
        PositionControlService.sendToGate("FRCMD," + PositionControlService.IMEI + ",_SendMessage,,,,,,,,,"
                + format.format(new Date()) + ",1," + key + "=" + text);
    }
}
