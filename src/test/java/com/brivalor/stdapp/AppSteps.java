/*
 * Shared user steps for the app tests, all built around waitUntil, which polls the Robolectric
 * device for up to 20 seconds and fails with the visible texts. start and launcher bring up
 * MainActivity with a selected station. fragment walks the fragment tree so station, stationId and
 * shown can read the main widget. The menu steps work the drawer, sync and playerState ask
 * services through a ResultReceiverWrapper, and serveConfig writes a config file before restarting
 * the server on its folder.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.data.ListSectionBundle;
import com.brivalor.device.Device;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.widget.BundleListWidget;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The steps a user takes through the app, shared by the tests (not a test itself). */
public final class AppSteps {
    /**
     * A private constructor keeps the class to its static helpers.
     */
    private AppSteps() {
    }

    /**
     * Launches MainActivity, accepts the privacy policy if asked, and returns once a station is selected. The steps
     * look at MainActivity, which a preroll ad (VideoPrerollActivity) may cover for a while after a station starts.
     */
    public static Device start(Intent intent) {
        Device device = Device.launch(MainActivity.class, intent);
        waitUntil(device, () -> device.find("Accept") != null || station(device) != null);
        // Reaching here with no station means the first wait ended on the privacy prompt, so it is
        // accepted before the second wait. A start that ends on any other screen fails in the
        // second wait.
        if (station(device) == null)
            device.click("Accept");
        waitUntil(device, () -> station(device) != null);
        return device;
    }

    public static Intent launcher(String stationId) {
        // A null stationId leaves the intent without the "stationid" extra, which acts as a plain
        // launcher start.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (stationId != null)
            intent.putExtra("stationid", stationId);
        return intent;
    }

