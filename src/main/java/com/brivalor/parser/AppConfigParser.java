/*
 * Turns an application configuration JSON document into a Bundle tree on a background task, and
 * caches the result for callers to read afterwards. The parser task builds the application Bundle,
 * then its widget list, custom data, a station template from StationsDefaultValues, the default
 * station and the station list. Every station, including DefaultStation, starts as a copy of that
 * template and then has its own JSON values written over it. getAppBundle returns the cached
 * Bundle after syncTaskData has stored the parsed result. It returns null before that, or when the
 * root object is null or disabled.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AppBundle;
import com.brivalor.data.ImageBundle;
import com.brivalor.data.StationBundle;
import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.util.Assert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the latest parsed result, and leaves the parsing itself to AppConfigParserTask.
 */
public class AppConfigParser extends JsonParser {
    /**
     * Null until syncTaskData runs; each new parse replaces it completely.
     */
    private Bundle mAppBundle;

    /**
     * Create the parser
     */
    public AppConfigParser(Context context) {
        // Parsing starts later through the task created below, so nothing is read here.
        super(context);
    }

    /**
     * Creates the parser task for this parser.
     */
    @Override
    protected ParserTask createParserAsyncTask() {
        // Each call returns a new task bound to this parser, so the task's result comes back
        // through syncTaskData.
        return new AppConfigParserTask(this);
    }

    /**
     * Copy the parsed data to the locally cached data
     */
    @Override
    protected void syncTaskData(Bundle parsedData) {
        // Stores the Bundle as given, not a copy; it may be null when the application was disabled
        // or the parse was cancelled.
        mAppBundle = parsedData;
    }

    /**
     * Get a Bundle that represent an Application
     */
    public Bundle getAppBundle() {
        // Callers must wait for a parse to finish, otherwise they get null or an earlier result.
        return mAppBundle;
    }


    /**
     * AsyncTask that parse the JSON in background.
     */
    private static class AppConfigParserTask extends JsonParserTask {

        /**
         * Constructor
         */
        public AppConfigParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Do the JSON parse in background.
         */
        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // The root object is the application itself; a null return means the root was disabled
            // or the task was cancelled.
            return parseApplication(rootJsonObj);
        }

        /**
         * A missing "Enabled" key gives defaultValue; every caller passes true, so objects are
         * enabled unless they say otherwise.
         */
        private boolean isEnabled(JSONObject jsonObj, boolean defaultValue) throws JSONException {
            boolean enabled = defaultValue;

            if (jsonObj.has("Enabled")) {
                enabled = jsonObj.getBoolean("Enabled");
            }

            return enabled;
        }

        /**
         * Parse an Application object.
         */
        private Bundle parseApplication(JSONObject applicationJsonObj) throws JSONException {
            Bundle appBundle = null;

            // Cancellation is checked once here; later sub-parses check it again and return null,
            // so a late cancel can still leave some values null.
            if (!isCancelled() && applicationJsonObj != null && isEnabled(applicationJsonObj, true)) {
                appBundle = new Bundle();

                // UninstallApp
                putBooleanInBundle(applicationJsonObj, "UninstallApp", appBundle, "UninstallApp");


                // ImageUri
                putImageInBundle(applicationJsonObj, "ImageUri", appBundle, "ImageBundle");

                // UpdateAppVersion is stored as MinVersion
                putIntInBundle(applicationJsonObj, "UpdateAppVersion", appBundle, "MinVersion");

                // PrivacyPolicyUri
                putUriInBundle(applicationJsonObj, "PrivacyPolicyUri", appBundle, "PrivacyPolicyUri");

                // ProvisioningUri
                putUriInBundle(applicationJsonObj, "ProvisioningUri", appBundle, "ProvisioningUri");

                // FacebookAppId
                putStringInBundle(applicationJsonObj, "FacebookAppId", appBundle, "FacebookAppId");

                // Unlike the station case, the widget list is stored even when it is null.
                JSONArray widgetJsonArray = getJsonArray(applicationJsonObj, "Widgets");
                ArrayList<Bundle> widgetArgsList = parseWidgetList(widgetJsonArray);
                appBundle.putParcelableArrayList("WidgetBundleArrayList", widgetArgsList);

                // Custom keys land in the same Bundle as the standard keys; the keys written after
                // this line win over custom keys with the same name.
                parseCustomData(applicationJsonObj, appBundle);

                // Get the station default values
                JSONObject jsonObj = getJsonObject(applicationJsonObj, "StationsDefaultValues");
                // The defaults are parsed with no template, so they come out exactly as written,
                // or null if absent or disabled.
                Bundle defaultStationValues = parseStation(jsonObj);

                // Get the default station
                jsonObj = getJsonObject(applicationJsonObj, "DefaultStation");
                // Uses the same defaults as the station list, so the default station and each
                // listed station share one base.
                Bundle defaultStation = parseDefaultStation(jsonObj, defaultStationValues);
                appBundle.putBundle("DefaultStationBundle", defaultStation);

                // Parse the stations
                JSONArray jsonArray = applicationJsonObj.getJSONArray("Stations");
                ArrayList<Bundle> stationBundleArrayList = parseStationList(jsonArray, defaultStationValues);
                appBundle.putParcelableArrayList("StationBundleArrayList", stationBundleArrayList);

                // Normalizing runs last so that it sees every key, including the nested station
                // Bundles.
                AppBundle.normalize(appBundle);
            }

            return appBundle;
        }

