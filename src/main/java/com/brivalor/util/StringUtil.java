/*
 * String helpers: a comparison that treats null and empty alike, file-name sanitizing,
 * Base64-encoded MessageDigest hashes, and a 64-bit polynomial hash. scrubString chains
 * lowercasing, removeAccents and several regex passes so that differently written track titles
 * reduce to the same key.
 */
package com.brivalor.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * String related utilities.
 */
public abstract class StringUtil
{
    public static String removeAccents(String originalString)
    {
        // NFD splits "é" into "e" plus a combining accent, which the regex then drops. Other
        // non-ASCII characters, such as "ß", are removed entirely.
        String decomposed = Normalizer.normalize(originalString, Normalizer.Form.NFD);
        return decomposed.replaceAll("[^\\p{ASCII}]", "");
    }


    public static boolean isNullOrEmpty(CharSequence input)
    {
        return (input == null || input.length() == 0);
    }


    public static boolean equals(CharSequence a, CharSequence b)
    {
        // Empty is treated as null, so equals("", null) and equals(null, null) both return true
        // through the identity check below.
        if (a != null && a.length() == 0)
            a = null;

        if (b != null && b.length() == 0)
            b = null;

        if (a == b)
            return true;

        if (a == null || b == null)
            return false;

        return a.toString().equals(b.toString());
    }


    public static String removeFileNameInvalidChars(String fileName)
    {
        String cleanFileName = fileName;

        // Every character outside letters, digits, dot and hyphen becomes "_", so "my song?.mp3"
        // gives "my_song_.mp3".
        if (fileName != null)
            cleanFileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");

        return cleanFileName;
    }


    public static String hashMd5(String str)
    {
        return messageDigestHash(str, "MD5");
    }


    public static String hashSha1(String str)
    {
        return messageDigestHash(str, "SHA-1");
    }


    private static String messageDigestHash(String str, String mdType)
    {
        String hash = null;

        if (str != null)
        {
            try
            {
                MessageDigest md = MessageDigest.getInstance(mdType);
                // getBytes() uses the platform default charset, so non-ASCII input can hash
                // differently on devices with other defaults.
                md.update(str.getBytes());

                byte[] byteArray = md.digest();
                // Base64.DEFAULT inserts line breaks, so the returned string ends with a newline.
                hash = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);
            }
            catch (NoSuchAlgorithmException e)
            {
                Assert.fail(e);
            }
        }

        return hash;
    }


    /**
     * Convert a string to a long hash, computed like String.hashCode() with a different seed.
     */
    public static long hash(String string)
    {
        // Long arithmetic wraps silently on overflow. For example, "a" gives 31 * 1125899906842597
        // + 97 = 34902897112120604.
        long h = 1125899906842597L;
        int len = string.length();

        for (int i = 0; i < len; i++)
        {
            h = 31 * h + string.charAt(i);
        }

        return h;
    }


    /**
     * Normalizes a string so that track titles can be compared.
     */
    public static String scrubString(String originalStr)
    {
        // Example: " Eminem BY 42 ft. Stella "
        String str = " " + originalStr + " ";

        // Example: " eminem by 42 ft. stella "
        str = str.toLowerCase(Locale.getDefault());
        // Runs after lowercasing, so the later [^a-z0-9 ] filter sees plain lowercase ASCII
        // letters.
        str = removeAccents(str);

        // Example: " eminem by 42 ft. stela "
        str = str.replaceAll("(\\w)\\1+", "$1");

        // Example: " eminem by 42 ft stela "
        str = str.replaceAll("[^a-z0-9 ]", "");

        // Example: " eminem42stela "
        str = str.replaceAll("( by | ft | feat | the | and )", "");

        // Example: "eminem42stela"
        str = str.replace(" ", "");

        // The padding added at the start lets filler words match at either end, so a leading "The"
        // is dropped too.
        return str;
    }
}
