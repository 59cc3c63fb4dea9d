package de.velravik.android.mti;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import de.velravik.android.mti.extension.MTIHelper;
import de.velravik.android.mti.extension.MTIJsonData;

import java.io.File;

/**
 * File exchange with the maptrip app. Unlike the native APIs, these calls return nothing and
 * report no result.
 */
public final class MTIFile
{
    /**
     * Hands the file to maptrip to copy it to the given destination.
     * @param file Input file from Android
     * @param path destination path
     */
    public static void copyFile(final File file, final String path)
    {
        // The app manifest must declare a FileProvider under the authority built below, or
        // getUriForFile throws.
        final Context context = MTIHelper.getAppContext();
        final Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".maptrip_mti_fileprovider", file);

        // Read permission is granted directly to the target package, because the explicit class
        // name set below bypasses the chooser.
        context.grantUriPermission(MTIHelper.getPackageName(), uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent intent = new ShareCompat.IntentBuilder(context)
                .addStream(uri).createChooserIntent();
        // The data URI is set as well as the stream extra so that the read grant flag applies to
        // it.
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This overrides the chooser target, so the intent goes straight to this activity of the
        // maptrip package.
        intent.setClassName(MTIHelper.getPackageName(),
                "de.velravik.maptrip.StartActivity");
        // The destination path is appended without URL encoding.
        intent.putExtra(Intent.EXTRA_TEXT, "maptrip://copyFile?destination="
                + path);
        // NEW_TASK is required because the context is the application context, not an activity.
        context.startActivity(intent);
    }

    /**
     * Asks maptrip to delete the given file.
     * @param path path of the file to delete
     */
    public static void deleteFile(final String path)
    {
        // The delete request goes as a JSON message, not through an intent; there is no result
        // callback.
        final MTIJsonData mtiJsonData = new MTIJsonData();
        mtiJsonData.setCommandId("MTIFile.deleteFile");
        mtiJsonData.addParam("file", path);

        MTIHelperExtension.sendMTIMessage(mtiJsonData.getJSON());
    }

    /**
     * Subclass used only to reach the protected static sendMTIMessage from this class.
     */
    private static final class MTIHelperExtension extends MTIHelper
    {
        public static void sendMTIMessage(final String message) {
            // Exposes the protected MTIHelper.sendMTIMessage
            MTIHelper.sendMTIMessage(message);
        }
    }
}
