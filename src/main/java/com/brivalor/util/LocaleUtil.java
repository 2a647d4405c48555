/*
 * Checks country and language strings against the platform's ISO code lists, and turns codes into
 * names shown in the default locale.
 */
package com.brivalor.util;

import java.util.Locale;

/**
 * Country and language code helpers.
 */
public abstract class LocaleUtil {

    /**
     * Normalizes a country to its upper-case ISO 3166-1 alpha-2 code: the code in any case
     * ("ca"). Surrounding spaces are ignored.
     *
     * @return The code, or null when the input is none (the caller then keeps it).
     */
    public static String NormalizeCountryCode(String country) {
        if (country == null) {
            return null;
        }

        // Locale.US makes the case change independent of the device language, whose rules could
        // otherwise change letters such as "i".
        String upper = country.trim().toUpperCase(Locale.US);
        for (String code : Locale.getISOCountries()) {
            if (code.equals(upper)) {
                return code;
            }
        }

        // Any string not in the ISO list also ends here. For example, "Canada" or "CAN" return
        // null, just as a null input does.
        return null;
    }


    /**
     * Normalizes a language to its lower-case ISO 639-1 (two letters) code: the code in any case
     * ("FR"). Surrounding spaces are ignored.
     *
     * @return The code, or null when the input is none (the caller then keeps it).
     */
    public static String NormalizeLanguage(String language) {
        if (language == null) {
            return null;
        }

        // Example: " FR " becomes "fr", which is in the two-letter list and is returned; "fra" has
        // no two-letter entry and gives null.
        String lower = language.trim().toLowerCase(Locale.US);
        for (String code : Locale.getISOLanguages()) {
            if (code.equals(lower)) {
                return code;
            }
        }

        return null;
    }


    /**
     * @param countryCode ISO 3166-1 alpha-2 code.
     * @return The country name in the default locale's language, the code itself when the
     * platform has no name for it, or null for a null or empty code.
     */
    public static String getLocalizedCountry(String countryCode) {
        if (StringUtil.isNullOrEmpty(countryCode)) {
            return null;
        }

        // A Locale with an empty language and only this country yields the country's name in the
        // default locale, e.g. "CA" gives "Canada" on an English device.
        String name = new Locale("", countryCode).getDisplayCountry();
        return StringUtil.isNullOrEmpty(name) ? countryCode : name;
    }


    /**
     * @param languageCode ISO 639-1 code.
     * @return The language name in the default locale's language (first letter upper-case, as
     * some languages write their names in lower case), the code itself when the platform has no
     * name for it, or null for a null or empty code.
     */
    public static String getLocalizedLanguage(String languageCode) {
        if (StringUtil.isNullOrEmpty(languageCode)) {
            return null;
        }

        Locale displayLocale = Locale.getDefault();
        String name = new Locale(languageCode).getDisplayLanguage(displayLocale);
        if (StringUtil.isNullOrEmpty(name)) {
            return languageCode;
        }

        // Safe to cut because the empty case returned above. Capitalizes by the display locale's
        // rules, e.g. "français" becomes "Français" on a French device.
        return name.substring(0, 1).toUpperCase(displayLocale) + name.substring(1);
    }
}
