/*
 * Opens each station screen from the menu of a running MainActivity, then checks what shows and
 * which intents leave the app. The server is started before each test and again after Device.end.
 * That way a test that restarts it on its own data folder does not leave the next test on that
 * data. Static helpers wrap AppSteps, so a test can start on a station, wait for a view by id or
 * text, reach a menu row and take the one intent handed to another app since the last take.
 */
package com.brivalor.stdapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brivalor.device.Device;
import com.brivalor.widget.StationManager;
import com.brivalor.widget.view.TdImageView;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station's screens of issue 6 through MainActivity: news, podcasts, About, contacts and links, the button
 * styles page. ShareTest has the share list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void endApp() {
        Device.end();
        // Restarts the server on its default data after any test that served a changed copy.
        Device.startServer();
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Device mDevice;

    @Before
    public void serveTheSampleData() {
        Device.startServer();
    }

    /** Launches the app on a station, accepts the privacy policy, and waits for Now playing. */
    static Device start(String stationId) {
        Device device = AppSteps.start(AppSteps.launcher(stationId));
        // The song title view marks that Now playing is up.
        waitFor(device, "widgetLib_mediaViewHolder_textView_title");
        return device;
    }

    /** Waits until the view is visible, scrolling its list or page into sight. */
    static View waitFor(Device device, String idOrText) {
        AppSteps.waitUntil(device, () -> device.find(idOrText) != null);
        // The view is found again after the wait, so the caller gets the view that was waited for.
        return device.find(idOrText);
    }

    /** Asserts that a visible text starts with the given one. */
    static void assertShows(Device device, String start) {
        List<String> texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith(start)));
    }

    /** Opens the menu with its button and clicks the row that shows the text. */
    static void openFromMenu(Device device, String label) {
        // The button is only pressed while the menu is closed, so an open menu stays open for the
        // row click.
        if (!AppSteps.menuOpen(device))
            device.click("widgetLib_playerControls_button_menu");
        AppSteps.click(device, label);
    }

    /** The intent handed on to another app, the only one since the last call. */
    static Intent handedOn(Device device) {
        // Fails when no intent or several were handed on, with the list as the message; removing
        // the one taken leaves the list empty for the next call.
        assertEquals(device.handedOn().toString(), 1, device.handedOn().size());
        return device.handedOn().remove(0);
    }

    @Test
    public void newsListsTheFeedAndOpensAnItemAndItsImage() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "News");
        waitFor(mDevice, "Library extends its opening hours");
        assertNotNull(mDevice.find("Weekend weather: sun and mild temperatures"));

        mDevice.click("New bike lanes open downtown");
        waitFor(mDevice, "widgetLib_newsViewHolder_textView_longDescription");
        assertShows(mDevice, "Three new protected bike lanes opened this morning");
        // The same image address must appear both in the item and in the viewer.
        Uri image = Uri.parse("http://samplefm.example/news/images/n1.png");
        assertEquals(image, ((TdImageView) mDevice.find("widgetLib_newsViewHolder_imageView_image")).getRemoteImageUri());

        mDevice.click("widgetLib_newsViewHolder_button_imageOverlay");
        assertEquals(image, ((TdImageView) waitFor(mDevice, "widgetLib_imageViewer_image")).getRemoteImageUri());
        mDevice.back();
        // After back, the viewer is gone and the item page it came from still shows.
        assertNull(mDevice.find("widgetLib_imageViewer_image"));
        assertNotNull(mDevice.find("New bike lanes open downtown"));
    }

    @Test
    public void podcastsListsTheFeedAndHandsTheEpisodeToAPlayer() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Podcasts");
        waitFor(mDevice, "Music Talk: the making of Color Bars");

        mDevice.click("The Morning Show: best of the week");
        waitFor(mDevice, "widgetLib_podcastViewHolder_button_play");
        mDevice.click("widgetLib_podcastViewHolder_button_play");
        Intent player = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("http://samplefm.example/podcasts/audio/ep1.mp3"), player.getData());
        // The episode goes out as a view of its audio file with an audio type, for any player.
        assertEquals("audio/*", player.getType());
    }

    @Test
    public void videoEpisodeGoesToTheVideoAppOrItsPageAndAnUntypedOneToAPlayer() throws Exception {
        // The sample data, with a video on the video site as the first episode and no type given for the second
        Path from = Paths.get(System.getProperty("standin.data", "stubs/data"));
        // A new folder that the TemporaryFolder rule deletes after the test.
        Path data = mFolder.newFolder().toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // skip(1) drops the root, which already exists as data; walk visits a folder before
            // its files, so each folder is made before its files are copied into it.
            for (Path path : (Iterable<Path>) paths.skip(1)::iterator)
                Files.copy(path, data.resolve(from.relativize(path).toString()));
        }
        String video = "https://www.youtube.com/watch?v=abc";
        Path feed = data.resolve("samplefm.example/podcasts/rss.xml");
        // Two edits: the first episode's audio enclosure becomes the video link with a video type,
        // and the remaining audio type is dropped, so the second episode has no type.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace(
                "http://samplefm.example/podcasts/audio/ep1.mp3\" length=\"12121\" type=\"audio/mpeg",
                video + "\" length=\"12121\" type=\"video/mp4").replace(" type=\"audio/mpeg\"/>", "/>")
                .getBytes(StandardCharsets.UTF_8));
        // The server now serves the edited copy; endApp restores the default data afterwards.
        Device.startServer(data.toFile());
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Podcasts");
        mDevice.click("Music Talk: the making of Color Bars");
        waitFor(mDevice, "widgetLib_podcastViewHolder_button_play");
        mDevice.click("widgetLib_podcastViewHolder_button_play");
        // An untyped episode still goes out with its audio file's address.
        assertEquals(Uri.parse("http://samplefm.example/podcasts/audio/ep2.mp3"), handedOn(mDevice).getData());

        // Goes back to the episode list to open the video episode.
        mDevice.click("stdApp_navigationBar_view_left");
        mDevice.click("The Morning Show: best of the week");
        waitFor(mDevice, "widgetLib_podcastViewHolder_button_play");

        // No video app: the link itself is handed on, for any app that opens it
        mDevice.click("widgetLib_podcastViewHolder_button_play");
        Intent page = handedOn(mDevice);
        assertEquals(Uri.parse(video), page.getData());
        // No type is set, so any app that opens the link can take it.
        assertNull(page.getType());

        // The video app takes the link, though it has no watch activity of that name
        ComponentName app = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UrlActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        // With activity checks on, starting an activity that no installed app resolves fails, so
        // the handed-on intent must resolve to the registered video app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        mDevice.click("widgetLib_podcastViewHolder_button_play");
        assertEquals(Uri.parse(video), handedOn(mDevice).getData());
    }

    @Test
    public void aboutShowsVersionCopyrightLicencesAndLinks() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "About");
        waitFor(mDevice, "Version 1.0");
        assertNotNull(mDevice.find("©" + Calendar.getInstance().get(Calendar.YEAR) + " Brivalor. All rights reserved."));

        mDevice.click("Rate this app");
        assertEquals(Uri.parse("market://details?id=com.brivalor.stdapp"), handedOn(mDevice).getData());
        mDevice.click("Privacy policy");
        assertEquals(Uri.parse("http://mobileapps.example/android/config/StdApp/privacy.html"), handedOn(mDevice).getData());

        mDevice.click("Open source licenses");
        View row = waitFor(mDevice, "CircularSeekBar");
        // Walks up from the row's view to the list that holds it, to count the licence rows.
        while (!(row instanceof AdapterView))
            row = (View) row.getParent();
        // Exactly two licences are listed.
        assertEquals(2, ((AdapterView<?>) row).getCount());
        assertShows(mDevice, "CircularSeekBar\nCopyright (C) devadvance");
        mDevice.back();
    }

    @Test
    public void contactsAndLinksComeFromTheWebAdminDocument() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Schedule");
        // The Schedule row is a link row, so its page is handed on straight away instead of
        // opening a screen.
        assertEquals(Uri.parse("http://samplefm.example/schedule.html"), handedOn(mDevice).getData());
        assertTrue(mDevice.click("Contact us"));
        waitFor(mDevice, "Studio line");
        assertNotNull(mDevice.find("Newsroom"));
        assertNotNull(mDevice.find("Write to us"));

        mDevice.click("Studio line");
        Intent call = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The phone number goes out as a view of a tel address.
        assertEquals(Uri.parse("tel:+15145550101"), call.getData());

        mDevice.click("E-mail support");
        Intent mail = handedOn(mDevice);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:listeners@samplefm.example"), mail.getData());
        // The subject ends with the Android release in parentheses.
        assertEquals("Radio support request (Android " + Build.VERSION.RELEASE + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body names the app version and the maker, model and Android release of the device.
        assertTrue(text, text.contains("Radio 1.0") && text.contains(Build.MANUFACTURER + " " + Build.MODEL + ", Android "));
        assertFalse(text, text.contains("["));
    }

    @Test
    public void linksQueryOfTheStationPickedBeforeDoesNotFillTheNextOne() {
        mDevice = start("SAMPLEFM");
        // The station manager is taken from MainWidget to select stations without the menu.
        StationManager stations = AppSteps.fragment(mDevice, MainWidget.class).getStationManager();
        Bundle fm = stations.getSelectedStation();
        // FM's links come from a query, so the test waits for them before keeping the list.
        AppSteps.waitUntil(mDevice, () -> fm.getParcelableArrayList("LinkBundleArrayList") != null);
        ArrayList<Bundle> links = fm.getParcelableArrayList("LinkBundleArrayList");

        // Sample AM has no links yet (its query starts); Sample FM, picked at once, has its own
        stations.selectStation(stations.getStationFromStationId("SAMPLEAM"));
        stations.selectStation(fm);
        mDevice.waitSeconds(3);
        // After SAMPLEAM and then SAMPLEFM are picked at once, the links must be the very same
        // list object three seconds later, so AM's query has not replaced FM's links.
        assertSame(links, fm.getParcelableArrayList("LinkBundleArrayList"));
    }

    @Test
    public void supportRowOfAWebSupportPageOpensThePage() {
        // SAMPLEAM's web admin document spells its links "customs_links"; its SupportUri is a web page.
        mDevice = start("SAMPLEAM");
        openFromMenu(mDevice, "Community events");
        // The link row found in that document hands on its page.
        assertEquals(Uri.parse("http://sampleam.example/events.html"), handedOn(mDevice).getData());
        mDevice.click("Contact us");
        waitFor(mDevice, "Request line");
        mDevice.click("E-mail support");
        Intent page = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A support address that is a web page is opened as a view, not as an e-mail.
        assertEquals(Uri.parse("http://sampleam.example/support.html"), page.getData());
    }

    @Test
    public void debugShowsTheButtonStylesPage() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Button styles");
        waitFor(mDevice, "Station button");
        // A second known row shows that the styles page itself opened, not only a row that
        // matches.
        assertNotNull(mDevice.find("Disabled button"));
    }
}
