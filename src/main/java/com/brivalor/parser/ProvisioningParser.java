/*
 * Fetches a station's live-stream provisioning document and merges the result into a station
 * Bundle supplied by the caller. setStation must be called before parsing: it stores the Bundle
 * and builds the query URI from its Callsign and Preprod values. parseAsync reports success at
 * once when the Bundle already carries ProvisioningStatus. Otherwise a background task walks
 * live_stream_config, mountpoints and the first mountpoint, collecting the status, stream server
 * URIs, container, bitrate, codec and audio attributes into a new Bundle. syncTaskData copies
 * these into the station Bundle itself, so the caller's object is updated in place.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.CuePointEncoding;
import com.brivalor.util.MediaContainer;
import com.brivalor.util.MimeType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for the Parser class used to download and parse the XML file from the Provisioning Web Service.
 */
public class ProvisioningParser extends XmlParser {
    /**
     * Endpoint used when the station's Preprod flag is false or absent.
     */
    public static final Uri PROD_SERVER_URI = Uri.parse("https://playerservices.streamtheworld.com/api/livestream");
    public static final Uri PREPROD_SERVER_URI = Uri.parse("https://playerservices.preprod01.streamtheworld.net/api/livestream");

    /**
     * Holds the caller's Bundle itself; syncTaskData writes the parse results into it.
     */
    private Bundle mStation;

    /**
     * Constructor
     *
     * @param context Context
     */
    public ProvisioningParser(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        // The callsign is captured when the task is created and becomes the path of every server
        // URI the task builds; it is null when no station is set.
        String callsign = (mStation == null) ? null : mStation.getString("Callsign");
        return new ProvisioningParserTask(this, callsign);
    }

    @Override
    public void parseAsync() {
        // The network fetch is skipped when the station is already provisioned. mParsing is set as
        // a started parse would set it before completion is reported.
        if (isAlreadyProvisioned()) {
            mParsing = true;
            onParseCompleted(Result.SUCCESS);
        } else {
            super.parseAsync();
        }
    }

    @Override
    protected void syncTaskData(Bundle parsedData) {
        // With no station the parsed data is discarded. putAll replaces keys the station already
        // had with the same name, such as Bitrate.
        if (mStation != null) {
            mStation.putAll(parsedData);
        }
    }

    /**
     * Getter for the station.
     *
     * @return Bundle
     */
    public Bundle getStation() {
        return mStation;
    }

    /**
     * Setter for the station. Also builds the provisioning URI for it.
     *
     * @param station The station
     */
    public void setStation(Bundle station) {
        mStation = station;
        Uri uri = null;
        if (mStation != null) {
            // Bundle.getBoolean yields false for a missing key, so stations without Preprod use
            // production.
            Uri serverUri = (station.getBoolean("Preprod"))
                    ? PREPROD_SERVER_URI
                    : PROD_SERVER_URI;
            Uri.Builder uriBuilder = serverUri.buildUpon();

            // List of parameters
            uriBuilder.appendQueryParameter("version", "1.5");
            String callsign = mStation.getString("Callsign");
            uriBuilder.appendQueryParameter("callsign", callsign);
            uri = uriBuilder.build();
        }
        // Setting a null station also sets a null URI.
        super.setUri(uri);
    }

    /**
     * Checks if the station already contains a provisioning status.
     *
     * @return boolean
     */
    public final boolean isAlreadyProvisioned() {
        // A parse that read a status element stores ProvisioningStatus in the station, so a later
        // parseAsync on that same Bundle returns without fetching again.
        return ((mStation != null) && (mStation.containsKey("ProvisioningStatus")));
    }

    /**
     * Background task that turns the provisioning XML into a flat station Bundle. Server URIs
     * collected from every server and port accumulate in mServersUris.
     */
    private static class ProvisioningParserTask extends XmlParserTask {
        private final String mCallsign;
        private Uri.Builder mServerUriBuilder = new Uri.Builder();
        /**
         * Gathers one URI per port across all servers; readServers returns this same list.
         */
        private ArrayList<Uri> mServersUris = new ArrayList<Uri>();

