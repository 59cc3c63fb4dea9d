/*
 * Runs an emergency sequence as soon as it is constructed. It reads the "emg_sos_sms" number from
 * the settings and, if one is set, sends a text; it then waits two seconds, reads "emg_sos_tel"
 * and, if set, dials that number with the speakerphone on. Numbers are stored without a leading
 * '+', which is added here. The constructor blocks the calling thread for the whole sequence. A
 * static helper sends any text to any number.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.dalvolio.oner.lifa.services.AppService;

public class DoSos {

	
	private Context cntxt=null;
	
	
	
	public DoSos(Context context){
		cntxt=context;
		
		
		
		
		String sos_sms="";
		String sos_tel="";
	
			
			// If reading the setting fails, sos_sms stays "" and the text step is skipped; the
			// same holds for the call step below.
			try {
				sos_sms = AppService.dhelp.getStringSetting("emg_sos_sms", "");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			if(sos_sms.length()>0)
				sendSMS(sos_sms);

			
			try {
				// Keeps the text and the call 2000 ms apart, blocking the constructing thread.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				sos_tel = AppService.dhelp.getStringSetting("emg_sos_tel", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(sos_tel.length()>0)
				call(sos_tel);
		
		
	}
	
	
	
	private void sendSMS(String rufnummer){
		final String TAG="DoSos ";
		
		
		
		Log.d(TAG, TAG+"SMS: +"+rufnummer);
		
		String auth="";
		
		try {
			auth = AppService.dhelp.getStringSetting("w4n_lizenz_auth", "");
		} catch (Exception e1) {
			e1.printStackTrace();
			}
		
		// No text is sent unless "w4n_lizenz_auth" is set. Its value is used as the sender name
		// inside the message.
		if(auth.length()>0){			
		SmsManager smsManager= SmsManager.getDefault();
		smsManager.sendTextMessage("+"+rufnummer,null, "SOS Alarm von "+auth,null,null);
		}
	}

	/** sends a text message */
	public static void sendSMS(String number, String text, Context context) {
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
	}

	private void call(String rufnummer) {
		final String TAG="DoSos ";
		Log.d(TAG, TAG+"SMS: +"+rufnummer);
		// ACTION_CALL dials at once, without the user confirming, and needs the CALL_PHONE
		// permission. FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an Activity.
		Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        
        
        String number = "+"+rufnummer;
        intent.setData(Uri.parse("tel:"+number));
        cntxt.startActivity(intent); 
        
        
        AudioManager audioManager = (AudioManager)cntxt.getSystemService(Context.AUDIO_SERVICE);
        // Turned on right after the call activity is started, so the call runs hands-free.
        audioManager.setSpeakerphoneOn(true);
        
	}//call
	    
	
}
