/*
 * Turns a JSON document into the Bundle that a concrete parser syncs. The task takes either the
 * downloaded file or the content string, decodes it as UTF-8 and builds the root JSONObject. It
 * then hands that root to the subclass's doInBackgroundJsonParse() and tags the returned bundle
 * SUCCESS. Read and syntax failures become the failure bundles of onException(). The static
 * helpers let subclasses copy single fields into that bundle one call at a time, converting
 * leniently and never throwing.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.ImageBundle;
import com.brivalor.util.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parser for JSON format. The document root must be a JSON object. */
public abstract class JsonParser extends Parser {

    public JsonParser(Context context) {
        super(context);
    }


    /**
     * Task that reads the document as UTF-8 JSON and hands its root object to
     * doInBackgroundJsonParse().
     * <p>
     * The put*InBundle helpers copy jsonObj[jsonKey] to bundle[bundleKey]. They skip a missing
     * key, a JSON null and a value that cannot be converted (logged), so one odd field does not
     * abort a whole document.
     */
    protected abstract static class JsonParserTask extends ParserTask {
        /**
         * Resolved once per class load and shared by every task; UTF-8 is a charset every Java
         * platform must support, so forName cannot fail here.
         */
        private static final Charset UTF8 = Charset.forName("UTF-8");
        private static final String TAG = JsonParserTask.class.getSimpleName();


        public JsonParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Parses the root object. Runs on a worker thread. A null result fails the parse
         * (ERROR_PARSE).
         */
        protected abstract Bundle doInBackgroundJsonParse(JSONObject root) throws JSONException;

        @Override
        protected Bundle doInBackgroundParse(Object... arg) {
            Bundle dataBundle;

            try {
                String text;
                // The file wins when both are set. Parser.executeParserTask() sets only one of
                // them, so in practice the order never decides anything.
                if (mContentFile != null) {
                    text = readFile(mContentFile);
                }
                else if (mContentStr != null) {
                    text = mContentStr;
                }
                else {
                    // Reported as ERROR_IO through onException(), since that maps every
                    // IOException to ERROR_IO.
                    throw new IOException("Nothing to parse");
                }

                // Call the derived class implementation
                dataBundle = doInBackgroundJsonParse(new JSONObject(text));

                if (dataBundle == null) {
                    // Disabled root, missing mandatory data or cancelled task
                    throw new JSONException("No data");
                }

                // Mark the result as successful
                dataBundle.putSerializable(KEY_ENUM_RESULT, Result.SUCCESS);
            }
            catch (JSONException e) {
                // Covers malformed text, a root that is not an object, and the "No data" case
                // above; onException() maps all of them to ERROR_PARSE.
                dataBundle = onException(e);
            }
            catch (IOException e) {
                // Reached when the cache file cannot be opened or read, or when neither source was
                // given.
                dataBundle = onException(e);
            }
            return dataBundle;
        }

        /**
         * Reads the whole file into memory in 8 KB chunks and decodes only once at the end.
         * Decoding per chunk could split a multi-byte UTF-8 character across two reads and corrupt
         * it.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), UTF8);
            }
            finally {
                // Runs on the success path and when read() throws, so the file handle is never
                // left open.
                in.close();
            }
        }


        //-----------------------------------------------------------------------------------------
        // Helpers
        //-----------------------------------------------------------------------------------------

        /** True if jsonObj has jsonKey with a value other than JSON null. */
        protected static boolean hasKey(JSONObject jsonObj, String jsonKey) {
            // Unlike getValue(), this tells a key set to JSON null apart from a key with a real
            // value; both a missing key and null give false.
            return jsonObj != null && jsonObj.has(jsonKey) && !jsonObj.isNull(jsonKey);
        }

        /** The object at jsonKey, or null when absent or not an object. */
        protected static JSONObject getJsonObject(JSONObject jsonObj, String jsonKey) {
            // optJSONObject returns null for a missing key and for a value of another type, such
            // as a string.
            return (jsonObj == null) ? null : jsonObj.optJSONObject(jsonKey);
        }

        /** The array at jsonKey, or null when absent or not an array. */
        protected static JSONArray getJsonArray(JSONObject jsonObj, String jsonKey) {
            return (jsonObj == null) ? null : jsonObj.optJSONArray(jsonKey);
        }

        /** String value; numbers and booleans are copied as text. */
        protected static void putStringInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            // Any non-null value is accepted: 12 becomes "12", true becomes "true", and a nested
            // object or array becomes its JSON text.
            Object value = getValue(jsonObj, jsonKey);
            if (value != null) {
                bundle.putString(bundleKey, value.toString());
            }
        }