        private ArrayList<Bundle> parseStationList(JSONArray stationJsonArray, Bundle defaultValues) throws JSONException {
            ArrayList<Bundle> stationBundleArrayList = null;

            // Returns null for a null array or a cancelled task, and an empty list for an empty
            // array.
            if (!isCancelled() && stationJsonArray != null) {
                stationBundleArrayList = new ArrayList<Bundle>();

                // Parse the listed stations and add them to the stations array
                int stationCount = stationJsonArray.length();
                for (int i = 0; i < stationCount; ++i) {
                    // A non-object entry makes getJSONObject throw, which ends the whole parse
                    // rather than skipping that station.
                    JSONObject stationObj = stationJsonArray.getJSONObject(i);

                    Bundle stationBundle = parseStation(stationObj, defaultValues);
                    // Disabled stations come back null and are dropped, so list positions need not
                    // match the JSON indexes.
                    if (stationBundle != null) {
                        StationBundle.normalize(stationBundle, getContext());
                        stationBundleArrayList.add(stationBundle);
                    }
                }
            }

            return stationBundleArrayList;
        }

        private Bundle parseDefaultStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {
            Bundle bundle = parseStation(stationJsonObj, defaultValues);

            // A missing or disabled DefaultStation falls back to a copy of the defaults, if any.
            if (bundle == null) {
                // Copying the defaults keeps later removals from changing the template that the
                // station list also uses.
                bundle = (defaultValues == null) ? new Bundle() : new Bundle(defaultValues);
            }

            // The default station does not need Callsign and Id
            bundle.remove("Callsign");
            bundle.remove("Id");

            // Uses the one-argument normalize, unlike list entries, which are normalized with a
            // Context.
            StationBundle.normalize(bundle);

            return bundle;
        }

        private Bundle parseStation(JSONObject jsonObj) throws JSONException {
            return parseStation(jsonObj, null);
        }

        private Bundle parseStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {
            Bundle bundle = null;

            // Seeding from a copy of the defaults means that a key absent from this station keeps
            // the template value; for example, a template ColorPrimary stays unless the station
            // sets its own.
            if (!isCancelled() && stationJsonObj != null && isEnabled(stationJsonObj, true)) {
                if (defaultValues == null) {
                    bundle = new Bundle();
                } else {
                    bundle = new Bundle(defaultValues);
                }

                // Preprod
                putBooleanInBundle(stationJsonObj, "Preprod", bundle, "Preprod");

                // ColorPrimary
                putColorInBundle(stationJsonObj, "ColorPrimary", bundle, "ColorPrimary");

                // ColorPrimaryForeground
                putColorInBundle(stationJsonObj, "ColorPrimaryForeground", bundle, "ColorPrimaryForeground");

                // ColorSecondary
                putColorInBundle(stationJsonObj, "ColorSecondary", bundle, "ColorSecondary");

                // ColorSecondaryForeground
                putColorInBundle(stationJsonObj, "ColorSecondaryForeground", bundle, "ColorSecondaryForeground");

                // Coordinates
                putDoubleCoordInBundle(stationJsonObj, "Coordinates", bundle, "Coordinates");

                // StreamId
                putIntInBundle(stationJsonObj, "StreamId", bundle, "StreamId");

                // AdXId
                putStringInBundle(stationJsonObj, "AdXId", bundle, "AdXId");

                // BroadcasterId
                putStringInBundle(stationJsonObj, "BroadcasterId", bundle, "BroadcasterId");

                // Callsign
                putStringInBundle(stationJsonObj, "Callsign", bundle, "Callsign");

                // City
                putStringInBundle(stationJsonObj, "City", bundle, "City");

                // Country_ISO3166-2
                putStringInBundle(stationJsonObj, "Country_ISO3166-2", bundle, "Country_ISO3166-2");

                // Description
                putStringInBundle(stationJsonObj, "Description", bundle, "Description");

                // DfpUnitId
                putStringInBundle(stationJsonObj, "DfpId", bundle, "DfpUnitId");

                // Genre
                putStringInBundle(stationJsonObj, "Genre", bundle, "Genre");

                // Id
                putStringInBundle(stationJsonObj, "Id", bundle, "Id");

                // Language_ISO639-1
                putStringInBundle(stationJsonObj, "Language_ISO639-1", bundle, "Language_ISO639-1");

                // Name
                putStringInBundle(stationJsonObj, "Name", bundle, "Name");

                // AdBannerUri
                putUriInBundle(stationJsonObj, "AdBannerUri", bundle, "AdBannerUri");

                // NewsUri
                putUriInBundle(stationJsonObj, "NewsFeedUri", bundle, "NewsUri");

                // OnDemandAdsUri
                putUriInBundle(stationJsonObj, "OnDemandAdsUri", bundle, "OnDemandAdsUri");

                // PodcastUri
                putUriInBundle(stationJsonObj, "PodcastFeedUri", bundle, "PodcastUri");

                // SupportUri
                putUriInBundle(stationJsonObj, "SupportUri", bundle, "SupportUri");

                // LogoUri
                if (stationJsonObj.has("LogoUri")) {
                    // The logo builds a new ImageBundle with a single variant, replacing any
                    // ImageBundle copied from the defaults.
                    Uri logoUri = Uri.parse(stationJsonObj.getString("LogoUri"));

                    if (logoUri != null) {
                        Bundle imageVariantBundle = new Bundle();
                        imageVariantBundle.putParcelable("Uri", logoUri);

                        Bundle imageBundle = new Bundle();
                        ImageBundle.addImageVariant(imageBundle, imageVariantBundle);

                        bundle.putBundle("ImageBundle", imageBundle);
                    }
                }

                // Widgets
                JSONArray widgetJsonArray = getJsonArray(stationJsonObj, "Widgets");
                ArrayList<Bundle> widgetArgsList = parseWidgetList(widgetJsonArray);

                // Only a present Widgets array replaces the list; otherwise a widget list
                // inherited from the defaults stays.
                if (widgetArgsList != null) {
                    bundle.putParcelableArrayList("WidgetBundleArrayList", widgetArgsList);
                }

                // Runs last, so a CustomData key such as "Name" overrides the standard value
                // parsed above.
                parseCustomData(stationJsonObj, bundle);
            }

            return bundle;
        }

