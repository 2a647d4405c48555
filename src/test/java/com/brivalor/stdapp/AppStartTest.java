/*
 * Tests how the app starts, with Robolectric driving MainActivity through Device and the shared
 * steps in AppSteps. A test may first write its own config with serveConfig, then launch, wait for
 * a first screen, and check what the user sees and which intents were passed to other apps. The
 * config must be served before the launch that should read it. The @After method puts the server
 * back on the sample data, so a config served by one test never reaches the next. Relaunches
 * inside a test reuse the app's saved state, such as the accepted policy and the chosen station.
 */
package com.brivalor.stdapp;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;

import com.brivalor.device.Device;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.widget.StationManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start of the app: the loading chain, the launch intents, the first station and the station skin. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The config's stations part, with one station. */
    private static final String ONE_STATION =
            "\"StationsDefaultValues\": {}, \"Stations\": [{\"Id\": \"ONE\", \"Callsign\": \"ONE\", \"Name\": \"One\"}]";

    /**
     * Each serveConfig call takes a fresh newFolder, so a config written earlier in the same test
     * never lingers beside the next one; the rule deletes the folders after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void backToTheSampleData() {
        // Ending the device before restarting the server on its default data keeps the next test
        // from launching against this test's config.
        Device.end();
        Device.startServer();
    }

    /**
     * Unlike AppSteps.start, this never clicks Accept. It returns on the first of five outcomes
     * (privacy prompt, error dialog, uninstall screen, update screen or a selected station), so a
     * test can inspect that first screen; waitUntil fails after 20 s if none shows.
     */
    private static Device launch(Intent intent) {
        Device device = Device.launch(MainActivity.class, intent);
        waitUntil(device, () -> device.find("Accept") != null || device.find("Unable to start") != null
                || device.find("Uninstall") != null || device.find("Update") != null || station(device) != null);
        return device;
    }

    /** Closes the app (MainActivity and an ad that may cover it). */
    private static void finish(Device device) {
        // Each round finishes the top activity and idles so the one under it becomes current. The
        // loop stops once no activity is left, or after five rounds.
        for (int i = 0; i < 5 && device.activity() != null; i++) {
            device.activity().finish();
            device.idle();
        }
    }

    /**
     * Scans the intents the device passed to other apps. The action must match; a null data
     * matches any data, otherwise the data must equal the parsed Uri.
     */
    private static boolean handedOn(Device device, String action, String data) {
        for (Intent intent : device.handedOn())
            if (action.equals(intent.getAction()) && (data == null || Uri.parse(data).equals(intent.getData())))
                return true;
        return false;
    }

    @Test
    public void startChainShowsThePrivacyPolicyOnceThenTheMainWidget() {
        Device device = launch(launcher(null));
        assertNotNull(device.find("Privacy policy"));
        assertNull(fragment(device, MainWidget.class));
        device.click("Privacy policy");
        // Clicking the policy link only hands a VIEW intent on; the prompt stays, so Accept can
        // still be clicked.
        assertTrue(handedOn(device, Intent.ACTION_VIEW, "http://mobileapps.example/android/config/StdApp/privacy.html"));

        device.click("Accept");
        // Accepting continues the start chain asynchronously, so the test waits for a station
        // before checking the name.
        waitUntil(device, () -> station(device) != null);
        // Three stations and none chosen before: the default station, on the station browser
        assertEquals("Sample Radio", station(device).getString("Name"));
        assertEquals(StationBrowserWidget.class.getName(), shown(device));
        assertNotNull(device.find("Sample FM 101.5"));

        // The acceptance is remembered: a relaunch goes straight to the main widget
        finish(device);
        // The relaunch goes through launch rather than start, so a returning privacy prompt would
        // be caught instead of being clicked away.
        Device again = launch(launcher(null));
        assertNull(again.find("Accept"));
        assertNotNull(station(again));
    }

    @Test
    public void configCallsForTheUninstallThenTheUpdateScreen() throws Exception {
        // Both flags are set at once, and the uninstall screen is the one that shows.
        serveConfig(mFolder.newFolder(), "{\"UninstallApp\": true, \"UpdateAppVersion\": 99, " + ONE_STATION + "}");
        Device device = launch(launcher(null));
        assertNotNull(device.find("This application is no longer supported."));
        device.click("Uninstall");
        assertTrue(handedOn(device, Intent.ACTION_UNINSTALL_PACKAGE, "package:com.brivalor.stdapp"));
        // After passing the intent on, the screen closes the activity, so no further start step
        // runs.
        assertNull(device.activity());

        // The installed version code is 1
        serveConfig(mFolder.newFolder(), "{\"UpdateAppVersion\": 2, " + ONE_STATION + "}");
        // An UpdateAppVersion of 2 is above the installed 1, so the update screen shows.
        device = launch(launcher(null));
        assertNotNull(device.find("A new version of this application is available."));
        device.click("Update");
        // Null data accepts whatever the update intent points at; only its action is checked.
        assertTrue(handedOn(device, Intent.ACTION_VIEW, null));
        assertNull(device.activity());

        // An UpdateAppVersion equal to the installed version is not newer, so the chain moves on
        // to the privacy prompt.
        serveConfig(mFolder.newFolder(), "{\"UpdateAppVersion\": 1, " + ONE_STATION + "}");
        device = launch(launcher(null));
        assertNotNull(device.find("Accept"));
    }

    @Test
    public void configThatCannotBeLoadedShowsTheErrorDialog() throws Exception {
        // A config without its required Stations
        serveConfig(mFolder.newFolder(), "{\"StationsDefaultValues\": {}}");
        Device device = launch(launcher(null));
        assertNotNull(device.find("Unable to start"));
        // OK on the error dialog ends the activity rather than retrying the load.
        device.click("OK");
        assertNull(device.activity());
    }

    private static void newIntent(Device device, Intent intent) {
        // The launcher and a link name the activity; a singleTask activity gets them through onNewIntent
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The
        // fixed one-second wait gives onNewIntent time to switch the station, since there is no
        // condition to poll.
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.waitSeconds(1);
    }

    @Test
    public void launchIntentsPickTheStation() {
        // A deep link that carries both autoplay and a station id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?autoplay=true&stationid=UNKNOWNFM"));
        Device device = start(link);
        assertEquals("UNKNOWNFM", stationId(device));
        // A link with autoplay opens on the now-playing screen rather than the station browser.
        assertEquals(NowPlayingWidget.class.getName(), shown(device));

        // A launcher intent reaches the running activity (singleTask) and switches the station
        newIntent(device, launcher("SAMPLEAM"));
        assertEquals("SAMPLEAM", stationId(device));
    }

    @Test
    public void firstStationIsTheOnlyOneElseTheGivenElseTheSavedElseTheDefault() throws Exception {
        // NOSUCHSTATION matches no station and none was saved, so the default is chosen; clicking
        // the SAMPLEFM row saves it for the next launch.
        Device device = start(launcher("NOSUCHSTATION"));
        assertEquals("Sample Radio", station(device).getString("Name"));
        device.click("Sample FM 101.5");
        assertEquals("SAMPLEFM", stationId(device));
        finish(device);

        // With no station given, the saved SAMPLEFM wins over the default.
        device = start(launcher(null));
        assertEquals("SAMPLEFM", stationId(device));
        finish(device);

        // A valid given station wins over the saved one.
        device = start(launcher("SAMPLEAM"));
        assertEquals("SAMPLEAM", stationId(device));
        finish(device);

        serveConfig(mFolder.newFolder(), "{" + ONE_STATION + "}");
        // With a one-station config, that station wins even over a valid given id.
        device = start(launcher("SAMPLEAM"));
        assertEquals("ONE", stationId(device));

        // No station to load (no list, no default) after one was selected: none is selected
        StationManager stations = new StationManager(RuntimeEnvironment.getApplication(), null);
        // A station is selected first so that the checks prove loadFirstStation clears an earlier
        // selection, not merely that it returns null.
        stations.selectStation(station(device));
        assertNull(stations.loadFirstStation(null));
        assertNull(stations.getSelectedStation());
    }

    @Test
    public void autoplayDecidesWhetherAnIntentForTheSameStationPlays() {
        Device device = start(launcher("SAMPLEFM"));
        // Stopping the player and waiting for STOPPED gives a known state, since start may have
        // begun playback.
        StationPlayerService.stop(RuntimeEnvironment.getApplication());
        waitUntil(device, () -> playerState(device) == MediaPlayerState.STOPPED);

        // A launcher intent without the extra, and a link whose autoplay is not "true", leave it stopped
        newIntent(device, launcher("SAMPLEFM"));
        newIntent(device, new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?autoplay=1&stationid=SAMPLEFM")));
        // SAMPLEFM is already the current station, so only autoplay could start it, and neither
        // intent does.
        assertEquals(MediaPlayerState.STOPPED, playerState(device));

        newIntent(device, new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?autoplay=TRUE&stationid=SAMPLEFM")));
        // Uppercase "TRUE" starts playback, so the autoplay value is compared without regard to
        // case.
        assertFalse(playerState(device) == MediaPlayerState.STOPPED);
    }

    @Test
    public void stationColoursRestyleTheSkinnableViews() {
        Device device = start(launcher("SAMPLEFM"));
        // The player-controls bar's first child carries a GradientDrawable whose second colour
        // follows the station; for SAMPLEFM it is 0xFF1565C0.
        View bar = device.activity(MainActivity.class).findViewById(R.id.stdApp_main_viewGroup_playerControls);
        View controls = ((android.view.ViewGroup) bar).getChildAt(0);
        assertEquals(0xFF1565C0, ((GradientDrawable) controls.getBackground()).getColors()[1]);
        openFromMenu(device, StationBrowserWidget.class.getName());
        // The section header's parent holds a ColorDrawable in the station's colour; the selected
        // row uses the same colour.
        View section = device.find("widgetLib_listSectionViewHolder_textView_text1");
        assertEquals(0xFFFFC107, ((ColorDrawable) ((View) section.getParent()).getBackground()).getColor());
        assertEquals(0xFFFFC107, selectedRowColour(device, "Sample FM 101.5"));

        // Another station: the same views take its colours (SAMPLEAM's secondary colour is the config's default)
        device.click("Sample AM 690");
        assertEquals("SAMPLEAM", stationId(device));
        // The same controls view is read again, without a new lookup, so this shows the skin
        // restyled the existing view rather than building a new one.
        assertEquals(0xFF2E7D32, ((GradientDrawable) controls.getBackground()).getColors()[1]);
        openFromMenu(device, StationBrowserWidget.class.getName());
        // The browser is reopened from the menu and the header looked up again, because the list
        // was rebuilt after the click.
        section = device.find("widgetLib_listSectionViewHolder_textView_text1");
        assertEquals(0xFF4FC3F7, ((ColorDrawable) ((View) section.getParent()).getBackground()).getColor());
        assertEquals(0xFF4FC3F7, selectedRowColour(device, "Sample AM 690"));
    }

    /** The colour of the selected station's row in the browser (the row is the name's grandparent). */
    private static int selectedRowColour(Device device, String name) {
        // Asserting isActivated makes sure the right row is read, and getCurrent takes the
        // state-list drawable's layer for the activated state.
        View row = (View) device.find(name).getParent().getParent();
        assertTrue(row.isActivated());
        return ((ColorDrawable) row.getBackground().getCurrent()).getColor();
    }
}
