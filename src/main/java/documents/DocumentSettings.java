package documents;

import com.dalvolio.oner.lifa.db.DBShare;

import tools.TourFiles;

/**
 * Whether the app handles documents (w4n_doc_manager), which the camera serves, and the folders
 * that hold a tour's documents.
 */
public class DocumentSettings {

    public static boolean getHasDocuments(DBShare.DbBinder db) {
        // No DB means no documents.
        return db != null && db.getBoolean("w4n_doc_manager", false);
    }

    public static void createTourDirectory(String tourNr) {
        // An existing folder is kept as it is, and the result of mkdirs is not checked.
        TourFiles.getTourDirectory(tourNr).mkdirs();
    }
}
