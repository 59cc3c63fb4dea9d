/*
 * Handles the finish broadcast for one ResourceManager. It reads the permanent-services setting
 * through the shared static DB handle and unloads the manager passed to the constructor when
 * services are not permanent or the intent's "update" extra is true. It relies on
 * ResourceManager's package-private statics dhelp and isInitialized, and destroy() releases the DB
 * binding and clears isInitialized.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hörer, der nach einem evtl. Update den ResourceManager entlädt
 * 
 */
class FinishBroadcastReceiver extends BroadcastReceiver {
    final ResourceManager resourceManager;
    FinishBroadcastReceiver(ResourceManager rm) {
        resourceManager = rm;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ResourceManager.TAG, ResourceManager.TAG + " onReceive FINISH update: " + intent.getBooleanExtra("update", false));
        if (ResourceManager.dhelp == null) {
            Log.e(ResourceManager.TAG, ResourceManager.TAG + " onReceive FINISH: unable to get" +
                    " w4n_permanent_services with dhelp = null. Assuming false. Shutting down");
            try {
                // destroy() runs only while isInitialized is true and clears that flag itself, so
                // the second destroy check at the end of this call is skipped after this one ran.
                if(ResourceManager.isInitialized)
                    resourceManager.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean serv = false;
        try {
            // Any failure here, including a null handle, leaves serv false, so the manager is
            // treated as non-permanent and destroyed below.
            serv = ResourceManager.dhelp.getBoolSetting("w4n_permanent_services", false);
        } catch (Exception e) {
            Log.e(ResourceManager.TAG, ResourceManager.TAG + " onReceive FINISH: unable to get" +
                    " w4n_permanent_services from DB (Exception). Assuming false. Shutting down");
        }
        // kein permanenter Dienst oder das Update wird eingespielt
        if (!serv || intent.getBooleanExtra("update", false))
            if(ResourceManager.isInitialized)
                resourceManager.destroy();
    }

}
