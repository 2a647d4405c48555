/*
 * Drives the side menu of MainActivity under Robolectric. Each test starts the app through the
 * AppSteps helpers, reads the menu's rows or the widget manager's list, and checks what shows. The
 * first test follows one device from the default station to a station with history and links, so
 * its steps only hold in that order. The second test edits the screen list that the manager hands
 * out. The third builds the checkable views directly, with no app running.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.device.Device;
import com.brivalor.widget.WidgetManager;
import com.brivalor.widget.view.TdCheckable;
import com.brivalor.widget.view.TdCheckedTextView;
import com.brivalor.widget.view.TdCompoundImageButton;
import com.brivalor.widget.view.TdRadioButton;
import com.brivalor.widget.view.TdToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu: the rows a station puts in it, its button and its toggles. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @After
    public void endApp() {
        // Runs after every test, including a failing one, so no device or activity is carried into
        // the next test.
        Device.end();
    }


    @Test
    public void menuListsTheScreensToShowTheLinksAndTheToggles() throws Exception {
        // Called before the app starts, for the station that is clicked further down; its expected
        // rows include the song history row, which needs its stream to have been heard.
        listenBriefly("SAMPLEFM");
        // A null station id launches on the default station, whose rows are checked next.
        Device device = start(launcher(null));
        // The same fragment is kept for the whole test, so every later rows(menu) reads this menu
        // after each change.
        MainMenuWidget menu = fragment(device, MainMenuWidget.class);
        // The default station has no Id nor Callsign: no Now playing, no alarm, no toggles
        assertEquals(Arrays.asList("[Sample Radio]", "ContactListWidget", "StationBrowserWidget", "WeatherWidget",
                "AboutWidget", "DebugWidget"), rows(menu));
        // The action bar holding the toggles stays hidden while the default station is selected;
        // for a station it shows once the menu is opened again below.
        assertEquals(View.GONE, device.activity(MainActivity.class).findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar).getVisibility());

        // The menu button opens and closes the drawer
        clickMenuButton(device);
        // Both states are checked in turn, so a button that only opened the drawer would fail the
        // second assert.
        assertTrue(menuOpen(device));
        clickMenuButton(device);
        assertFalse(menuOpen(device));

        // A station with a song history (its stream was heard) and web admin links
        device.click("Sample FM 101.5");
        // The link rows and the history row arrive later than the click, so the test waits for
        // both before comparing the full list, which would otherwise fail now and then.
        waitUntil(device, () -> rows(menu).contains("Website") && rows(menu).contains("MediaHistoryWidget"));
        // The order is the station header, then the station's screens, then its link rows between
        // LinkListWidget and StationBrowserWidget, then the screens the default station also had.
        assertEquals(Arrays.asList("[Sample FM 101.5]", "NowPlayingWidget", "NewsWidget", "PodcastsWidget",
                "MediaHistoryWidget", "FavoritesWidget", "AlarmWidget", "ContactListWidget", "LinkListWidget",
                "Website", "Schedule", "Contest rules", "StationBrowserWidget", "WeatherWidget", "AboutWidget",
                "DebugWidget"), rows(menu));

        // The toggles show for a station (their services have their own tests: FavoritesTest, AlarmSleepTest); with
        // the alarm on, the alarm settings button shows and opens the alarm screen
        clickMenuButton(device);
        // Unlike the default station above, this station's menu shows the action bar.
        assertEquals(View.VISIBLE, device.activity(MainActivity.class).findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar).getVisibility());
        // The assert fails if the toggle is not there to click.
        assertTrue(device.click("stdApp_mainMenu_imageToggleButton_alarm"));
        assertTrue(device.click("stdApp_mainMenu_imageButton_alarm_settings"));
        assertEquals(AlarmWidget.class.getName(), shown(device));
        // Opening the alarm screen also closes the drawer, which can lag behind the screen change,
        // so this waits rather than asserts.
        waitUntil(device, () -> !menuOpen(device));
    }

    @Test
    public void screenListGivenBackOrChangedShowsTheSelectedScreen() {
        // Launches straight on SAMPLEFM, so the manager's list is that station's full screen list.
        Device device = start(launcher("SAMPLEFM"));
        WidgetManager widgets = fragment(device, MainWidget.class).getWidgetManager();
        // The manager's own list, edited and given back, is kept
        ArrayList<Bundle> list = widgets.getWidgetArgsList();
        // The About bundle is taken before the removal, so it can still be reused below even if
        // About were the last entry.
        Bundle about = list.get(widgets.getFirstWidgetIdxWithClassName(AboutWidget.class.getName()));
        list.remove(list.size() - 1);
        int count = list.size();
        widgets.setWidgetArgsList(list);
        // The count must follow the list that was given back, one lower than before the removal.
        assertEquals(count, widgets.getWidgetCount());

        // Another screen at the selected index shows; so does another entry of the shown screen
        widgets.selectWidgetByIdx(0);
        // new Bundle(about) gives a second entry with a copy of the same arguments, so both
        // indexes show About.
        widgets.setWidgetArgsList(new ArrayList<>(Arrays.asList(about, new Bundle(about))));
        waitUntil(device, () -> device.find("Version 1.0") != null);
        // Switching to the other About entry must still show the version text.
        widgets.selectWidgetByIdx(1);
        waitUntil(device, () -> device.find("Version 1.0") != null);
    }

    @Test
    public void checkableViewsKeepTheStateTheirListenerSets() {
        // The application context is enough, since the views are built outside any activity.
        Context context = RuntimeEnvironment.getApplication();
        for (TdCheckable view : new TdCheckable[] {new TdCompoundImageButton(context), new TdToggleButton(context),
                new TdRadioButton(context), new TdCheckedTextView(context)}) {
            // The listener turns the change down.
            view.setOnCheckedChangeListener((v, isChecked, fromUi) -> ((TdCheckable) v).setChecked(!isChecked));
            // setChecked(true) calls the listener, which sets the view back to false from inside
            // the callback; the check passes only if the view keeps that later state over its own
            // true.
            view.setChecked(true);
            // The simple class name is the message, so a failure names the view kind that kept
            // true.
            assertFalse(view.getClass().getSimpleName(), view.isChecked());
        }
    }
}
