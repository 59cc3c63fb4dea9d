package documents;

import com.dalvolio.oner.lifa.db.DBShare;

/**
 * Whether the app handles documents (w4n_doc_manager), which the camera serves.
 */
public class DocumentSettings {

    public static boolean getHasDocuments(DBShare.DbBinder db) {
        return db != null && db.getBoolean("w4n_doc_manager", false);
    }
}
