package navihelper;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Country codes as the navigation apps want them, from a country code or name in a tour.
 */
public class AddressFormatter {

    /** the ISO 3166 alpha-2 code, "DE" where none is found */
    public static String toCountryCode(String country) {
        Locale locale = find(country);
        // "Deutschland", "Germany", "DEU" and "de" all give "DE".
        return locale == null ? "DE" : locale.getCountry();
    }

    public static String formatCountry(String country) {
        return toCountryCode(country);
    }

    /** the ISO 3166 alpha-3 code, null for an unknown country */
    public static String toAlpha3(String country) {
        Locale locale = find(country);
        try {
            // getISO3Country throws MissingResourceException for a country without a three-letter
            // code.
            return locale == null ? null : locale.getISO3Country();
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static Locale find(String country) {
        if (country == null || country.trim().isEmpty())
            return null;
        String c = country.trim();
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            // Case-insensitive match on the alpha-2 code, the alpha-3 code, or the German or
            // English name; the first country in getISOCountries order wins.
            if (code.equalsIgnoreCase(c) || c.equalsIgnoreCase(locale.getISO3Country())
                    || c.equalsIgnoreCase(locale.getDisplayCountry(Locale.GERMAN)) || c.equalsIgnoreCase(locale.getDisplayCountry(Locale.ENGLISH)))
                return locale;
        }
        return null;
    }
}
