/*
 * Each broadcast received starts AppService and ConnectionService when their static active flags
 * are false. For power-connected and boot-completed actions it then runs a background thread. That
 * thread waits for AppService.dhelp, reads the "w4n_start_stop_on_bat" setting and
 * Downloader.active, and launches the LiFa activity only when the setting is on and no download is
 * running. The thread is kept in a field, so a second qualifying broadcast on the same instance
 * starts no second waiter while one is alive.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.Downloader;
import com.dalvolio.oner.lifa.LiFa;
import com.dalvolio.oner.lifa.services.AppService;
import com.dalvolio.oner.lifa.services.ConnectionService;

public class StartReceiver extends BroadcastReceiver
{
	private final String TAG = "w4nStartReceiver"; 
	private Thread dbWaitAndLaunchLifa = null;
	
    @Override
    public void onReceive(Context cntxt, Intent intent) {
    	
        Log.d(TAG, TAG + " Receiver gestartet intent = "+intent.getAction() );

       	Log.d(TAG, TAG + " Action: " + intent.getAction() + " AppService.active: " + AppService.active +  " ConnectionService.active: " + ConnectionService.active );
       	
       	if (!AppService.active)
     		cntxt.startService(new Intent(cntxt, AppService.class));
		
		if (!ConnectionService.active)
		{
			Log.d(TAG, TAG + " start ConnectionService");
			cntxt.startService(new Intent(cntxt, ConnectionService.class));
		}
  
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{ 
			Log.d(TAG, TAG + " check autostart when DB is ready..");
			waitForDBandDoAutoStart(cntxt);
		}
        
    }
    
    private void waitForDBandDoAutoStart(final Context cntxt)
    {
    	if (dbWaitAndLaunchLifa != null && dbWaitAndLaunchLifa.isAlive())
    	{
    		Log.w(TAG, TAG+" waitForDBandDoAutoStart: already waiting for DB");
    		return;
    	}
		dbWaitAndLaunchLifa =  new Thread() 
		{
		  @Override
		  public void run() 
		  {
			  Log.d(TAG, TAG + (AppService.dhelp==null ? " waiting for AppService to start up DB" : " AppService DB already working, check autostart") );
			  
			  // wait up to 20 x 500 ms for the AppService to open the DB
			  int i=0;
			  // Polls at most 20 times 500 ms, about 10 seconds, and stops early as soon as dhelp
			  // becomes non-null.
			  while (!Thread.currentThread().isInterrupted() && AppService.dhelp ==null && i < 20)
				  try 
				  {
					  Thread.sleep(500);
					  i++;
				  }
				  catch (InterruptedException exc) {
					  // Thread.sleep clears the interrupt flag when it throws, so the
					  // isInterrupted check alone would not end the loop; pushing i past 20 does.
					  i = 22;	  
				  }
			  
			  if (AppService.dhelp != null)
			  {
				  boolean doAutoStart = true;
				  boolean isUpdating = false;
				  try 
				  {
					  // If getBoolSetting throws, doAutoStart keeps its default true and
					  // isUpdating stays false, so the activity is still launched.
					  doAutoStart = AppService.dhelp.getBoolSetting( "w4n_start_stop_on_bat", true );
					  isUpdating = Downloader.active;
					  Log.d(TAG, TAG + " db ready. autostart?"+doAutoStart+" ongoing update? " + isUpdating);
				  } catch (Exception exc) { exc.printStackTrace();  }
				  
				  if (doAutoStart && !isUpdating)
				  {
					  Intent intent = new Intent(cntxt, LiFa.class);
		    		  // NEW_TASK is required because the receiver's context is not an activity;
		    		  // SINGLE_TOP reuses a LiFa instance already on top instead of stacking
		    		  // another.
		    		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP );
		    		  cntxt.startActivity( intent );
				  }
			  }
			  else
			  {
				  Log.e(TAG, TAG + " nach 10sek warten ist AppService.dhelp = null. Kann daher nicht ermitteln, ob w4n_start_stop_on_bat aktiv ist. Starte Lifa NICHT.");
			  }
		  }
		};
		dbWaitAndLaunchLifa.start();
		
    }
    
}
