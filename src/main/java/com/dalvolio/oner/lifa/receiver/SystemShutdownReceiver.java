/*
 * A broadcast first triggers a local save of the GPS position, then one final position message
 * sent to the gate through PositionControlService. Each step sits in its own try block, so a
 * failure while saving does not stop the send.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.services.GpsService;
import com.dalvolio.oner.lifa.services.PositionControlService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SystemShutdownReceiver extends BroadcastReceiver
{
	public static String TAG = "ShutDownReceiver";  
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			// Save pos local
			Log.d("SystemShutdownReceiver", "SystemShutdownReceiver calling GpsService.savePos()");
			GpsService.savePos();
		}
		catch (Throwable e) {e.printStackTrace();	}
		try
		{
			// Send final position before shutdown
			sendShutdownPosition();
		}
		catch (Throwable e) {e.printStackTrace();	}
 
	}
	
	private synchronized void sendShutdownPosition()
	{
		try
		{
			// The array from gps_service supplies fields 0 to 6 of the command. Any exception
			// here, including a null service or a shorter array, is swallowed by the outer catch
			// and nothing is sent.
			String[] nema = PositionControlService.gps_service.getNema();
				
			SimpleDateFormat sdate = new SimpleDateFormat("ddMMyy", Locale.getDefault());
			sdate.setTimeZone( TimeZone.getTimeZone("GMT") );
			// A single S prints milliseconds without padding, so 5 ms gives "5" and 123 ms gives
			// "123"; both formats use GMT, not the device zone.
			SimpleDateFormat stime = new SimpleDateFormat("HHmmss.S", Locale.getDefault());
			stime.setTimeZone( TimeZone.getTimeZone("GMT") );
			Log.d(TAG, TAG +"shutDownAfterWait comes nmea: "+(nema)); 
			
			// shutDown Position
			if (nema != null)
			{
				// Entries 5 and 6 that are null or the text "null" become "0", so those positions
				// always carry a value.
				if (nema[5] == null || nema[5].equals("null") )	nema[5] = "0";  
				if (nema[6] == null || nema[6].equals("null") )	nema[6] = "0";
				String shutCmd =   "FRCMD,"+PositionControlService.IMEI+",_SendMessage,,"
											+ nema[0] + "," + nema[1] + "," + nema[2] + "," + nema[3]+ "," + nema[4] + "," + nema[5] + "," + nema[6] + ","
												+ sdate.format(new Date()) + "," + stime.format(new Date()) + ",1,Switch12=0";
				
				PositionControlService.sendToGate(shutCmd);
				Log.d(TAG, TAG + shutCmd);
			}
			else
			{
				// Both branches put nine commas after _SendMessage, so the date, time and trailing
				// fields sit at the same positions whether or not position data exists.
				String shutCmd =  "FRCMD,"+PositionControlService.IMEI+",_SendMessage,,,,,,,,,"
											+ sdate.format(new Date()) + "," + stime.format(new Date()) + ",1,Switch12=0";
				PositionControlService.sendToGate(shutCmd);
				Log.d(TAG, TAG + shutCmd);
			}
		}
		catch (Exception exc) {;}
	}
	
}