        /** Uri parsed from a non-empty string. */
        protected static void putUriInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            // The text is trimmed first, so "  " is skipped just like a missing key.
            String str = getNonEmptyString(jsonObj, jsonKey);
            if (str != null) {
                bundle.putParcelable(bundleKey, Uri.parse(str));
            }
        }

        /** int from a number or a numeric string (decimals are truncated). */
        protected static void putIntInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            Object value = getValue(jsonObj, jsonKey);
            if (value != null) {
                // Accepts both 7 and "7"; a string such as "seven" gives null and is logged below.
                Double number = toDouble(value);
                if (number != null) {
                    // intValue() truncates toward zero, so 3.9 gives 3 and -2.5 gives -2. Values
                    // beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                    bundle.putInt(bundleKey, number.intValue());
                }
                else {
                    Log.w(TAG, "Not an int: " + jsonKey + "=" + value);
                }
            }
        }

        /** float from a number or a numeric string. Text such as "NA" is skipped. */
        protected static void putFloatInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            Object value = getValue(jsonObj, jsonKey);
            if (value != null) {
                // Unlike putIntInBundle(), a value that is not a number is dropped without a log
                // line.
                Double number = toDouble(value);
                if (number != null) {
                    bundle.putFloat(bundleKey, number.floatValue());
                }
            }
        }

        /** Color int from "#RRGGBB", "#AARRGGBB", "0xRRGGBB" or a color name. */
        protected static void putColorInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            String str = getNonEmptyString(jsonObj, jsonKey);
            if (str != null) {
                try {
                    // ColorUtil.parseColor signals unusable text with IllegalArgumentException,
                    // caught below so the rest of the document still parses.
                    bundle.putInt(bundleKey, ColorUtil.parseColor(str));
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Not a color: " + jsonKey + "=" + str);
                }
            }
        }

        /** boolean from a JSON boolean. */
        protected static void putBooleanInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            Object value = getValue(jsonObj, jsonKey);
            // Only a real JSON boolean counts; the string "true" or the number 1 is logged and
            // skipped.
            if (value instanceof Boolean) {
                bundle.putBoolean(bundleKey, (Boolean) value);
            }
            else if (value != null) {
                Log.w(TAG, "Not a boolean: " + jsonKey + "=" + value);
            }
        }

        /** ImageBundle holding one variant whose "Uri" is the URL string. */
        protected static void putImageInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            String str = getNonEmptyString(jsonObj, jsonKey);
            if (str != null) {
                Bundle imageVariantBundle = new Bundle();
                // The variant holds only its "Uri" entry, because the JSON carries no size or
                // density for the image.
                imageVariantBundle.putParcelable("Uri", Uri.parse(str));

                Bundle imageBundle = new Bundle();
                ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                bundle.putBundle(bundleKey, imageBundle);
            }
        }

        /** double[]{latitude, longitude} from [lat, lon]. */
        protected static void putDoubleCoordInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) {
            JSONArray array = getJsonArray(jsonObj, jsonKey);
            if (array != null) {
                // opt() returns null for an index past the end, so [48.8] fails in putCoord() and
                // is logged; elements after the second are ignored.
                putCoord(bundle, bundleKey, array.opt(0), array.opt(1), jsonKey, array);
            }
        }

        /**
         * double[]{latitude, longitude} from two keys of the same object (numbers or numeric
         * strings).
         */
        protected static void putDoubleCoordInBundle(JSONObject jsonObj, String latitudeJsonKey, String longitudeJsonKey, Bundle bundle, String bundleKey) {
            Object lat = getValue(jsonObj, latitudeJsonKey);
            Object lon = getValue(jsonObj, longitudeJsonKey);
            // Both keys missing is skipped silently; one missing is logged. Example: lat 48.8
            // without lon logs "lat=48.8,null".
            if (lat != null || lon != null) {
                putCoord(bundle, bundleKey, lat, lon, latitudeJsonKey, lat + "," + lon);
            }
        }

        /**
         * Writes the pair only when both parts convert to finite numbers; otherwise it logs
         * jsonKey with the raw value.
         */
        private static void putCoord(Bundle bundle, String bundleKey, Object lat, Object lon, String jsonKey, Object value) {
            Double latitude = toDouble(lat);
            Double longitude = toDouble(lon);
            if (latitude != null && longitude != null) {
                bundle.putDoubleArray(bundleKey, new double[]{latitude, longitude});
            }
            else {
                Log.w(TAG, "Not coordinates: " + jsonKey + "=" + value);
            }
        }

        /** The value at jsonKey, or null when the object or the key is missing or JSON null. */
        private static Object getValue(JSONObject jsonObj, String jsonKey) {
            // Guards against a null key as well as a null object, so callers can pass optional
            // keys straight through.
            if (jsonObj == null || jsonKey == null) {
                return null;
            }
            Object value = jsonObj.opt(jsonKey);
            // JSONObject.NULL is the sentinel object org.json stores for a literal null; it is
            // turned into Java null so callers need only one check.
            return (value == null || value == JSONObject.NULL) ? null : value;
        }

        private static String getNonEmptyString(JSONObject jsonObj, String jsonKey) {
            Object value = getValue(jsonObj, jsonKey);
            if (value != null) {
                // toString() lets a number such as 42 serve as the text "42" for Uri and color
                // fields.
                String str = value.toString().trim();
                if (!str.isEmpty()) {
                    return str;
                }
            }
            return null;
        }

        /** A finite number from a Number or a numeric string, else null. */
        private static Double toDouble(Object value) {
            Double result = null;
            if (value instanceof Number) {
                result = ((Number) value).doubleValue();
            }
            else if (value instanceof String) {
                String str = ((String) value).trim();
                try {
                    // Double.valueOf also accepts forms such as "1e3" and "NaN"; the last line
                    // rejects NaN and infinities.
                    result = Double.valueOf(str);
                }
                catch (NumberFormatException e) {
                    result = null;
                }
            }
            // Example: "12.5" gives 12.5, while "Infinity", "NaN" and a Boolean all give null, so
            // callers only ever see finite values.
            return (result == null || result.isNaN() || result.isInfinite()) ? null : result;
        }
    }
}
