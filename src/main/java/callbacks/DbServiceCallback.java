package callbacks;

import android.content.Context;

import com.dalvolio.oner.lifa.db.DBShare;

/**
 * Hands the shared DB to a receiver that its service registers.
 */
public interface DbServiceCallback {

    boolean isReady();

    Context getContext();

    /**
     * The binder through which the shared DB is reached.
     */
    DBShare.DbBinder getDbService();
}
