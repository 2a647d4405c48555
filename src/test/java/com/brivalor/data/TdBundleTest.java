/*
 * Robolectric tests of the TdBundle helpers through small bundles built in each test. A station
 * helper normalizes a bundle the way StationBundle expects. The comparator test sorts six stations
 * with two of them on top, sorting by genre. The equality test covers null, a changed field,
 * another Id, another bundle type, and bundles without an Id, then checks that syncIdHash drops
 * the IdHash once the Id is gone. The RSS test checks the Id fallback and the hash.
 */
package com.brivalor.data;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/** The rules of TdBundle that the station and media lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class TdBundleTest {

    private static Bundle station(String id, String genre, String name) {
        // Only Id, Genre and Name are set; normalize fills in whatever StationBundle needs,
        // including the IdHash checked later.
        Bundle station = new Bundle();
        station.putString("Id", id);
        station.putString("Genre", genre);
        station.putString("Name", name);
        StationBundle.normalize(station);
        return station;
    }

    @Test
    public void comparatorPutsOnTopIdsFirstThenSorts() {
        Bundle sort = new Bundle();
        sort.putString("Id", "Genre");
        SortBundle.normalize(sort);
        StationBundle.Comparator comparator = new StationBundle.Comparator();
        comparator.setSortBundle(sort);
        // B and D are on top, so they come before every other station whatever their genre.
        comparator.setOnTopItemIds(new HashSet<>(Arrays.asList("B", "D")));

        List<Bundle> stations = new ArrayList<>(Arrays.asList(station("A", "Rock", "Zeta"), station("B", "Talk", "Beta"),
                station("C", null, "Alpha"), station("D", "Pop", "Gamma"), station("E", "Pop", "Delta"),
                station("F", "Pop", "Alpha")));
        Collections.sort(stations, comparator);

        // Favorites by genre, then the others by genre (a tie by name, no genre last)
        List<String> ids = new ArrayList<>();
        for (Bundle station : stations)
            ids.add(station.getString("Id"));
        // Traced: on top, D (Pop) comes before B (Talk). The rest follow by genre: F then E, both
        // Pop and ordered by name (Alpha before Delta), then A (Rock), and C last since it has no
        // genre.
        assertEquals(Arrays.asList("D", "B", "F", "E", "A", "C"), ids);
    }

    @Test
    public void equalsMatchesTheSameItemByIdAndType() {
        Bundle station = station("A", "Rock", "Zeta");
        Bundle changed = new Bundle(station);
        // A copy that differs only in a field other than Id still counts as the same item.
        changed.putBoolean("HasNpe", true);
        Bundle media = new Bundle();
        media.putString("Id", "A");
        MediaBundle.normalize(media);

        assertTrue(TdBundle.equals(null, null));
        assertFalse(TdBundle.equals(station, null));
        assertTrue(TdBundle.equals(station, changed));
        assertFalse(TdBundle.equals(station, station("B", "Rock", "Zeta")));
        // Same Id "A", but a media bundle is not equal to a station bundle.
        assertFalse(TdBundle.equals(station, media));
        // Two bundles without an Id are never equal, not even to each other.
        assertFalse(TdBundle.equals(new Bundle(), new Bundle()));

        // The hash follows the Id and is dropped with it
        assertTrue(station.getLong("IdHash") != 0);
        changed.remove("Id");
        // Called after the Id is removed, so the stale hash is taken away with it.
        TdBundle.syncIdHash(changed);
        assertFalse(changed.containsKey("IdHash"));
    }

    @Test
    public void rssItemGetsItsIdAndHashWithOrWithoutPictures() {
        // No picture: the Id falls back to the item's link
        Bundle item = new Bundle();
        item.putParcelable("Uri", Uri.parse("http://samplefm.example/news/1.html"));
        RssItemBundle.normalise(item);
        // With no picture the item's Uri string becomes its Id.
        assertEquals("http://samplefm.example/news/1.html", item.getString("Id"));
        assertTrue(item.getLong("IdHash") != 0);

        // Both pictures: its own Id gets its hash
        item = new Bundle();
        item.putString("Id", "news-2");
        item.putBundle("ImageBundle", new Bundle());
        item.putBundle("ThumbnailImageBundle", new Bundle());
        RssItemBundle.normalise(item);
        // The Id set by hand is kept, and a hash is derived from it.
        assertTrue(item.getLong("IdHash") != 0);
    }
}
