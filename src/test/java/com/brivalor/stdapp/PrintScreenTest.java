/*
 * Launches MainActivity with the screenshot action and a folder name. The test then runs the clock
 * forward in half-second steps and collects each PNG's name the first time it appears in that
 * folder. The order of first appearance must match the expected tour, and every file must decode
 * to a bitmap as wide as the window. The tour must end on Now playing with the menu closed.
 */
package com.brivalor.stdapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.brivalor.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.brivalor.stdapp.AppSteps.menuOpen;
import static com.brivalor.stdapp.AppSteps.shown;
import static com.brivalor.stdapp.AppSteps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The screenshot tour (PrintScreen), started by the TAKE_SCREENSHOTS launch. */
@RunWith(RobolectricTestRunner.class)
public class PrintScreenTest {
    @After
    public void endApp() {
        Device.end();
    }


    @Test
    public void tourSavesTheFirstScreenThenTheMenuThenEachOtherShownScreenAndEndsOnNowPlaying() {
        // The extras give the folder, under external storage, and the station the tour runs on.
        Intent intent = new Intent("com.brivalor.activity.action.TAKE_SCREENSHOTS")
                .putExtra("TdScreenShotsDir", "tour").putExtra("stationid", "SAMPLEFM");
        Device device = start(intent);
        File dir = new File(Environment.getExternalStorageDirectory(), "tour");

        // The screens of the sample config that are shown (no song history, no favourites yet), in the menu's
        // order; the menu comes second. The tour starts 12 s after the station is selected, then shows each
        // screen 1.5 s (12 s for the lists) before saving it: the clock runs 10 times faster here.
        List<String> expected = Arrays.asList("Stations", "AppMenu", "Weather", "About", "Buttonstyles", "Nowplaying",
                "News", "Podcasts", "Alarm&Sleep", "Contactus", "Links");
        List<String> saved = new ArrayList<>();
        // At most 200 steps of 500 ms, that is 100 s of clock, stopping early once every expected
        // name is seen.
        for (int i = 0; i < 200 && saved.size() < expected.size(); i++) {
            device.advanceClock(Duration.ofMillis(500));
            // A short real wait lets background work write its files before the folder is listed.
            device.waitSeconds(0.05);
            String[] files = dir.list();
            // list() returns null while the folder does not exist yet, so an empty array is used
            // instead.
            for (String file : (files == null) ? new String[0] : files)
                if (!saved.contains(file.replace(".png", "")))
                    saved.add(file.replace(".png", ""));
        }
        assertEquals(expected, saved);

        int width = device.activity().getWindow().getDecorView().getWidth();
        for (String name : saved) {
            Bitmap png = BitmapFactory.decodeFile(new File(dir, name + ".png").getPath());
            assertNotNull(name, png);
            // Each saved image must be as wide as the window's decor view, with the name as the
            // failure message.
            assertEquals(name, width, png.getWidth());
        }
        // Leaves time for the tour to finish its last step before the end state is checked.
        device.waitSeconds(0.5);
        assertEquals(NowPlayingWidget.class.getName(), shown(device));
        assertFalse(menuOpen(device));
    }
}