        /**
         * Returns null for a null array or a cancelled task; disabled widgets are dropped from the
         * list.
         */
        private ArrayList<Bundle> parseWidgetList(JSONArray widgetJsonArray) throws JSONException {
            ArrayList<Bundle> widgetArgsList = null;

            if (!isCancelled() && widgetJsonArray != null) {
                widgetArgsList = new ArrayList<Bundle>();

                int widgetCount = widgetJsonArray.length();
                for (int i = 0; i < widgetCount; ++i) {
                    JSONObject widgetJsonObj = widgetJsonArray.getJSONObject(i);

                    Bundle widgetArgs = parseWidget(widgetJsonObj);
                    if (widgetArgs != null) {
                        widgetArgsList.add(widgetArgs);
                    }
                }
            }

            return widgetArgsList;
        }

        private Bundle parseWidget(JSONObject jsonObj) throws JSONException {
            Bundle bundle = null;

            // No null check on jsonObj here; the caller only passes entries it read from an array.
            if (!isCancelled() && isEnabled(jsonObj, true)) {
                bundle = new Bundle();

                // Class
                putStringInBundle(jsonObj, "Class", bundle, "Class");

                // A widget's custom data is merged into its own Bundle before normalizing, so
                // normalize sees those keys too.
                parseCustomData(jsonObj, bundle);

                WidgetArgs.normalize(bundle);
            }

            return bundle;
        }

        private void parseCustomData(JSONObject jsonObj, Bundle outputBundle) throws JSONException {
            if (jsonObj.has("CustomData")) {
                JSONObject configJsonObj = jsonObj.getJSONObject("CustomData");
                Assert.assertNotNull(getTag(), configJsonObj);

                // org.json returns null from names() for an empty object, hence the count guard
                // below.
                JSONArray configKeys = configJsonObj.names();
                int configKeyCount = 0;

                if (configKeys != null) {
                    configKeyCount = configKeys.length();
                }

                for (int i = 0; i < configKeyCount; ++i) {
                    String configKey = (String) configKeys.get(i);

                    Object configValue = configJsonObj.get(configKey);
                    // Each value keeps its JSON type where Bundle has a matching put method; for
                    // example, {"Rank": 3} becomes an int and {"Ratio": 1.5} a double.
                    if (configValue instanceof String) {
                        outputBundle.putString(configKey, (String) configValue);
                    } else if (configValue instanceof Boolean) {
                        outputBundle.putBoolean(configKey, (Boolean) configValue);
                    } else if (configValue instanceof Integer) {
                        outputBundle.putInt(configKey, (Integer) configValue);
                    } else if (configValue instanceof Double) {
                        outputBundle.putDouble(configKey, (Double) configValue);
                    } else if (configValue instanceof Long) {
                        outputBundle.putLong(configKey, (Long) configValue);
                    } else {
                        // Nested objects, arrays and JSON null fall through to here and are stored
                        // as their string form.
                        outputBundle.putString(configKey, configValue.toString());
                    }
                }
            }
        }
    }
}
