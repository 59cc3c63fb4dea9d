/*
 * Static helpers that need no state.
 */
package geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import de.velravik.android.mti.extension.MTIHelper;
import tools.AppInstallChecker;

/**
 * Coordinates, street names and the Maptrip app.
 */
public class GeoUtils {

    public static Location toLocation(double latitude, double longitude) {
        // The provider name "tour" marks the Location as built from tour coordinates rather than
        // taken from a fix.
        Location location = new Location("tour");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** "Hafenstr. 4a" gives {"Hafenstr.", "4a"}; null where no house number ends the street */
    public static String[] splitStreet(String street) {
        if (street == null)
            return null;
        // The street is trimmed first. The lazy group keeps the name as short as the number
        // allows, so "Am Ring 12 - 14" gives {"Am Ring", "12 - 14"}, "Hauptstr. 5 b" gives
        // {"Hauptstr.", "5 b"}, and "Marktplatz" gives null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)\\s+(\\d+\\s*[a-zA-Z]?(\\s*-\\s*\\d+)?)$").matcher(street.trim());
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    public static boolean isMaptripInstalled(Context context) {
        // Either the default or the managed Play package counts.
        return AppInstallChecker.isInstalled(context, MTIHelper.MAPTRIP_PACKAGE_NAME_DEFAULT)
                || AppInstallChecker.isInstalled(context, MTIHelper.MAPTRIP_MANAGED_PLAY_PACKAGE_NAME);
    }

    /** starts Maptrip */
    public static Intent getMaptripIntent() {
        // Only the default package is targeted, even when only the managed one is installed.
        return new Intent(Intent.ACTION_MAIN).setPackage(MTIHelper.MAPTRIP_PACKAGE_NAME_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