        ProvisioningParserTask(Parser parser, String callsign) {
            super(parser);
            mCallsign = callsign;
        }

        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlParser)
                throws XmlPullParserException, IOException {
            return readLiveStreamConfig(xmlParser);
        }

        private Bundle readLiveStreamConfig(XmlPullParser parser)
                throws XmlPullParserException, IOException, NumberFormatException {
            Bundle result = null;
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "live_stream_config");
            // Stops at the first mountpoints element, so any later siblings are never read; the
            // result stays null if none is found.
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name != null && name.equals("mountpoints")) {
                    result = readMountpoints(parser);
                    break;
                } else {
                    skip(parser);
                }
            }
            return result;
        }

        private Bundle readMountpoints(XmlPullParser parser)
                throws XmlPullParserException, IOException, NumberFormatException {
            Bundle result = null;
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mountpoints");
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name != null && name.equals("mountpoint")) {
                    // Only the first mountpoint is read; the rest are left unread.
                    result = readMountpoint(parser);
                    break;
                } else {
                    skip(parser);
                }
            }
            return result;
        }

        private Bundle readMountpoint(XmlPullParser parser)
                throws XmlPullParserException, IOException, NumberFormatException {
            Bundle station = new Bundle();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mountpoint");

            // Reading the station
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // Won't happen given the XML schema
                    if (name == null) {
                        skip(parser);
                        continue;
                    }

                    if (name.equals("status")) {
                        int status = readStatus(parser);
                        station.putInt("ProvisioningStatus", status);
                    } else if (name.equals("servers")) {
                        ArrayList<Uri> serversUris = readServers(parser);
                        if (serversUris != null) {
                            station.putParcelableArrayList("StreamUriArrayList", serversUris);
                        }
                    } else if (name.equals("format")) {
                        String fmt = readText(parser);
                        // FLV is the only container this code stores; any other format text is
                        // reported through Assert.fail.
                        MediaContainer mediaContainer = MediaContainer.FLV;
                        if (!fmt.equalsIgnoreCase("flv")){
                            Assert.fail(getTag(), "Unknown media container: " + fmt);
                        }
                        station.putSerializable("MediaContainer", mediaContainer);
                    } else if (name.equals("bitrate")) {
                        // Non-numeric text throws NumberFormatException, which ends the whole
                        // parse; the methods declare it for that reason.
                        int bitrate = Integer.parseInt(readText(parser));
                        station.putInt("Bitrate", bitrate);
                    } else if (name.equals("media-format")) {
                        // media-format writes MediaContainer and Bitrate too, so whichever of
                        // these elements comes later in the document decides those values.
                        readMediaFormat(parser, station);
                    } else {
                        skip(parser);
                    }
                }
            }
            return station;
        }

        /**
         * Maps a codec name by exact or substring match: "mp3" gives AUDIO_MPEG, and any name
         * containing "aac" gives AUDIO_AAC. Anything else, including "MP3" in upper case, goes to
         * Assert.fail and then to null.
         */
        private MimeType codecToMimeType(final String codec) {
            if (codec != null) {
                if (codec.equals("mp3")) {
                    return MimeType.AUDIO_MPEG;
                } else if (codec.contains("aac")) {
                    return MimeType.AUDIO_AAC;
                }
            }

            Assert.fail(getTag(), "Unable to convert codec to MimeType enum: " + codec);
            return null;
        }

        private void readMediaFormat(XmlPullParser parser, Bundle outStationBundle)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "media-format");

            // Media container
            String fmt = parser.getAttributeValue(null, "container");
            MediaContainer mediaContainer = MediaContainer.FLV;
            // The container attribute is held to the same FLV-only rule as the format element.
            if (!fmt.equalsIgnoreCase("flv")){
                Assert.fail(getTag(), "Unknown media container: " + fmt);
            }
            outStationBundle.putSerializable("MediaContainer", mediaContainer);

            // Cue point encoding
            String cuePointEncodingStr = parser.getAttributeValue(null, "cuepoints");
            // Without a cuepoints attribute CuePointEncoding stays absent; only andoxml and stwcue
            // are recognised.
            if(cuePointEncodingStr != null) {
                if (cuePointEncodingStr.equals("andoxml")){
                    outStationBundle.putSerializable("CuePointEncoding", CuePointEncoding.ANDOXML);
                } else if(cuePointEncodingStr.equals("stwcue")){
                    outStationBundle.putSerializable("CuePointEncoding", CuePointEncoding.STWCUE);
                } else {
                    Assert.fail(getTag(), "Unknwon cue point encoding: " + cuePointEncodingStr);
                }
            }

            // Audio
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("audio")) {
                        String codec = parser.getAttributeValue(null, "codec");
                        MimeType mimeType = codecToMimeType(codec);

                        // Integer.parseInt throws NumberFormatException for a missing or
                        // non-numeric attribute, so all three attributes are required on every
                        // audio element.
                        int sampleRate = Integer.parseInt(parser.getAttributeValue(null, "samplerate"));
                        int bitrateBps = Integer.parseInt(parser.getAttributeValue(null, "bitrate"));
                        int channelCount = Integer.parseInt(parser.getAttributeValue(null, "channels"));

                        outStationBundle.putInt("SampleRate", sampleRate);
                        // This overwrites any Bitrate stored from a bitrate element earlier; a
                        // second audio element overwrites all four values again.
                        outStationBundle.putInt("Bitrate", bitrateBps);
                        outStationBundle.putInt("ChannelCount", channelCount);
                        outStationBundle.putSerializable("MimeType", mimeType);
                        // The attributes are read while the parser is still on the start tag; skip
                        // then consumes the element so the loop continues at media-format level.
                        skip(parser);
                    } else {
                        skip(parser);
                    }
                }
            }
        }

        private int readStatus(XmlPullParser parser)
                throws XmlPullParserException, IOException, NumberFormatException {
            // Stays 0 when no status-code child is present, and that 0 is still stored as
            // ProvisioningStatus.
            int statusCode = 0;
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "status");
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("status-code")) {
                        statusCode = readInt(parser);
                    } else {
                        skip(parser);
                    }
                }
            }
            return statusCode;
        }


        private ArrayList<Uri> readServers(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "servers");
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("server")) {
                        readServer(parser);
                    } else {
                        skip(parser);
                    }
                }
            }
            // Returns the list shared across the task, so every server read so far is included.
            return mServersUris;
        }

        /**
         * ip must come before ports inside a server, because readPorts uses the ip most recently
         * read.
         */
        private void readServer(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "server");
            String ip = null;
            Uri.Builder serverUriBuilder = new Uri.Builder();
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // Won't happen given the XML schema
                    if (name == null) {
                        skip(parser);
                        continue;
                    }

                    if (name.equals("ip")) {
                        ip = readText(parser);
                    } else if (name.equals("ports")) {
                        Assert.assertNotNull(ip);
                        readPorts(serverUriBuilder, parser, ip);
                    } else {
                        skip(parser);
                    }
                }
            }
        }

        private void readPorts(Uri.Builder serverUriBuilder, XmlPullParser parser, String ip)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "ports");
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("port")) {
                        readPort(parser, ip);
                    } else {
                        skip(parser);
                    }
                }
            }
        }

        private void readPort(XmlPullParser parser, String ip)
                throws XmlPullParserException, IOException {
            Assert.assertNotNull(mServersUris);
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "port");
            String protocol = parser.getAttributeValue(null, "type");
            String port = readText(parser);

            // Confirms that readText left the parser on the port end tag before the URI is built.
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, "port");

            // Build and store all the server URIs, with a different protocol each time.
            mServerUriBuilder = new Uri.Builder();
            mServerUriBuilder.scheme(protocol);
            // encodedAuthority inserts ip and port as given, with no escaping.
            mServerUriBuilder.encodedAuthority(ip + ":" + port);
            mServerUriBuilder.appendEncodedPath(mCallsign);
            Uri serverUri = mServerUriBuilder.build();
            // One URI is stored per port, so a server listing two ports adds two entries, in
            // document order.
            mServersUris.add(serverUri);
        }

    }
}
