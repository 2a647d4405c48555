package com.brivalor.util;

import java.util.Locale;

/**
 * Country and language code helpers.
 */
public abstract class LocaleUtil {

    /**
     * Normalizes a country to its upper-case ISO 3166-1 alpha-2 code.
     * <br/>
     * Accepted: an alpha-2 code in any case ("ca"), an alpha-3 code ("CAN"), the common "UK" for
     * "GB", and an English country name ("Canada"). Surrounding spaces are ignored.
     *
     * @return The code, or null when the input can't be recognized (the caller then keeps it).
     */
    public static String NormalizeCountryCode(String country) {
        if (country == null) {
            return null;
        }

        String str = country.trim();
        if (str.isEmpty()) {
            return null;
        }

        String upper = str.toUpperCase(Locale.US);
        if (upper.equals("UK")) {
            return "GB";
        }

        String[] isoCountries = Locale.getISOCountries();
        for (String code : isoCountries) {
            if (upper.length() == 2) {
                if (code.equals(upper)) {
                    return code;
                }
            } else if (upper.length() == 3) {
                if (upper.equals(getIso3Country(code))) {
                    return code;
                }
            } else if (str.equalsIgnoreCase(new Locale("", code).getDisplayCountry(Locale.ENGLISH))) {
                return code;
            }
        }

        return null;
    }


    /**
     * Normalizes a language to its lower-case ISO 639-1 (two letters) code.
     * <br/>
     * Accepted: a two-letter code in any case ("FR"), a locale tag whose first part is one
     * ("fr_CA", "fr-CA"), an ISO 639-2 three-letter code ("fra") and an English language name
     * ("French"). Surrounding spaces are ignored.
     *
     * @return The code, or null when the input can't be recognized (the caller then keeps it).
     */
    public static String NormalizeLanguage(String language) {
        if (language == null) {
            return null;
        }

        String str = language.trim();
        if (str.isEmpty()) {
            return null;
        }

        // Keep the language part of a locale tag
        String lower = str.toLowerCase(Locale.US);
        int separatorIdx = indexOfSeparator(lower);
        if (separatorIdx > 0) {
            lower = lower.substring(0, separatorIdx);
        }

        // Codes renamed by ISO 639 that some lists still use
        switch (lower) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                break;
        }

        String[] isoLanguages = Locale.getISOLanguages();
        for (String code : isoLanguages) {
            if (lower.length() == 2) {
                if (code.equals(lower)) {
                    return code;
                }
            } else if (lower.length() == 3) {
                if (lower.equals(getIso3Language(code))) {
                    return code;
                }
            } else if (str.equalsIgnoreCase(new Locale(code).getDisplayLanguage(Locale.ENGLISH))) {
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

        return name.substring(0, 1).toUpperCase(displayLocale) + name.substring(1);
    }


    private static int indexOfSeparator(String str) {
        int underscoreIdx = str.indexOf('_');
        int dashIdx = str.indexOf('-');

        if (underscoreIdx < 0) {
            return dashIdx;
        }
        if (dashIdx < 0) {
            return underscoreIdx;
        }
        return Math.min(underscoreIdx, dashIdx);
    }


    private static String getIso3Country(String code) {
        try {
            return new Locale("", code).getISO3Country();
        } catch (RuntimeException e) {
            // MissingResourceException: no alpha-3 code known for this one
            return null;
        }
    }


    private static String getIso3Language(String code) {
        try {
            return new Locale(code).getISO3Language();
        } catch (RuntimeException e) {
            // MissingResourceException: no three-letter code known for this one
            return null;
        }
    }
}
