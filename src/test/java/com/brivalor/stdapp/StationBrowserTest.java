/*
 * Checks the station browser that MainActivity shows: by default the list is split into sections
 * by each name's first character, and the Sort menu switches to distance, genre or location
 * sections. The menu only offers the orders the stations' data can support. The tests drive the
 * device with the AppSteps helpers, and some set the location system property or serve their own
 * config from a temporary folder. The @After method therefore ends the device, clears the property
 * and restarts the sample server, so the next test sees the sample data again.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.device.Device;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The station browser: sort orders, sections, picking a station (FavoritesTest has the favourites on top). */
@RunWith(RobolectricTestRunner.class)
public class StationBrowserTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void backToTheSampleData() {
        // The device ends before the property is cleared and the sample server restarts, so
        // nothing running reads the test's location or config afterwards.
        Device.end();
        System.clearProperty("location");
        Device.startServer();
    }

    /**
     * Asserts both clicks succeed and that the header names the new order, so an order that is not
     * offered fails here and not at the rows check.
     */
    private static void sortBy(Device device, String label) {
        assertTrue(device.click("Sort"));
        assertTrue(device.click(label));
        assertNotNull(device.find("Sorted by " + label));
    }

    @Test
    public void browserSortsInSectionsAndPicksAStation() {
        System.setProperty("location", "46.8139,-71.2080"); // the phone is in Quebec City
        Device device = start(launcher(null));
        StationListWidget list = fragment(device, StationListWidget.class);
        // rows lists section headers in brackets, each followed by its stations; the default order
        // groups by first letter.
        assertEquals(Arrays.asList("[S]", "Sample AM 690", "Sample FM 101.5", "[U]", "Unknown FM 88.1"), rows(list));

        sortBy(device, "Distance");
        // Sections run from the nearest city outward from the phone's location.
        assertEquals(Arrays.asList("[Quebec City]", "Sample AM 690", "[Montreal]", "Sample FM 101.5", "[Ottawa]",
                "Unknown FM 88.1"), rows(list));
        sortBy(device, "Genre");
        // Genre sections come alphabetically, each station under its own genre.
        assertEquals(Arrays.asList("[Pop]", "Sample FM 101.5", "[Rock]", "Unknown FM 88.1", "[Talk]", "Sample AM 690"), rows(list));
        sortBy(device, "Location");
        assertEquals(Arrays.asList("[Montreal]", "Sample FM 101.5", "[Ottawa]", "Unknown FM 88.1", "[Quebec City]",
                "Sample AM 690"), rows(list));

        // Picking a station selects it, opens its now playing screen and puts its screens in the menu
        device.click("Sample FM 101.5");
        // The station picked becomes the selected id, and its now playing widget is the screen
        // shown.
        assertEquals("SAMPLEFM", stationId(device));
        assertEquals(NowPlayingWidget.class.getName(), shown(device));
        assertTrue(rows(fragment(device, MainMenuWidget.class)).contains("NewsWidget"));

        // The sort order is kept for the next time
        openFromMenu(device, StationBrowserWidget.class.getName());
        // Reopening the browser shows the last order picked, not the default.
        assertNotNull(device.find("Sorted by Location"));
    }

    @Test
    public void sortOrdersAndSectionsFollowWhatTheStationsHold() throws Exception {
        // An "off" location leaves no position to measure from, so the distance order cannot be
        // offered.
        System.setProperty("location", "off");
        // The default Genre fills in Rock for every station, leaving one genre, and station B has
        // no City.
        serveConfig(mFolder.newFolder(), "{\"Widgets\": [{\"Class\": \"com.brivalor.stdapp.StationBrowserWidget\"}], "
                + "\"StationsDefaultValues\": {\"Genre\": \"Rock\"}, \"Stations\": ["
                + "{\"Id\": \"A\", \"Name\": \"99 Rock\", \"City\": \"Laval\", \"Coordinates\": [45.6, -73.7]},"
                + "{\"Id\": \"B\", \"Name\": \"jazz Club\", \"Coordinates\": [45.6, -73.7]},"
                + "{\"Id\": \"C\", \"Name\": \"Zed\", \"City\": \"Gatineau\", \"Coordinates\": [45.5, -75.7]}]}");
        Device device = start(launcher(null));
        StationListWidget list = fragment(device, StationListWidget.class);
        // A name that starts with a digit goes under "#"; each section has its own id
        assertEquals(Arrays.asList("[#]", "99 Rock", "[j]", "jazz Club", "[Z]", "Zed"), rows(list));
        Set<String> sectionIds = new HashSet<>();
        for (int i = 0; i < list.getBundleArrayAdapter().getCount(); i++)
            sectionIds.add(((Bundle) list.getBundleArrayAdapter().getItem(i)).getString("Id"));
        // Three headers and three stations give six distinct ids, so no header shares an id with
        // another header or with a station.
        assertEquals(6, sectionIds.size());

        // One genre only, and no location: neither the genre nor the distance order is offered
        assertTrue(device.click("Sort"));
        assertNotNull(device.find("Location"));
        assertNull(device.find("Genre"));
        assertNull(device.find("Distance"));
        assertTrue(device.click("Location"));
        // A station without a city goes under "Other", which comes after the named cities.
        assertEquals(Arrays.asList("[Gatineau]", "Zed", "[Laval]", "99 Rock", "[Other]", "jazz Club"), rows(list));
    }

    @Test
    public void distanceOrderPutsStationsWithoutCoordinatesLastByName() throws Exception {
        // Empty defaults; Alpha and Beta have cities but no coordinates.
        serveConfig(mFolder.newFolder(), "{\"Widgets\": [{\"Class\": \"com.brivalor.stdapp.StationBrowserWidget\"}], "
                + "\"StationsDefaultValues\": {}, \"Stations\": ["
                + "{\"Id\": \"A\", \"Name\": \"Gamma\", \"City\": \"Laval\", \"Coordinates\": [45.6, -73.7]},"
                + "{\"Id\": \"B\", \"Name\": \"Delta\", \"City\": \"Gatineau\", \"Coordinates\": [45.5, -75.7]},"
                + "{\"Id\": \"C\", \"Name\": \"Alpha\", \"City\": \"Zville\"},"
                + "{\"Id\": \"D\", \"Name\": \"Beta\", \"City\": \"Aville\"}]}");
        Device device = start(launcher(null));
        StationListWidget list = fragment(device, StationListWidget.class);
        sortBy(device, "Location");
        // The nearest first; the two without coordinates after them, by name
        sortBy(device, "Distance");
        // Alpha comes before Beta even though their cities sort the other way, which shows the
        // tail without coordinates is ordered by name, not by city.
        assertEquals(Arrays.asList("[Laval]", "Gamma", "[Gatineau]", "Delta", "[Zville]", "Alpha", "[Aville]", "Beta"),
                rows(list));
    }
}
