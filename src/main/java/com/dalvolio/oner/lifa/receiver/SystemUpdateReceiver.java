package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.LiFa;

public class SystemUpdateReceiver extends BroadcastReceiver {
    private final String TAG = "UpdateReceiver";

    String restart = Intent.ACTION_PACKAGE_REPLACED; 

    @Override
    public void onReceive(Context cntxt, Intent intent) 
    {
    	Log.d(TAG, TAG + " Receiver gestartet intent = "+intent.getAction() + " extras = " + intent.getDataString());
       	
    	// Reacts only to the package-replaced action and only when the data string ends with this app's
    	// package name; a null data string would throw here.
    	if (intent.getAction().equals(restart)  && intent.getDataString().endsWith("com.dalvolio.oner.lifa"))
    	{
    		Intent intent2 = new Intent(cntxt, LiFa.class);
    		// CLEAR_TOP together with SINGLE_TOP reuses an existing LiFa instance and removes
    		// activities above it.
    		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|
    								Intent.FLAG_ACTIVITY_CLEAR_TOP );
    		cntxt.startActivity( intent2 );
    	}
    }  
    
}
