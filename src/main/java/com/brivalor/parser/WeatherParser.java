/*
 * Turns a WeatherUnderground JSON response into a Bundle of current conditions, daily and hourly
 * forecasts and alerts. createUri builds the request URI from a key, position and locale.
 * WeatherParserTask reads each response section with its own parse method, fills gaps in the
 * current conditions from today's daily forecast, and copies the current coordinates onto every
 * forecast entry. The bundle passed to syncTaskData is kept for getWeatherForecastBundle. Shared
 * static helpers point icon URIs at a separate icon server and convert epoch timestamps to
 * milliseconds.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser extends JsonParser {
    /**
     * Base for rewritten icon URIs; putWeatherIconUriInBundle appends the icon file name to its
     * string form, so the trailing slash is needed to make a separate path segment.
     */
    private static final Uri TRITON_WEATHER_ICONS_URI = Uri.parse("http://mobileapps.example/iphone/meteo/v4/");
    /**
     * Root that createUri extends with the key, feature list, language and query segments.
     */
    private static final Uri WEATHER_API_URI = Uri.parse("http://api.wunderground.com/api/");
    /**
     * Last forecast bundle received through syncTaskData; null until then.
     */
    private Bundle mWeatherForecast;


    public WeatherParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // Supplies the task that holds the WeatherUnderground-specific JSON parsing for this
        // parser.
        return new WeatherParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle parsedData) {
        // Replaces any earlier forecast, so getWeatherForecastBundle always reflects the latest
        // parse.
        mWeatherForecast = parsedData;
    }

    /** Creates a WeatherUnderground API URI. */
    public static Uri createUri(String weatherUndergroundKey, double latitude, double longitude, Locale appLocale) {

        // Segments are appended in the order the API path expects: key, requested features,
        // language, then the query.
        Uri.Builder uriBuilder = WEATHER_API_URI.buildUpon();
        // appendEncodedPath adds the text without percent-encoding, so the key must already be
        // valid in a URI path.
        uriBuilder.appendEncodedPath(weatherUndergroundKey);
        uriBuilder.appendEncodedPath("conditions/alerts/forecast10day/hourly");
        // The language code comes from getWUndergroundLanguage, for example "lang:DL" for a German
        // locale.
        uriBuilder.appendEncodedPath("lang:" + getWUndergroundLanguage(appLocale));
        uriBuilder.appendEncodedPath("q");
        // The coordinates use Java double formatting, so latitude 48.85 and longitude 2.35 give
        // the final segment "48.85,2.35.json".
        uriBuilder.appendEncodedPath(latitude + "," + longitude + ".json");
        return uriBuilder.build();
    }


    /** Get the last parsed weather forecast bundle. */
    public Bundle getWeatherForecastBundle() {
        return mWeatherForecast;
    }

    /** Get the WUnderground language code used to get the translated reports. */
    private static String getWUndergroundLanguage(Locale appLocale) {
        // Both parts are needed because English, French and Chinese map to different codes
        // depending on the country.
        String isoLang = appLocale.getLanguage();
        String isoCountry = appLocale.getCountry();

        // The first matching language wins, and some results depend on the country: en-GB gives
        // "LI" and other English locales give "EN"; fr-CA gives "FC"; zh-TW gives "TW" and other
        // Chinese locales give "CN"; both "he" and "iw" give "IL". A language not listed is
        // upper-cased with Locale.ENGLISH, so "nl" gives "NL" whatever the device locale is.
        return isoLang.equalsIgnoreCase("en") ? (isoCountry.equalsIgnoreCase("GB") ? "LI" : "EN") :
                isoLang.equalsIgnoreCase("fr") ? (isoCountry.equalsIgnoreCase("CA") ? "FC" : "FR") :
                        isoLang.equalsIgnoreCase("zh") ? (isoCountry.equalsIgnoreCase("TW") ? "TW" : "CN") :
                                isoLang.equalsIgnoreCase("es") ? "SP" :
                                        isoLang.equalsIgnoreCase("sq") ? "AL" :
                                                isoLang.equalsIgnoreCase("be") ? "BY" :
                                                        isoLang.equalsIgnoreCase("bg") ? "BU" :
                                                                isoLang.equalsIgnoreCase("hr") ? "CR" :
                                                                        isoLang.equalsIgnoreCase("cs") ? "CZ" :
                                                                                isoLang.equalsIgnoreCase("da") ? "DK" :
                                                                                        isoLang.equalsIgnoreCase("gl") ? "GZ" :
                                                                                                isoLang.equalsIgnoreCase("de") ? "DL" :
                                                                                                        isoLang.equalsIgnoreCase("el") ? "GR" :
                                                                                                                isoLang.equalsIgnoreCase("he") || isoLang.equalsIgnoreCase("iw") ? "IL" :
                                                                                                                        isoLang.equalsIgnoreCase("ga") ? "IR" :
                                                                                                                                isoLang.equalsIgnoreCase("ja") ? "JP" :
                                                                                                                                        isoLang.equalsIgnoreCase("jv") ? "JW" :
                                                                                                                                                isoLang.equalsIgnoreCase("ko") ? "KR" :
                                                                                                                                                        isoLang.equalsIgnoreCase("pt") ? "BR" :
                                                                                                                                                                isoLang.equalsIgnoreCase("sv") ? "SW" :
                                                                                                                                                                        isoLang.equalsIgnoreCase("uk") ? "UA" :
                                                                                                                                                                                isoLang.equalsIgnoreCase("vi") ? "VU" :
                                                                                                                                                                                        isoLang.equalsIgnoreCase("cy") ? "CY" :
                                                                                                                                                                                                isoLang.equalsIgnoreCase("wo") ? "SN" :
                                                                                                                                                                                                        isoLang.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Read the icon URI from the JSON object key "jsonKey" and push the parsed Uri to the bundle.
     * It also points the URI to the icon server with the file name extension changed to "png".
     */
    private static void putWeatherIconUriInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
        // When the key is absent nothing is written, and callers use an empty target bundle to
        // tell that no icon was present.
        if (jsonObj.has(jsonKey)) {
            Uri uri = Uri.parse(jsonObj.getString(jsonKey));

            if (uri != null) {
                // Only the file name is kept from the server's URI; its host and directories are
                // dropped.
                String iconFileName = uri.getLastPathSegment();

                if (!StringUtil.isNullOrEmpty(iconFileName)) {
                    // The first dot is used, so "partly.cloudy.gif" becomes "partly.png".
                    int dotIdx = iconFileName.indexOf('.');

                    // With no dot, or a name that starts with a dot, the original URI is stored
                    // unchanged.
                    if (dotIdx > 0) {
                        iconFileName = iconFileName.substring(0, dotIdx) + ".png";
                        // For example, "clear.gif" becomes the icon base URI followed by
                        // "clear.png".
                        uri = Uri.parse(TRITON_WEATHER_ICONS_URI + iconFileName);
                    }
                }

                // The URI is stored whether or not it was rewritten.
                bundle.putParcelable(bundleKey, uri);
            }
        }
    }


    private static void putTimestampInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {

        // A missing key leaves the bundle untouched, so readers must allow for an absent
        // timestamp.
        if (jsonObj.has(jsonKey)) {
            putTimestampInBundle(jsonObj.getString(jsonKey), bundle, bundleKey);
        }

    }

    /**
     * A null or empty string stores nothing. Any other text must parse as a long, or
     * Long.parseLong throws NumberFormatException.
     */
    private static void putTimestampInBundle(String timestampString, Bundle bundle, String bundleKey) {
        if (!StringUtil.isNullOrEmpty(timestampString)) {
            long timestamp = Long.parseLong(timestampString);
            // Values in seconds are converted to milliseconds
            if (timestamp < 2000000000) {
                // Values under 2000000000 are taken as seconds: 1500000000 becomes 1500000000000.
                // Values that are already milliseconds are far above the threshold and stay
                // unchanged.
                timestamp *= 1000;
            }
            bundle.putLong(bundleKey, timestamp);
        }
    }


    /**
     * Builds the result bundle from the parsed JSON root. Each parse method checks isCancelled, so
     * a cancelled task returns early with empty or missing sections.
     */
    private static class WeatherParserTask extends JsonParserTask {

        public WeatherParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // Result keys: "WeatherBundle" is always present, and each list key is added only when
            // its list has entries.
            Bundle weatherForecast = new Bundle();
            // parseTodaysWeather never returns null; it returns an empty bundle when current
            // observations are missing or the task was cancelled.
            Bundle todayWeatherBundle = parseTodaysWeather(rootJsonObj);
            weatherForecast.putBundle("WeatherBundle", todayWeatherBundle);


            ArrayList<Bundle> dailyForecastBundleList = parseDailyForecast(rootJsonObj);
            // parseDailyForecast returns null when there is no "forecast" section, so the null
            // check is required.
            if (dailyForecastBundleList != null && dailyForecastBundleList.size() > 0) {
                weatherForecast.putParcelableArrayList("DailyForecastWeatherBundleArrayList", dailyForecastBundleList);
                // The first daily entry is taken as today's forecast.
                Bundle todayForecast = dailyForecastBundleList.get(0);

                // Today's forecast fills in what the current conditions lack; their own values stay
                if (todayForecast != null && todayWeatherBundle != null) {
                    // The copy keeps the current values. putAll(todayForecast) adds the forecast
                    // keys and overwrites shared ones, then putAll(copy) restores them. If both
                    // have "Humidity", the current reading wins, while "TemperatureMaxCelcius"
                    // comes only from the forecast.
                    Bundle currentWeatherBundle = new Bundle(todayWeatherBundle);
                    todayWeatherBundle.putAll(todayForecast);
                    todayWeatherBundle.putAll(currentWeatherBundle);
                }
            }

            // parseHourlyForecast never returns null, but it can return an empty list, which is
            // not stored.
            ArrayList<Bundle> hourlyForecastBundleList = parseHourlyForecast(rootJsonObj);
            if (hourlyForecastBundleList != null && hourlyForecastBundleList.size() > 0) {
                weatherForecast.putParcelableArrayList("HourlyForecastWeatherBundleArrayList", hourlyForecastBundleList);
            }

            ArrayList<Bundle> weatherAlertBundleList = parseAlerts(rootJsonObj);
            if (weatherAlertBundleList != null && weatherAlertBundleList.size() > 0) {
                weatherForecast.putParcelableArrayList("WeatherAlertBundleArrayList", weatherAlertBundleList);
            }

            // Copy coordinates to daily and hourly forecasts
            if (todayWeatherBundle != null && !isCancelled()) {
                // "Coordinates" exists only when current observations had a display_location, so
                // forecasts get none otherwise.
                double[] coord = todayWeatherBundle.getDoubleArray("Coordinates");
                if (coord != null) {
                    if (dailyForecastBundleList != null) {
                        for (Bundle b : dailyForecastBundleList) {
                            b.putDoubleArray("Coordinates", coord);
                        }
                    }

                    if (hourlyForecastBundleList != null) {
                        for (Bundle b : hourlyForecastBundleList) {
                            b.putDoubleArray("Coordinates", coord);
                        }
                    }
                }
            }
            return weatherForecast;
        }

        private Bundle parseTodaysWeather(JSONObject rootJsonObj) throws JSONException {
            Bundle weatherBundle = new Bundle();
            // When this lookup yields null or the task is cancelled, the empty bundle is returned
            // as is.
            JSONObject jsonObj = getJsonObject(rootJsonObj, "current_observation");

            if (!isCancelled() && jsonObj != null) {

                // (String) key "icon_url" -> (Uri) key "Uri" -> (Bundle) key "ImageBundle"
                {
                    Bundle imageVariantBundle = new Bundle();
                    // The icon Uri goes into a variant bundle, which ImageBundle.addImageVariant
                    // wraps in an image bundle stored under "ImageBundle".
                    putWeatherIconUriInBundle(jsonObj, "icon_url", imageVariantBundle, "Uri");

                    // An empty variant bundle means no "icon_url" was present, so no "ImageBundle"
                    // key is written.
                    if (imageVariantBundle.size() > 0) {
                        Bundle imageBundle = new Bundle();
                        ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                        weatherBundle.putBundle("ImageBundle", imageBundle);
                    }
                }

                putFloatInBundle(jsonObj, "feelslike_c", weatherBundle, "TemperatureFeelsLikeCelcius");
                putFloatInBundle(jsonObj, "precip_today_metric", weatherBundle, "RainMillimetres");
                putFloatInBundle(jsonObj, "pop", weatherBundle, "PrecipitationsProbability");
                putFloatInBundle(jsonObj, "temp_c", weatherBundle, "TemperatureCelcius");

                // observation_epoch is in seconds and becomes milliseconds through
                // putTimestampInBundle.
                putTimestampInBundle(jsonObj, "observation_epoch", weatherBundle, "StartTimestamp");
                putStringInBundle(jsonObj, "weather", weatherBundle, "Description");

                // Position
                if (jsonObj.has("display_location")) {
                    JSONObject locationJsonObj = getJsonObject(jsonObj, "display_location");
                    // Latitude and longitude are stored together as a double array under
                    // "Coordinates", which doInBackgroundJsonParse later copies onto forecasts.
                    putDoubleCoordInBundle(locationJsonObj, "latitude", "longitude", weatherBundle, "Coordinates");
                }

                // Optional fields
                if (jsonObj.has("relative_humidity")) {
                    String humidityStr = jsonObj.getString("relative_humidity");
                    // The value arrives as text with a percent sign, so "65%" is cut to "65" and
                    // stored as 65.0f.
                    int percentageIdx = humidityStr.indexOf('%');
                    // A string that starts with '%' is left as it is, fails to parse, and no
                    // humidity is stored.
                    if (percentageIdx > 0) {
                        humidityStr = humidityStr.substring(0, percentageIdx);
                    }
                    if (!StringUtil.isNullOrEmpty(humidityStr)) {
                        try {
                            // Text that does not parse as a float is ignored, so "Humidity" may
                            // simply be missing.
                            weatherBundle.putFloat("Humidity", Float.parseFloat(humidityStr));
                        }
                        catch (NumberFormatException e) {}
                    }
                }
            }
            return weatherBundle;
        }

        private ArrayList<Bundle> parseDailyForecast(JSONObject rootJsonObj) throws JSONException {
            // Stays null when there is no "forecast" section, which lets the caller tell a missing
            // section from an empty one.
            ArrayList<Bundle> weatherBundleList = null;

            JSONObject jsonObj = getJsonObject(rootJsonObj, "forecast");

            if (!isCancelled() && jsonObj != null) {
                weatherBundleList = new ArrayList<Bundle>();
                JSONObject simpleForecastJsonObj = getJsonObject(jsonObj, "simpleforecast");

                if (simpleForecastJsonObj != null) {
                    // org.json getJSONArray throws JSONException when "forecastday" is missing,
                    // which ends the whole parse.
                    JSONArray dayForecastJsonArray = simpleForecastJsonObj.getJSONArray("forecastday");

                    if (dayForecastJsonArray != null) {
                        final int length = dayForecastJsonArray.length();

                        for (int i = 0; i < length; ++i) {
                            // Each element must be a JSON object; anything else throws
                            // ClassCastException.
                            JSONObject forecastJsonObj = (JSONObject) dayForecastJsonArray.get(i);

                            if (forecastJsonObj != null) {
                                Bundle weatherBundle = new Bundle();
                                putFloatInBundle(forecastJsonObj, "avehumidity", weatherBundle, "Humidity");
                                putFloatInBundle(forecastJsonObj, "pop", weatherBundle, "PrecipitationsProbability");
                                putStringInBundle(forecastJsonObj, "conditions", weatherBundle, "Description");

                                // getJSONObject throws when "date" is absent, and the same holds
                                // for "high", "low", "qpf_allday" and "snow_allday", so every day
                                // entry must contain all of them.
                                JSONObject objJson = forecastJsonObj.getJSONObject("date");
                                if (objJson != null) {
                                    putTimestampInBundle(objJson, "epoch", weatherBundle, "StartTimestamp");
                                }

                                objJson = forecastJsonObj.getJSONObject("high");
                                if (objJson != null) {
                                    putFloatInBundle(objJson, "celsius", weatherBundle, "TemperatureMaxCelcius");
                                }

                                objJson = forecastJsonObj.getJSONObject("low");
                                if (objJson != null) {
                                    putFloatInBundle(objJson, "celsius", weatherBundle, "TemperatureMinCelcius");
                                }

                                objJson = forecastJsonObj.getJSONObject("qpf_allday");
                                if (objJson != null) {
                                    putFloatInBundle(objJson, "mm", weatherBundle, "RainMillimetres");
                                }

                                objJson = forecastJsonObj.getJSONObject("snow_allday");
                                if (objJson != null) {
                                    putFloatInBundle(objJson, "cm", weatherBundle, "SnowCentimeters");
                                }

                                // (String) key "icon_url" -> (Uri) key "Uri" -> (Bundle) key "ImageBundle"
                                Bundle imageVariantBundle = new Bundle();
                                putWeatherIconUriInBundle(forecastJsonObj, "icon_url", imageVariantBundle, "Uri");
                                if (imageVariantBundle.size() > 0) {
                                    Bundle imageBundle = new Bundle();
                                    ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                                    weatherBundle.putBundle("ImageBundle", imageBundle);
                                }
                                // Entries stay in array order, and doInBackgroundJsonParse relies
                                // on index 0 being today.
                                weatherBundleList.add(weatherBundle);
                            }
                        }
                    }
                }
            }
            return weatherBundleList;
        }

        private ArrayList<Bundle> parseHourlyForecast(JSONObject rootJsonObj) throws JSONException {
            // Starts as an empty list, so callers get an empty list, not null, when there is no
            // hourly data.
            ArrayList<Bundle> weatherBundleList = new ArrayList<Bundle>();

            if (!isCancelled() && rootJsonObj.has("hourly_forecast")) {
                JSONArray hourlyForecastArray = rootJsonObj.getJSONArray("hourly_forecast");
                if (hourlyForecastArray != null && hourlyForecastArray.length() > 0) {
                    int length =  hourlyForecastArray.length();
                    // Only the first 24 entries are kept; for example, a 36-entry array yields 24
                    // bundles.
                    if (length > 24) length = 24;
                    for (int i = 0; i < length; i++) {
                        JSONObject forecastJsonObj = (JSONObject) hourlyForecastArray.get(i);
                        if (forecastJsonObj != null) {
                            Bundle weatherBundle = new Bundle();
                            putFloatInBundle(forecastJsonObj, "humidity", weatherBundle, "Humidity");
                            putFloatInBundle(forecastJsonObj, "pop", weatherBundle, "PrecipitationsProbability");
                            putStringInBundle(forecastJsonObj, "condition", weatherBundle, "Description");

                            // Each hourly entry must contain "FCTTIME", "feelslike", "qpf", "snow"
                            // and "temp" objects, because getJSONObject throws when one is
                            // missing.
                            JSONObject objJson = forecastJsonObj.getJSONObject("FCTTIME") ;
                            if (objJson != null) {
                                putTimestampInBundle(objJson, "epoch", weatherBundle, "StartTimestamp");
                            }

                            objJson = forecastJsonObj.getJSONObject("feelslike");
                            if (objJson != null) {
                                putFloatInBundle(objJson, "metric", weatherBundle, "TemperatureFeelsLikeCelcius");

                            }

                            objJson =  forecastJsonObj.getJSONObject("qpf");
                            if (objJson != null) {
                                putFloatInBundle(objJson, "metric", weatherBundle, "RainMillimetres");
                            }

                            objJson = forecastJsonObj.getJSONObject("snow");
                            if (objJson != null) {
                                // The "metric" value of "snow" is stored under the centimetre key
                                // without conversion.
                                putFloatInBundle(objJson, "metric", weatherBundle, "SnowCentimeters");
                            }

                            objJson = forecastJsonObj.getJSONObject("temp");
                            if (objJson != null) {
                                putFloatInBundle(objJson, "metric", weatherBundle, "TemperatureCelcius");
                            }

                            // (String) key "icon_url" -> (Uri) key "Uri" -> (Bundle) key "ImageBundle"
                            Bundle imageVariantBundle = new Bundle();
                            WeatherParser.putWeatherIconUriInBundle(forecastJsonObj, "icon_url", imageVariantBundle, "Uri");
                            if (imageVariantBundle.size() > 0) {
                                Bundle imageBundle = new Bundle();
                                ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                                weatherBundle.putBundle("ImageBundle", imageBundle);
                            }
                            weatherBundleList.add(weatherBundle);
                        }

                    }
                }
            }
            return  weatherBundleList;
        }

        private ArrayList<Bundle> parseAlerts(JSONObject rootJsonObj) throws JSONException {
            // Null means no "alerts" key. An empty list means the key is present with no entries.
            ArrayList<Bundle> alertBundleList = null;

            if (!isCancelled() && rootJsonObj.has("alerts")) {
                alertBundleList = new ArrayList<Bundle>() ;
                JSONArray alertForecastArray = rootJsonObj.getJSONArray("alerts");
                if (alertForecastArray != null && alertForecastArray.length() > 0) {
                    int alertCount = alertForecastArray.length();

                    for (int i=0; i<alertCount; i++) {
                        JSONObject alertJsonObj = (JSONObject) alertForecastArray.get(i);
                        Bundle alertBundle = new Bundle();

                        // Alerts that carry "wtype_meteoalarm" take their long description and
                        // expiry from different fields than other alerts.
                        if (alertJsonObj.has("wtype_meteoalarm")) {
                            putStringInBundle(alertJsonObj, "level_meteoalarm_description", alertBundle, "DesciptionLong");
                            putStringInBundle(alertJsonObj, "description", alertBundle, "Title");

                            // getString throws JSONException if "expires" is missing in this
                            // branch.
                            String expires = alertJsonObj.getString("expires");
                            if (!StringUtil.isNullOrEmpty(expires)) {
                                try {
                                    // The text is parsed with a date-time-zone pattern using
                                    // Locale.ENGLISH, so zone names parse whatever the device
                                    // locale is.
                                    Date expiresDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH).parse(expires);
                                    // The value passed in is already in milliseconds and is far
                                    // above 2000000000, so putTimestampInBundle stores it without
                                    // multiplying.
                                    WeatherParser.putTimestampInBundle(String.valueOf(expiresDate.getTime()), alertBundle, "EndTimestamp");

                                } catch (ParseException e) {
                                    // On a parse failure the alert is still added, just without
                                    // "EndTimestamp".
                                    Assert.fail(getTag(), e);
                                }
                            }
                        } else {
                            putStringInBundle(alertJsonObj, "message", alertBundle, "DesciptionLong");
                            putStringInBundle(alertJsonObj, "description",  alertBundle, "Title");
                            // expires_epoch is in seconds and is converted to milliseconds by
                            // putTimestampInBundle.
                            putTimestampInBundle(alertJsonObj, "expires_epoch", alertBundle, "EndTimestamp");
                        }

                        // Every array element produces a bundle, even one in which no fields were
                        // found.
                        alertBundleList.add(alertBundle);
                    }
                }
            }
            return alertBundleList;
        }
    }
}
