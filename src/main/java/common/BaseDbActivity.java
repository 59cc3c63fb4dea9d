/*
 * Binds to DBShare in onCreate and unbinds in onDestroy. Once the service connects, it stores the
 * binder and calls onDbReady, which subclasses override to start DB work.
 */
package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.activity.ComponentActivity;

import com.dalvolio.oner.lifa.db.DBShare;

/**
 * An activity bound to the shared DB: getDb() is null until onDbReady().
 */
public class BaseDbActivity extends ComponentActivity {

    private DBShare.DbBinder db = null;

    private final ServiceConnection svcDB = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            db = (DBShare.DbBinder) service;
            // The binder is stored before the hook runs, so getDb is non-null inside onDbReady.
            // After a reconnect, onDbReady runs again.
            onDbReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect getDb returns null until the service connects again, so callers
            // must check it.
            db = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.dalvolio.osk.DB");
        intent.setClassName("com.dalvolio.oner.lifa", DBShare.class.getName());
        bindService(intent, svcDB, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(svcDB);
        super.onDestroy();
    }

    public DBShare.DbBinder getDb() {
        return db;
    }

    /** the DB is bound */
    public void onDbReady() {
    }
}
