package com.brivalor.stdapp;

import android.view.View;

import com.brivalor.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @After
    public void endApp() {
        Device.end();
    }


    @Test
    public void menuListsTheScreensToShowTheLinksAndTheToggles() throws Exception {
        listenBriefly("SAMPLEFM");
        Device device = start(launcher(null));
        MainMenuWidget menu = fragment(device, MainMenuWidget.class);
        // The default station has no Id nor Callsign: no Now playing, no alarm, no toggles
        assertEquals(Arrays.asList("[Sample Radio]", "ContactListWidget", "StationBrowserWidget", "WeatherWidget",
                "AboutWidget", "DebugWidget"), rows(menu));
        assertEquals(View.GONE, device.activity(MainActivity.class).findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar).getVisibility());

        // The menu button opens and closes the drawer
        clickMenuButton(device);
        assertTrue(menuOpen(device));
        clickMenuButton(device);
        assertFalse(menuOpen(device));

        // A station with a song history (its stream was heard) and web admin links
        device.click("Sample FM 101.5");
        waitUntil(device, () -> rows(menu).contains("Website") && rows(menu).contains("MediaHistoryWidget"));
        assertEquals(Arrays.asList("[Sample FM 101.5]", "NowPlayingWidget", "NewsWidget", "PodcastsWidget",
                "MediaHistoryWidget", "FavoritesWidget", "AlarmWidget", "ContactListWidget", "LinkListWidget",
                "Website", "Schedule", "Contest rules", "StationBrowserWidget", "WeatherWidget", "AboutWidget",
                "DebugWidget"), rows(menu));

        // The toggles show for a station (their services have their own tests: FavoritesTest, AlarmSleepTest); with
        // the alarm on, the alarm settings button shows and opens the alarm screen
        clickMenuButton(device);
        assertEquals(View.VISIBLE, device.activity(MainActivity.class).findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar).getVisibility());
        assertTrue(device.click("stdApp_mainMenu_imageToggleButton_alarm"));
        assertTrue(device.click("stdApp_mainMenu_imageButton_alarm_settings"));
        assertEquals(AlarmWidget.class.getName(), shown(device));
        waitUntil(device, () -> !menuOpen(device));
    }

    /** Whether one of the texts (separated by '|') is in sight. */
    private static boolean shows(Device device, String texts) {
        for (String text : texts.split("\\|"))
            if (device.find(text) != null)
                return true;
        return false;
    }

    @Test
    public void everyScreenTheConfigNamesOpensFromTheMenuWithItsTexts() throws Exception {
        listenBriefly("SAMPLEFM");
        Device device = start(launcher("SAMPLEFM"));
        MainMenuWidget menu = fragment(device, MainMenuWidget.class);
        waitUntil(device, () -> rows(menu).contains("LinkListWidget") && rows(menu).contains("MediaHistoryWidget"));
        String[][] screens = {{"NowPlayingWidget", "Sample FM 101.5|Morning Placeholder"}, {"NewsWidget", "New bike lanes open downtown"},
                {"PodcastsWidget", "The Morning Show: best of the week"}, {"MediaHistoryWidget", "Recently played"},
                {"FavoritesWidget", "Favorite songs"}, {"AlarmWidget", "Alarm time"}, {"ContactListWidget", "Studio line"},
                {"LinkListWidget", "Contest rules"}, {"StationBrowserWidget", "Sorted by Name"}, {"WeatherWidget", "°C"},
                {"AboutWidget", "Version 1.0"}, {"DebugWidget", "Disabled button"}};
        for (String[] screen : screens) {
            openFromMenu(device, "com.brivalor.stdapp." + screen[0]);
            assertEquals("com.brivalor.stdapp." + screen[0], shown(device));
            for (int i = 0; i < 100 && (menuOpen(device) || !shows(device, screen[1])); i++)
                device.waitSeconds(0.1);
            assertTrue(screen[0] + " " + device.visibleTexts(), !menuOpen(device) && shows(device, screen[1]));
        }
    }
}
