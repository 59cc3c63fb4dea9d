package tools;

import android.os.Environment;

import java.io.File;

/**
 * The folder of a tour's documents: w4n/Tours/&lt;tour number&gt; on the device's storage.
 */
public class TourFiles {

    public static File getTourDirectory(String tourNr) {
        return new File(Environment.getExternalStorageDirectory(), "w4n/Tours/" + tourNr);
    }

    public static void deleteTourDirectory(String tourNr) {
        File dir = getTourDirectory(tourNr);
        // Null when the folder is missing.
        File[] files = dir.listFiles();
        // Only direct entries are deleted; a non-empty subfolder stays, and so does the folder.
        if (files != null)
            for (File file : files)
                file.delete();
        dir.delete();
    }
}