    /** Polls for up to 20 s (the condition is not tried again once met: it may be a click). */
    public static void waitUntil(Device device, BooleanSupplier condition) {
        // The condition is tried once before any wait, so one that already holds costs no time.
        // The loop then allows 200 waits of 0.1 s, that is 20 s.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            device.waitSeconds(0.1);
            met = condition.getAsBoolean();
        }
        if (!met)
            fail("visible: " + device.visibleTexts());
    }

    /** Clicks the view (its id name or visible text) once it shows, and lets the app answer for half a second. */
    public static void click(Device device, String idOrText) {
        // device.click returns true only once it has clicked, so the poll retries until the view
        // appears and, because waitUntil stops at the first success, clicks just once.
        waitUntil(device, () -> device.click(idOrText));
        device.waitSeconds(0.5);
    }

    /** The app's fragment of the type in MainActivity, which an ad (VideoPrerollActivity) may cover for a while. */
    static <T> T fragment(Device device, Class<T> type) {
        // Matches are gathered depth-first in fragment-manager order and the first is returned.
        // The result is null when no MainActivity is found or no visible match is added.
        List<T> found = new ArrayList<>();
        FragmentActivity main = device.activity(MainActivity.class);
        if (main != null)
            for (Fragment fragment : main.getSupportFragmentManager().getFragments())
                collect(fragment, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(Fragment fragment, Class<T> type, List<T> found) {
        // A match must be added and not hidden. Children are walked only under added fragments,
        // hidden ones included, so a visible child of a hidden parent can still be found.
        if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden())
            found.add(type.cast(fragment));
        if (fragment.isAdded())
            for (Fragment child : fragment.getChildFragmentManager().getFragments())
                collect(child, type, found);
    }

    static Bundle station(Device device) {
        MainWidget main = fragment(device, MainWidget.class);
        // Returns null while there is no main widget or no station yet, which is what the start
        // waits poll for.
        return main == null ? null : main.getStation();
    }

    static String stationId(Device device) {
        // Callers need a selected station, because station must not be null here.
        return station(device).getString("Id");
    }

    /** The class of the screen the widget container shows. */
    static String shown(Device device) {
        // Requires the main widget to be present. A null result means no widget arguments are
        // selected.
        Bundle args = fragment(device, MainWidget.class).getWidgetManager().getSelectedWidgetArgs();
        return args == null ? null : args.getString("Class");
    }

    static boolean menuOpen(Device device) {
        MainActivity main = device.activity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.stdApp_main_drawerLayout);
        return drawer.isDrawerOpen(main.findViewById(R.id.stdApp_main_drawer_menu));
    }

    static void clickMenuButton(Device device) {
        // The state is recorded before the click, so the same wait serves to open or close the
        // drawer: it waits until the state flips.
        boolean open = menuOpen(device);
        // A preroll ad's window may cover the button for a while: the finger waits for it
        waitUntil(device, () -> device.click("widgetLib_playerControls_button_menu"));
        waitUntil(device, () -> menuOpen(device) != open);
    }

    /** Opens the menu and clicks the row of the screen (or link) whose Class (or Label) is given. */
    static void openFromMenu(Device device, String classOrLabel) {
        if (!menuOpen(device))
            clickMenuButton(device);
        AbsListView list = fragment(device, MainMenuWidget.class).getAbsListView();
        int position = -1;
        // Every row is scanned and the last match wins. If none matches, position stays -1 and the
        // assertion fails with the looked-for name as its message.
        for (int i = 0; i < list.getCount(); i++) {
            Bundle row = (Bundle) list.getItemAtPosition(i);
            if (classOrLabel.equals(row.getString("Class")) || classOrLabel.equals(row.getString("Label")))
                position = i;
        }
        assertTrue(classOrLabel, position >= 0);
        // setSelection brings the row on screen and idle lays it out. The child index is then the
        // position minus the first visible position, because the list only holds views for its
        // visible rows.
        list.setSelection(position);
        device.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.waitSeconds(0.3);
    }

    /** A list's rows as shown: "[Section]" for a section header, else the row's Name (or Class, or Label). */
    static List<String> rows(BundleListWidget list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getBundleArrayAdapter().getCount(); i++) {
            Bundle row = (Bundle) list.getBundleArrayAdapter().getItem(i);
            // The label falls back from Name to Class to Label. A Class of the app's package loses
            // that prefix, so a class ending in StationBrowserWidget reads "StationBrowserWidget".
            String text = row.getString("Name") != null ? row.getString("Name")
                    : row.getString("Class") != null ? row.getString("Class").replace("com.brivalor.stdapp.", "")
                    : row.getString("Label");
            // A section header is a bundle tagged as a ListSectionBundle or a menu row of view
            // type 1, and shows as its Text1 in brackets.
            rows.add(ListSectionBundle.TAG.equals(row.getString("BundleType")) || row.getInt("MainMenuViewType") == 1
                    ? "[" + row.getString("Text1") + "]" : text);
        }
        return rows;
    }

    /** What a service's sync answers (StationPlayerService, AlarmService, SleepService). */
    public static Bundle sync(Device device, BiConsumer<Context, ResultReceiverWrapper> sync) {
        // The one-element array lets the listener lambda store the answer. A main-looper Handler
        // delivers it on the thread the device's waits run.
        Bundle[] result = new Bundle[1];
        ResultReceiverWrapper receiver = new ResultReceiverWrapper(new Handler(Looper.getMainLooper()));
        receiver.setListener((wrapper, code, data) -> result[0] = data);
        sync.accept(RuntimeEnvironment.getApplication(), receiver);
        // The result code is ignored; only a non-null data Bundle counts as the answer.
        waitUntil(device, () -> result[0] != null);
        return result[0];
    }

    /** What StationPlayerService's sync answers of the player. */
    public static MediaPlayerState playerState(Device device) {
        return (MediaPlayerState) sync(device, StationPlayerService::sync)
                .getSerializable("com.brivalor.media.extra.mediaplayerstate");
    }

    /** Listens to the first second of a station's stream, so that the station has a song history. */
    public static void listenBriefly(String callsign) throws IOException {
        Device.startServer();
        // The host comes from the "standin.address" system property, else the loopback address;
        // port 80 and the callsign form the stream path.
        String address = System.getProperty("standin.address", "127.0.0.1");
        try (InputStream in = new URL("http://" + address + ":80/" + callsign).openStream()) {
            byte[] buffer = new byte[4096];
            // Reads until at least 2500 bytes have come or the stream ends. One read can bring up
            // to 4096 bytes, so the total may pass 2500.
            for (int total = 0, read; total < 2500 && (read = in.read(buffer)) > 0; )
                total += read;
        }
    }

    /** Serves the test's own config from a data folder of its own (Device.startServer() goes back to the sample data). */
    static void serveConfig(File dataDir, String json) throws IOException {
        // The file's path under the data folder mirrors the config's host and path. The folders
        // are made even when no JSON is written.
        File config = new File(dataDir, "mobileapps.example/android/config/StdApp/config.json");
        config.getParentFile().mkdirs();
        // With a null json nothing is written, so the server gets the folder without a config
        // file.
        if (json != null)
            Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Device.startServer(dataDir);
    }
}
