/*
 * Runs each parser against sample documents served by the test server. It checks the Bundles the
 * parser builds, its failure results, and how cancel, release and repeated parseAsync calls end a
 * parse. setUp starts the server and a Device. parse() attaches an Outcome as listener, starts the
 * parse and waits until one callback has been delivered; parsed() also requires that callback to
 * be a success. Many tests then feed a document in directly with setContentString and parse with a
 * null URI, which reaches cases the served samples do not cover.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.device.Device;
import com.brivalor.net.DownloadService;
import com.brivalor.util.CuePointEncoding;
import com.brivalor.util.MimeType;
import com.brivalor.widget.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

import static com.brivalor.stdapp.AppSteps.listenBriefly;
import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.*;

/** The parsers on the stand-in server's sample documents (stubs/data), fetched through the DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    @After
    public void endApp() {
        Device.end();
    }

    /**
     * The host expected in provisioned stream URIs. A standin.address system property overrides
     * the loopback default.
     */
    private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Device mDevice;

    /** Counts the listener calls of one parser. */
    private static final class Outcome implements Parser.ParserListener {
        int successes, failures, cancels;
        Parser.Result failure;
        public void onParseSuccess(Parser parser) { successes++; }
        public void onParseFailed(Parser parser, Parser.Result result) { failures++; failure = result; }
        public void onParseCancelled(Parser parser) { cancels++; }
        /**
         * This total is what parse() waits on, and it must then be exactly one.
         */
        int calls() { return successes + failures + cancels; }
    }

    @Before
    public void setUp() {
        Device.startServer();
        mDevice = new Device();
    }

    /** Parses uri (or the parser's own URI when null) and waits for the one listener call. */
    private Outcome parse(Parser parser, String uri) {
        Outcome outcome = new Outcome();
        parser.setParserListener(outcome);
        // Skipped for null, so the parser's earlier URI or content string is not replaced.
        if (uri != null)
            parser.setUri(Uri.parse(uri));
        parser.parseAsync();
        // Waits on the Device so that its posted work, including the download answer, runs. Any
        // call counts here, success or not.
        waitUntil(mDevice, () -> outcome.calls() > 0);
        // Exactly one callback at the moment the first one is seen.
        assertEquals(1, outcome.calls());
        return outcome;
    }

    private void parsed(Parser parser, String uri) {
        Outcome outcome = parse(parser, uri);
        // The failure result goes into the message, so a failed parse shows its cause.
        assertEquals("failure " + outcome.failure, 1, outcome.successes);
    }

    /** Runs until the DownloadService has answered every request and stopped, then long enough for a parse. */
    private void waitForDownloads() {
        // A first short wait gives the service time to start before it is polled.
        mDevice.waitSeconds(0.1);
        // Polls every 0.1 s for at most 300 rounds, about 30 seconds, until DownloadService is no
        // longer running.
        for (int i = 0; i < 300 && mDevice.service(DownloadService.class) != null; i++)
            mDevice.waitSeconds(0.1);
        // One more second, so that a parse started from the last answer can finish and call back.
        mDevice.waitSeconds(1);
    }

    private static Uri imageUri(Bundle bundle, String key) {
        // An image bundle holds an array of variants; only the first variant's Uri is read.
        ArrayList<Bundle> variants = bundle.getBundle(key).getParcelableArrayList("ImageVariantBundleArray");
        return variants.get(0).getParcelable("Uri");
    }

    @Test
    public void appConfigBuildsStationsOnTheDefaults() {
        AppConfigParser parser = new AppConfigParser(mContext);
        // The configuration URI comes from MainActivity, so this parses the same document the app
        // loads.
        parsed(parser, MainActivity.getAppConfigUri(mContext).toString());
        Bundle app = parser.getAppBundle();

        assertEquals(Uri.parse("http://mobileapps.example/android/config/StdApp/privacy.html"), app.getParcelable("PrivacyPolicyUri"));
        ArrayList<Bundle> appWidgets = app.getParcelableArrayList("WidgetBundleArrayList");
        assertEquals(4, appWidgets.size());
        assertEquals("com.brivalor.stdapp.StationBrowserWidget", appWidgets.get(0).getString("Class"));

        Bundle defaultStation = app.getBundle("DefaultStationBundle");
        assertEquals("Sample Radio", defaultStation.getString("Name"));
        // The default station has a name but no Id.
        assertNull(defaultStation.getString("Id"));

        ArrayList<Bundle> stations = app.getParcelableArrayList("StationBundleArrayList");
        assertEquals(3, stations.size());
        Bundle fm = stations.get(0);
        // Index 2 is checked below as the station without a ColorPrimary of its own.
        Bundle unknown = stations.get(2);
        assertEquals("SAMPLEFM", fm.getString("Id"));
        assertEquals(Uri.parse("http://samplefm.example/news/rss.xml"), fm.getParcelable("NewsUri"));
        assertArrayEquals(new double[]{45.5017, -73.5673}, fm.getDoubleArray("Coordinates"), 1e-9);
        // A station's own value wins, a missing one comes from StationsDefaultValues
        assertEquals(0xFF1565C0, fm.getInt("ColorPrimary"));
        assertEquals(0xFF37474F, unknown.getInt("ColorPrimary"));
        assertEquals("en", fm.getString("Language_ISO639-1"));
        ArrayList<Bundle> stationWidgets = fm.getParcelableArrayList("WidgetBundleArrayList");
        assertEquals(8, stationWidgets.size());
        assertEquals("com.brivalor.stdapp.NowPlayingWidget", stationWidgets.get(0).getString("Class"));

        // Neither a default station nor default values: the default station is empty
        parser.setContentString("{\"Stations\": [{\"Callsign\": \"SAMPLEFM\"}]}");
        // A null URI makes the parser read the content string set above instead of downloading.
        parsed(parser, null);
        // Still present, even though the input gives nothing to build it from.
        assertNotNull(parser.getAppBundle().getBundle("DefaultStationBundle"));
        // The station list holds only the one given station.
        assertEquals(1, parser.getAppBundle().getParcelableArrayList("StationBundleArrayList").size());
    }

    @Test
    public void newsParsesRssThenAtom() {
        NewsParser parser = new NewsParser(mContext);
        parsed(parser, "http://samplefm.example/news/rss.xml");
        ArrayList<Bundle> items = parser.getNewsItemList();
        assertEquals(3, items.size());
        Bundle first = items.get(0);
        assertEquals("New bike lanes open downtown", first.getString("Title"));
        assertEquals("samplefm-news-1", first.getString("Id"));
        assertEquals(Uri.parse("http://samplefm.example/news/bike-lanes.html"), first.getParcelable("Uri"));
        // StartTimestamp is in epoch milliseconds.
        assertEquals(1763109000000L, first.getLong("StartTimestamp"));
        // The description's picture becomes the item's image and leaves the text
        assertEquals(Uri.parse("http://samplefm.example/news/images/n1.png"), imageUri(first, "ImageBundle"));
        // The long description no longer contains the img tag.
        assertFalse(first.getString("DesciptionLong").contains("<img"));
        // The second item's plain Description and image are checked too, so the image rule holds
        // beyond the first item.
        assertEquals("A dry and mild weekend is on the way.", items.get(1).getString("Description"));
        assertEquals(Uri.parse("http://samplefm.example/news/images/n2.png"), imageUri(items.get(1), "ImageBundle"));

        // The same parser on an Atom feed (the tag map is switched per document)
        parsed(parser, "http://sampleam.example/news/atom.xml");
        items = parser.getNewsItemList();
        // The item list is replaced, not appended to: two Atom entries, not five.
        assertEquals(2, items.size());
        Bundle entry = items.get(0);
        assertEquals("Harbour festival announces its line-up", entry.getString("Title"));
        assertEquals(Uri.parse("http://sampleam.example/news/festival.html"), entry.getParcelable("Uri"));
        assertEquals("Camille Reporter", entry.getString("AuthorName"));
        assertEquals(1763110800000L, entry.getLong("StartTimestamp"));

        // Atom entries: the alternate link among others, a link without href, standard dates
        parser.setContentString("<feed><entry><link rel=\"self\" href=\"http://sampleam.example/feed/1\"/>"
                + "<link href=\"http://sampleam.example/news/1.html\"/><link rel=\"replies\" href=\"http://sampleam.example/c/1\"/>"
                + "<published>2025-11-14T09:00:00Z</published></entry>"
                + "<entry><link/><published>2025-11-14T10:00:00.500+01:00</published></entry></feed>");
        parsed(parser, null);
        items = parser.getNewsItemList();
        // Of the three links only the one without rel is taken; the self and replies links are
        // ignored.
        assertEquals(Uri.parse("http://sampleam.example/news/1.html"), items.get(0).getParcelable("Uri"));
        // A link with no href leaves Uri unset rather than failing the parse.
        assertNull(items.get(1).getParcelable("Uri"));
        assertEquals(1763110800000L, items.get(0).getLong("StartTimestamp"));
        // The +01:00 offset moves the second entry's 10:00 back to 09:00 UTC, so it lands exactly
        // 500 ms after the first. Both the offset and the fractional seconds are applied.
        assertEquals(1763110800500L, items.get(1).getLong("StartTimestamp"));

        // An img tag that is not self-closed is stripped alone
        parser.setContentString("<rss><channel><item><description><![CDATA[<img src=\"http://samplefm.example/news/images/n1.png\">"
                + "<p>Middle</p><br/>End]]></description></item></channel></rss>");
        parsed(parser, null);
        // Only the opening img tag is removed; the p and br markup and the trailing text stay as
        // written.
        assertEquals("<p>Middle</p><br/>End", parser.getNewsItemList().get(0).getString("DesciptionLong"));
    }

    @Test
    public void podcastReadsEnclosureAndMediaGroup() {
        PodcastParser parser = new PodcastParser(mContext);
        parsed(parser, "http://samplefm.example/podcasts/rss.xml");
        ArrayList<Bundle> items = parser.getPodcastItemList();
        assertEquals(2, items.size());
        Bundle first = items.get(0);
        // MediaUri, BytesCount and MimeType come from the item's enclosure.
        assertEquals(Uri.parse("http://samplefm.example/podcasts/audio/ep1.mp3"), first.getParcelable("MediaUri"));
        assertEquals(12121, first.getInt("BytesCount"));
        assertEquals(MimeType.AUDIO_MPEG, first.getSerializable("MimeType"));
        // The first item's picture is a thumbnail. The second item's picture is read below as a
        // full ImageBundle taken from its media group.
        assertEquals(Uri.parse("http://samplefm.example/podcasts/images/ep1.png"), imageUri(first, "ThumbnailImageBundle"));
        Bundle second = items.get(1);
        assertEquals(Uri.parse("http://samplefm.example/podcasts/audio/ep2.mp3"), second.getParcelable("MediaUri"));
        assertEquals(Uri.parse("http://samplefm.example/podcasts/images/ep2_thumb.png"), imageUri(second, "ImageBundle"));
    }

    @Test
    public void provisioningFillsTheStationOrReportsItsStatus() {
        // The parser fills this same Bundle in place, so the results are read from station
        // afterwards.
        Bundle station = new Bundle();
        station.putString("Callsign", "SAMPLEFM");
        ProvisioningParser parser = new ProvisioningParser(mContext);
        parser.setStation(station);
        parsed(parser, null);
        assertEquals(200, station.getInt("ProvisioningStatus"));
        // The server records each request, and the provisioning query must have carried the
        // station's callsign.
        assertTrue(Device.server().getRequests().contains("https://playerservices.streamtheworld.com/api/livestream?version=1.5&callsign=SAMPLEFM"));
        ArrayList<Uri> streams = station.getParcelableArrayList("StreamUriArrayList");
        assertEquals(1, streams.size());
        // Built from the server address, the http port 80 and the callsign as the path.
        assertEquals(Uri.parse("http://" + ADDRESS + ":80/SAMPLEFM"), streams.get(0));
        assertEquals(CuePointEncoding.STWCUE, station.getSerializable("CuePointEncoding"));
        assertEquals(MimeType.AUDIO_MPEG, station.getSerializable("MimeType"));
        // The audio format attributes are stored as integers.
        assertEquals(22050, station.getInt("SampleRate"));
        assertEquals(24000, station.getInt("Bitrate"));
        assertEquals(1, station.getInt("ChannelCount"));

        // An already provisioned station completes at once, without a download
        Outcome outcome = new Outcome();
        parser.setParserListener(outcome);
        // No wait: the success is counted right after parseAsync returns.
        parser.parseAsync();
        assertEquals(1, outcome.successes);

        Bundle unknown = new Bundle();
        unknown.putString("Callsign", "UNKNOWNFM");
        parser.setStation(unknown);
        parsed(parser, null);
        // A not-found status is stored on the station in place of streams.
        assertEquals(404, unknown.getInt("ProvisioningStatus"));
        assertNull(unknown.getParcelableArrayList("StreamUriArrayList"));

        // The fields that follow the media format are read too
        Bundle formatFirst = new Bundle();
        formatFirst.putString("Callsign", "SAMPLEFM");
        parser.setStation(formatFirst);
        // A single mountpoint with the same address and port as the served answer, so the stream
        // list must come out equal.
        parser.setContentString("<live_stream_config><mountpoints><mountpoint><media-format container=\"flv\">"
                + "<audio codec=\"mp3\" samplerate=\"22050\" bitrate=\"24000\" channels=\"1\"/></media-format>"
                + "<status><status-code>200</status-code></status><servers><server><ip>" + ADDRESS + "</ip>"
                + "<ports><port type=\"http\">80</port></ports></server></servers></mountpoint></mountpoints></live_stream_config>");
        parsed(parser, null);
        assertEquals(200, formatFirst.getInt("ProvisioningStatus"));
        // Equal to the list from the served answer, because the same IP and port are given.
        assertEquals(streams, formatFirst.getParcelableArrayList("StreamUriArrayList"));
        assertEquals(22050, formatFirst.getInt("SampleRate"));
    }

    @Test
    public void playerWebAdminGivesBareHostsTheWebScheme() {
        PlayerWebAdminParser parser = new PlayerWebAdminParser(mContext);
        // The station's document comes over TLS
        parsed(parser, PlayerWebAdminParser.createUri("SAMPLEFM", 0).toString());
        // A non-empty contact list shows the secure fetch succeeded.
        assertFalse(parser.getContactList().isEmpty());
        // The recorded request shows that createUri built an https URL carrying the callsign.
        assertTrue(Device.server().getRequests().contains("https://pwav4.brivalor.com/xmlconfig.php?callsign=SAMPLEFM"));

        parser.setContentString("<config><mobile><contact><contact1_title>Write to us</contact1_title>"
                + "<contact1_info>samplefm.example/contact.html</contact1_info></contact><custom_links>"
                + "<link1_title>Website</link1_title><link1_url>samplefm.example</link1_url></custom_links></mobile></config>");
        parsed(parser, null);
        // A bare host gains the http scheme, both in the contact info and in the link URLs.
        assertEquals(Uri.parse("http://samplefm.example/contact.html"), parser.getContactList().get(0).getParcelable("Uri"));
        assertEquals(Uri.parse("http://samplefm.example"), parser.getLinkList().get(0).getParcelable("Uri"));
    }

    @Test
    public void cuePointHistoryListsWhatTheStreamSent() throws Exception {
        // Seconds at the start of the test; history entries older than this are ignored below.
        long startSec = System.currentTimeMillis() / 1000;
        // Play the first second of the stream: its first cue point is sent at once
        listenBriefly("SAMPLEFM");

        CuePointHistoryParser parser = new CuePointHistoryParser(mContext);
        // The history is fetched after listening, so the cue point sent during listenBriefly
        // should be in it.
        parsed(parser, CuePointHistoryParser.createUri("SAMPLEFM", 25).toString());
        Bundle song = null;
        for (Bundle media : parser.getMediaList())
            if (media.getLong("StartTimestamp") >= startSec * 1000 && "Morning Placeholder".equals(media.getString("Title")))
                song = media;
        assertNotNull(song);
        assertEquals("The Test Patterns", song.getBundle("MainArtistBundle").getString("Name"));
        assertEquals("Color Bars", song.getBundle("AlbumBundle").getString("Title"));
        assertEquals(20, song.getInt("DurationSec"));
        assertEquals(Uri.parse("http://npe.example/static/song/tr-301.json"), song.getParcelable("NpeStaticUri"));
        assertEquals(Uri.parse("http://npe.example/images/cover-al-101.png"), imageUri(song, "ImageBundle"));
        // IdHash is derived by the parser; only that it is non-zero is checked.
        assertTrue(song.getLong("IdHash") != 0);

        // A station whose stream sent nothing has an empty history, which is a success
        parsed(parser, CuePointHistoryParser.createUri("UNKNOWNFM", 1).toString());
        // An empty list, not null, and the parse still counts as a success.
        assertEquals(0, parser.getMediaList().size());

        // Whitespace and other elements between the properties
        parser.setContentString("<nowplaying-info-list>\n<nowplaying-info timestamp=\"1763110800\">\n"
                + "  <property name=\"cue_title\">Song A</property>\n  <extra><x/></extra>\n"
                + "  <property name=\"cue_time_duration\">20</property>\n</nowplaying-info>\n"
                + "<nowplaying-info><property name=\"cue_title\">Song B</property><property name=\"cue_time_start\">"
                + "1763110900000</property><property name=\"cue_time_duration\">30</property></nowplaying-info>\n</nowplaying-info-list>");
        parsed(parser, null);
        ArrayList<Bundle> list = parser.getMediaList();
        assertEquals(2, list.size());
        // The first entry starts at its timestamp attribute, 1763110800 s = 1763110800000 ms, and
        // ends 20 s later at 1763110820000. The extra element between the properties does not
        // break the read.
        assertEquals(1763110820000L, list.get(0).getLong("EndTimestamp"));
        assertEquals("Song B", list.get(1).getString("Title"));
        // Without a timestamp attribute, cue_time_start (ms) is the start
        assertEquals(1763110900000L, list.get(1).getLong("StartTimestamp"));
        // The end is start plus cue_time_duration: 1763110900000 + 30 × 1000 = 1763110930000.
        assertEquals(1763110930000L, list.get(1).getLong("EndTimestamp"));
    }

    @Test
    public void weatherReadsConditionsForecastsAndAlerts() throws Exception {
        // The stand-in answers from the forecast data of the nearest place
        JSONObject place = new JSONObject(read("stubs/data/api.wunderground.com/forecasts/quebec.json"));
        WeatherParser parser = new WeatherParser(mContext);
        // Expected values are read from the same sample file the server answers from, so the test
        // follows the data rather than fixed numbers.
        parsed(parser, WeatherParser.createUri("YOUR_WEATHER_API_KEY", 46.81, -71.2, Locale.CANADA_FRENCH).toString());
        Bundle forecast = parser.getWeatherForecastBundle();
        long now = System.currentTimeMillis();

        Bundle today = forecast.getBundle("WeatherBundle");
        double[] coordinates = {place.getDouble("latitude"), place.getDouble("longitude")};
        // The stored coordinates are the place's own, not the 46.81, -71.2 that were asked for.
        assertArrayEquals(coordinates, today.getDoubleArray("Coordinates"), 1e-9);
        assertTrue(today.containsKey("TemperatureCelcius"));
        String icon = imageUri(today, "ImageBundle").toString();
        // The icon is a URL under the weather image folder, ending in a lowercase name with
        // underscores and .png.
        assertTrue(icon, icon.matches("http://mobileapps\\.example/iphone/meteo/v4/[a-z_]+\\.png"));
        // Today's forecast is merged into the current conditions, which keep their own time
        JSONArray dayData = place.getJSONArray("days");
        assertEquals(dayData.getJSONObject(0).getDouble("high"), today.getFloat("TemperatureMaxCelcius"), 0.01);
        // Allows 60000 ms between the parse and this reading of the clock.
        assertEquals(now, today.getLong("StartTimestamp"), 60000);

        ArrayList<Bundle> days = forecast.getParcelableArrayList("DailyForecastWeatherBundleArrayList");
        // One daily bundle per day in the data, each carrying the place's coordinates.
        assertEquals(dayData.length(), days.size());
        for (int i = 0; i < days.size(); i++) {
            assertEquals(dayData.getJSONObject(i).getDouble("low"), days.get(i).getFloat("TemperatureMinCelcius"), 0.01);
            assertArrayEquals(coordinates, days.get(i).getDoubleArray("Coordinates"), 0);
        }
        // Epoch seconds are stored as milliseconds
        assertTrue(Math.abs(days.get(0).getLong("StartTimestamp") - now) < 24 * 3600000L);
        ArrayList<Bundle> hours = forecast.getParcelableArrayList("HourlyForecastWeatherBundleArrayList");
        // 24 hourly bundles, the first within two hours of now.
        assertEquals(24, hours.size());
        assertTrue(Math.abs(hours.get(0).getLong("StartTimestamp") - now) < 2 * 3600000L);

        JSONArray alertData = place.getJSONArray("alerts");
        ArrayList<Bundle> alerts = forecast.getParcelableArrayList("WeatherAlertBundleArrayList");
        assertEquals(alertData.length(), alerts.size());
        JSONObject last = alertData.getJSONObject(alertData.length() - 1);
        Bundle alert = alerts.get(alerts.size() - 1);
        assertEquals(last.getString("description"), alert.getString("Title"));
        // The end is now plus expires_in_hours in ms. For example, 2 hours gives now + 7,200,000,
        // with 10 minutes (600000 ms) of slack.
        assertEquals(now + last.getDouble("expires_in_hours") * 3600000, alert.getLong("EndTimestamp"), 600000);
    }

    private static String read(String path) throws java.io.IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void vastFromUriOrFromStreamXml() throws Exception {
        VastParser parser = new VastParser(mContext);
        String vastUri = "http://ads.example/vast/preroll.xml";
        parsed(parser, vastUri);
        Bundle ad = parser.getAdBundle();
        // For a downloaded VAST document, the Id is the URI it came from.
        assertEquals(vastUri, ad.getString("Id"));
        ArrayList<Bundle> impressions = ad.getParcelableArrayList("AdImpressionBundleArrayList");
        assertEquals(Uri.parse("http://ads.example/track/impression?ad=ad-500"), impressions.get(0).getParcelable("TrackingUri"));
        Bundle linear = ad.getBundle("LinearAdBundle");
        assertEquals(Uri.parse("http://samplefm.example/"), linear.getParcelable("VideoClickThroughUri"));
        ArrayList<Bundle> media = linear.getParcelableArrayList("MediaBundleArrayList");
        assertEquals(1, media.size());
        assertEquals(MimeType.AUDIO_MPEG, media.get(0).getSerializable("MimeType"));
        assertEquals(Uri.parse("http://ads.example/media/ad-15s.mp3"), media.get(0).getParcelable("Uri"));
        ArrayList<Bundle> companions = ad.getParcelableArrayList("CompanionAdBundleArrayList");
        assertEquals(2, companions.size());
        // The second companion is an iframe with DensityWidth 300, and its Uri keeps the ad query.
        assertEquals(CompanionAdBundle.CompanionAdType.IFRAME, companions.get(1).getSerializable("CompanionAdType"));
        assertEquals(300, companions.get(1).getInt("DensityWidth"));
        assertEquals(Uri.parse("http://ads.example/banners/companion-300x50.html?ad=ad-500"), companions.get(1).getParcelable("Uri"));

        // A VAST document carried by a cue point is parsed without download
        String xml = read("stubs/data/ads.example/vast/instream-samplefm.xml");
        parser.setContentString(xml);
        parsed(parser, null);
        ad = parser.getAdBundle();
        // With inline XML, both VastInStreamXml and Id hold the whole document text.
        assertEquals(xml, ad.getString("VastInStreamXml"));
        assertEquals(xml, ad.getString("Id"));
        // This document has no media files, so the linear bundle exists but its media list is
        // null.
        assertNull(ad.getBundle("LinearAdBundle").getParcelableArrayList("MediaBundleArrayList"));
        assertEquals(2, ad.getParcelableArrayList("CompanionAdBundleArrayList").size());
    }

    @Test
    public void failuresAreReportedWithTheirCause() throws Exception {
        NewsParser news = new NewsParser(mContext);
        // A missing file fails at download, and the item list stays null rather than empty.
        assertEquals(Parser.Result.ERROR_DOWNLOAD, parse(news, "http://samplefm.example/news/missing.xml").failure);
        assertNull(news.getNewsItemList());

        // The test's own data folder serves a feed cut off in the middle of an item
        Device.startServer(new File(getClass().getResource("data").toURI()));
        // The same parser, now against the restarted server: the cut-off feed downloads but fails
        // in parsing.
        assertEquals(Parser.Result.ERROR_PARSE, parse(news, "http://samplefm.example/news/malformed-feed.xml").failure);

        // No URI: nothing to fetch
        assertEquals(Parser.Result.ERROR_DOWNLOAD, parse(new VastParser(mContext), null).failure);
    }

    @Test
    public void cancelReleaseAndRestartEndAParseOnce() {
        NewsParser parser = new NewsParser(mContext);
        Outcome outcome = new Outcome();
        parser.setParserListener(outcome);
        parser.setUri(Uri.parse("http://samplefm.example/news/rss.xml"));

        // Cancelled before the download answers: one onParseCancelled, at once, and nothing after
        parser.parseAsync();
        parser.cancel();
        // Checked with no wait, so the cancel callback is delivered inside cancel().
        assertEquals(1, outcome.cancels);
        // A second cancel adds no call.
        parser.cancel();
        // Lets the download answer arrive; it must not produce a success or failure afterwards.
        waitForDownloads();
        assertEquals(1, outcome.calls());
        assertNull(parser.getNewsItemList());

        // A second parseAsync() drops the first parse silently
        parser.parseAsync();
        parser.parseAsync();
        // Waits for a success and then for all downloads, so that a late result of the first parse
        // would be counted before the checks.
        waitUntil(mDevice, () -> outcome.successes > 0);
        waitForDownloads();
        assertEquals(1, outcome.successes);
        // Two calls in total: the earlier cancel and this single success.
        assertEquals(2, outcome.calls());

        // Released while parsing: no callback at all
        parser.parseAsync();
        parser.release();
        // After the download ends, the count is still the two from before.
        waitForDownloads();
        assertEquals(2, outcome.calls());
    }
}
