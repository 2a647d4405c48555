package com.brivalor.data;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ColorUtil;
import com.brivalor.util.LocaleUtil;
import com.brivalor.util.StringUtil;

/**
 * Data representing information about the radio station.
 */
public abstract class StationBundle extends TdBundle {
    public final static String TAG = StationBundle.class.getSimpleName();
    private static final Uri DEFAULT_URI_SUPPORT = Uri.parse("mailto:support@vendor.example");

    /**
     * Removes only the stream Uris; all other station fields are kept.
     */
    public static void clearProvisioning(Bundle stationBundle) {
        if (stationBundle != null) {
            stationBundle.remove("StreamUriArrayList");
        }
    }


    /**
     * Without a context the broadcaster Id is never derived from the package name.
     */
    public static void normalize(Bundle stationBundle) {
        normalize(stationBundle, null);
    }


    /**
     * @param context If set, used as a fallback to get the broadcaster Id from the package name.
     */
    public static void normalize(Bundle stationBundle, Context context) {
        if (stationBundle != null) {
            stationBundle.putString("BundleType", TAG);

            // Set the default support Uri
            Uri supportUri = stationBundle.getParcelable("SupportUri");
            if (supportUri == null) {
                stationBundle.putParcelable("SupportUri", DEFAULT_URI_SUPPORT);
            }

            // Normalize the country code
            String country = stationBundle.getString("Country_ISO3166-2");
            // When the normalizer returns null, the original country code is kept unchanged.
            if (country != null) {
                country = LocaleUtil.NormalizeCountryCode(country);
                if (country != null) {
                    stationBundle.putString("Country_ISO3166-2", country);
                }
            }

            // Normalize the language code
            String language = stationBundle.getString("Language_ISO639-1");
            // When the normalizer returns null, the original language code is kept unchanged.
            if (language != null) {
                language = LocaleUtil.NormalizeLanguage(language);
                if (language != null) {
                    stationBundle.putString("Language_ISO639-1", language);
                }
            }


            // Set primary and accent color when they are not defined
            int colorPrimary = stationBundle.getInt("ColorPrimary", -1);
            int colorSecondary = stationBundle.getInt("ColorSecondary", -1);
            boolean hasPrimary = stationBundle.containsKey("ColorPrimary");
            boolean hasSecondary = stationBundle.containsKey("ColorSecondary");


            if (!hasPrimary && hasSecondary) {
                colorPrimary = ColorUtil.lightenDarkDarkenLight(colorSecondary, 0.3f);
                stationBundle.putInt("ColorPrimary", colorPrimary);
            } else if (!hasSecondary && hasPrimary) {
                colorSecondary = ColorUtil.lightenDarkDarkenLight(colorPrimary, 0.3f);
                stationBundle.putInt("ColorSecondary", colorSecondary);
            }

            // Get the broadcaster Id, fallback to the second segment of the package name
            String broadcasterId = stationBundle.getString("BroadcasterId");
            // For package "com.foo.app" the Id becomes "foo", the text between the first and
            // second dots. With no second dot the whole package name is stored.
            if (StringUtil.isNullOrEmpty(broadcasterId) && context != null) {
                broadcasterId = ApplicationUtil.getPackageName(context);

                int beginIndex = broadcasterId.indexOf('.') + 1;
                int endIndex = broadcasterId.indexOf('.', beginIndex);
                if (beginIndex != -1 && endIndex != -1) {
                    broadcasterId = broadcasterId.substring(beginIndex, endIndex);
                }

                stationBundle.putString("BroadcasterId", broadcasterId);
            }

            // Fall back to an id made from the callsign when the "Id" field is missing
            String id = stationBundle.getString("Id");
            // A null callsign leaves Id unset. An empty Id is still replaced when a callsign
            // exists.
            if (StringUtil.isNullOrEmpty(id)) {
                String callsign = stationBundle.getString("Callsign");
                id = callsignToId(callsign);

                if (id != null) {
                    stationBundle.putString("Id", id);
                }
            }

            TdBundle.syncIdHash(stationBundle);
        }
    }


    /**
     * Make an id from a callsign by removing its codec suffix.
     */
    private static String callsignToId(String callsign) {
        String id = null;

        if (callsign != null) {
            // Remove codec suffix
            id = callsign.replaceAll("(AAC|V2AAC|AACV2|MP3|DROID)$", "");
            id = id.replaceAll("[_]$", "");
        }

        return id;
    }


    /**
     * Allow comparing 2 StationBundles.
     */
    public static class Comparator extends TdBundle.Comparator {

        /**
         * Reused buffers avoid allocating a Location per comparison. This also means one instance
         * must not sort from two threads at once.
         */
        private final Location mLeftLocationBuffer = new Location(getTag());
        private final Location mRightLocationBuffer = new Location(getTag());
        private Location mLocation;


        @Override
        public int internalCompare(Bundle bundle1, Bundle bundle2) {
            final String sortId = getSortId();
            int result;

            // Ties on the chosen key fall through to comparing Name. Unknown keys do the same if
            // Assert.failUnhandledValue returns.
            switch (sortId) {
                case "Name":
                case "Genre":
                case "City":
                    result = compareStrField(bundle1, bundle2, sortId);
                    if (result != 0) {
                        return result;
                    }
                    break;

                case "Coordinates":
                    result = compareDistance(bundle1, bundle2);
                    if (result != 0) {
                        return result;
                    }
                    break;

                default:
                    Assert.failUnhandledValue(getTag(), sortId);
            }

            // Compare the name
            result = compareStrField(bundle1, bundle2, "Name");
            return result;
        }


        /**
         * Until a location is set, "Coordinates" sorting compares as equal and the order comes
         * from Name.
         */
        public void setLocation(Location location) {
            mLocation = location;
        }


        /**
         * Stations without coordinates sort after those with them, and two without compare as
         * equal. Coordinates are read as latitude then longitude, and the station nearer the
         * reference location sorts first. Equal distances give 0.
         */
        private int compareDistance(Bundle bundle1, Bundle bundle2) {
            int comparison = 0;

            if (mLocation != null) {
                double[] coordinates1 = bundle1.getDoubleArray("Coordinates");
                if (coordinates1 == null) {
                    comparison = (bundle2.getDoubleArray("Coordinates") == null) ? 0 : +1;
                } else {
                    double[] coordinates2 = bundle2.getDoubleArray("Coordinates");

                    if (coordinates2 == null) {
                        comparison = -1;
                    } else {
                        // Copmute the distance from the reference location to the
                        // coordinates1 coordinates.
                        mLeftLocationBuffer.setLatitude(coordinates1[0]);
                        mLeftLocationBuffer.setLongitude(coordinates1[1]);
                        float distance1 = mLocation.distanceTo(mLeftLocationBuffer);

                        // Copmute the distance from the reference location to the
                        // coordinates2 coordinates.
                        mRightLocationBuffer.setLatitude(coordinates2[0]);
                        mRightLocationBuffer.setLongitude(coordinates2[1]);
                        float distance2 = mLocation.distanceTo(mRightLocationBuffer);

                        // Compare the distances.
                        if (distance1 < distance2) {
                            comparison = -1;
                        } else if (distance1 > distance2) {
                            comparison = +1;
                        }
                    }
                }
            }

            return comparison;
        }
    }
}
