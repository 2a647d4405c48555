/*
 * Tests favourite songs and stations, both through MainActivity and by calling
 * FavoriteMediaDatabase and FavoriteStationDatabase directly. The UI tests tap the favourite
 * toggles, restart the app to prove the choice came from the database, and compare what is shown
 * with what the databases hold. The direct test checks the add, find and remove rules and the
 * local broadcasts the databases send. mDevice holds the running app and is replaced by each
 * restart; the @After method ends it.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivalor.data.MediaBundle;
import com.brivalor.device.Device;
import com.brivalor.widget.FavoriteMediaDatabase;
import com.brivalor.widget.FavoriteStationDatabase;
import com.brivalor.widget.view.TdCompoundImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.*;

/** Favourite songs and stations, from MainActivity, kept in their SQLite databases across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @After
    public void endApp() {
        Device.end();
    }

    /**
     * The application context is used for every database and for the broadcast manager.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Device mDevice;

    /** Closes the app as the user does (its services stop with it), then launches it again on SAMPLEFM. */
    private void restart() {
        // Finishing the top activity and idling lets the app shut down before a fresh start; start
        // accepts no prompt here, since the policy was already accepted.
        mDevice.activity().finish();
        mDevice.idle();
        mDevice = start(launcher("SAMPLEFM"));
    }

    /**
     * Reads the database itself, not the screen, and formats each row as "Title / main artist".
     */
    private List<String> favoriteSongs() {
        List<String> titles = new ArrayList<>();
        for (Bundle media : new FavoriteMediaDatabase(mContext).getAllFavorites())
            titles.add(media.getString("Title") + " / " + MediaBundle.getMainArtistName(media));
        return titles;
    }

    @Test
    public void favouriteSongIsListedAfterARestartAndRemovedAfterConfirmation() {
        mDevice = start(launcher("SAMPLEFM"));
        // The toggle only appears on the song row, so the test waits for the song title first.
        waitUntil(mDevice, () -> mDevice.visibleTexts().contains("Morning Placeholder"));
        click(mDevice, "widgetLib_mediaViewHolder_compoundButton_favorite");
        assertEquals(List.of("Morning Placeholder / The Test Patterns"), favoriteSongs());

        // After a restart the station has song history, so the menu offers the favourites, read from the database
        restart();
        // HasSongHistory must be true before the menu offers Favorite songs.
        waitUntil(mDevice, () -> station(mDevice).getBoolean("HasSongHistory"));
        click(mDevice, "Menu");
        click(mDevice, "Favorite songs");
        waitUntil(mDevice, () -> mDevice.visibleTexts().containsAll(List.of("Favorite songs", "Morning Placeholder", "The Test Patterns")));

        // Un-favouriting a row takes it out and asks, also once the activity is made again from its saved
        // state; Cancel puts it back
        click(mDevice, "widgetLib_mediaViewHolder_compoundButton_favorite");
        waitUntil(mDevice, () -> mDevice.find("Remove \"Morning Placeholder\" by The Test Patterns from your favorites?") != null);
        // The row leaves the list as soon as it is un-favourited, before any answer, leaving the
        // list empty.
        assertTrue(mDevice.visibleTexts().contains("Nothing to show."));
        // Recreating the activity tests that the pending question is kept in the saved state and
        // asked again.
        mDevice.activity().recreate();
        mDevice.idle();
        waitUntil(mDevice, () -> mDevice.find("Remove \"Morning Placeholder\" by The Test Patterns from your favorites?") != null);
        click(mDevice, "Cancel");
        waitUntil(mDevice, () -> mDevice.visibleTexts().contains("Morning Placeholder"));
        // Cancel leaves the database unchanged, so the removal only happens on OK.
        assertEquals(1, favoriteSongs().size());

        // OK confirms the removal
        click(mDevice, "widgetLib_mediaViewHolder_compoundButton_favorite");
        click(mDevice, "OK");
        // The dialog is gone after OK, and both the list and the database are empty.
        assertNull(mDevice.find("OK"));
        assertTrue(mDevice.visibleTexts().contains("Nothing to show."));
        assertTrue(favoriteSongs().isEmpty());
    }

    /** The favourite toggle of the station browser row that shows the station name. */
    private TdCompoundImageButton rowToggle(String stationName) {
        View view = mDevice.find(stationName);
        // Climbs from the name's text view until an ancestor holds the toggle, which is the row
        // that owns that name.
        while (view.findViewById(R.id.widgetLib_stationViewHolder_compoundButton_favorite) == null)
            view = (View) view.getParent();
        return (TdCompoundImageButton) view.findViewById(R.id.widgetLib_stationViewHolder_compoundButton_favorite);
    }

    private List<String> stationList() {
        List<String> texts = mDevice.visibleTexts();
        // retainAll keeps screen order and drops every other text, leaving the "Favorites", "S"
        // and "U" headers and the three station names.
        texts.retainAll(List.of("Favorites", "S", "U", "Sample FM 101.5", "Sample AM 690", "Unknown FM 88.1"));
        return texts;
    }

    @Test
    public void favouriteStationsFromTheMenuAndTheBrowserRowAreListedOnTop() {
        mDevice = start(launcher("SAMPLEFM"));
        click(mDevice, "Menu");
        // The toggle in the menu favourites the current station, SAMPLEFM.
        click(mDevice, "widgetLib_stationViewHolder_compoundButton_favorite");
        assertEquals(Set.of("SAMPLEFM"), new FavoriteStationDatabase(mContext).getAllFavoriteIds());

        click(mDevice, "Stations");
        // The favourite is listed under Favorites and also under its letter header.
        waitUntil(mDevice, () -> stationList().equals(List.of("Favorites", "Sample FM 101.5", "S", "Sample AM 690", "U", "Unknown FM 88.1")));
        rowToggle("Sample AM 690").performClick();
        // With both S stations favourited, the "S" header goes away and both are listed by name
        // under Favorites.
        waitUntil(mDevice, () -> stationList().equals(List.of("Favorites", "Sample AM 690", "Sample FM 101.5", "U", "Unknown FM 88.1")));

        // Both outlive a restart: on top in the browser, checked in the menu
        restart();
        click(mDevice, "Menu");
        waitUntil(mDevice, () -> mDevice.find("widgetLib_stationViewHolder_compoundButton_favorite") != null);
        // The menu's toggle reads its checked state from the database after the restart.
        assertTrue(((TdCompoundImageButton) mDevice.find("widgetLib_stationViewHolder_compoundButton_favorite")).isChecked());
        click(mDevice, "Stations");
        waitUntil(mDevice, () -> stationList().equals(List.of("Favorites", "Sample AM 690", "Sample FM 101.5", "U", "Unknown FM 88.1")));

        // The row toggle removes one
        rowToggle("Sample FM 101.5").performClick();
        // Un-favouriting SAMPLEFM puts the "S" header back with it, while SAMPLEAM stays on top.
        waitUntil(mDevice, () -> stationList().equals(List.of("Favorites", "Sample AM 690", "S", "Sample FM 101.5", "U", "Unknown FM 88.1")));
        assertEquals(Set.of("SAMPLEAM"), new FavoriteStationDatabase(mContext).getAllFavoriteIds());
    }

    @Test
    public void databasesAddOnceRemoveByIdAndTellTheirObservers() {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast becomes "<last action segment> <favorited> <Id>". The favorited
                // extra defaults to false and the Bundle extra must carry an Id.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + intent.getBooleanExtra("com.brivalor.widget.extra.boolean.favorited", false) + " "
                        + intent.getBundleExtra("com.brivalor.widget.extra.Bundle").getString("Id"));
            }
        };
        // Only these three actions are listened to, so the expected list holds no station-removed
        // entry.
        IntentFilter filter = new IntentFilter("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_ADDED");
        filter.addAction("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_REMOVED");
        filter.addAction("com.brivalor.widget.FavoriteStationDatabase.action.STATION_ADDED");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);

        Bundle media = new Bundle();
        media.putString("Title", "Song A");
        MediaBundle.putMainArtistName(media, "Artist A");
        MediaBundle.putAlbumTitle(media, "Album A");
        media.putInt("DurationSec", 215);
        media.putFloat("RatingOnFive", 3.5f);
        media.putParcelable("NpeStaticUri", Uri.parse("http://npe.example/static/song/tr-301.json"));
        // The Id used below is read from media after normalize and the first add, and the stored
        // row must carry the same one.
        MediaBundle.normalize(media);
        FavoriteMediaDatabase songs = new FavoriteMediaDatabase(mContext);
        assertTrue(songs.addFavorite(media));
        // A second add of the same media returns false and broadcasts nothing, which the final
        // list confirms.
        assertFalse(songs.addFavorite(media));
        assertTrue(songs.isFavorite(media));
        assertFalse(songs.isFavorite(""));

        // A row reads back as the media it was made from
        Bundle stored = songs.getAllFavorites().get(0);
        assertEquals(media.getString("Id"), stored.getString("Id"));
        assertEquals("Song A / Artist A / Album A / 215 / 3.5", stored.getString("Title") + " / " + MediaBundle.getMainArtistName(stored)
                + " / " + stored.getBundle("AlbumBundle").getString("Title") + " / " + stored.getInt("DurationSec") + " / " + stored.getFloat("RatingOnFive"));
        assertEquals(media.getParcelable("NpeStaticUri"), stored.getParcelable("NpeStaticUri"));

        // Removal goes by Id; an item without one is never removed
        Bundle noId = new Bundle(media);
        noId.remove("Id");
        assertFalse(songs.removeFavorite(noId));
        assertTrue(songs.removeFavorite(media));
        // Removing an Id that is already gone returns false.
        assertFalse(songs.removeFavorite(media));
        assertFalse(songs.isFavorite(media));

        // Stations are kept apart from songs
        Bundle station = new Bundle();
        station.putString("Id", "SAMPLEFM");
        // The station goes into its own database; the song database stays empty after the song's
        // removal.
        assertTrue(new FavoriteStationDatabase(mContext).addFavorite(station));
        assertEquals(Set.of("SAMPLEFM"), new FavoriteStationDatabase(mContext).getAllFavoriteIds());
        assertTrue(new FavoriteMediaDatabase(mContext).getAllFavorites().isEmpty());

        // The local broadcasts arrive on the main looper, which is idled so that all of them are
        // heard before the check.
        shadowIdle();
        String id = media.getString("Id");
        // One entry for each real change, in order: the added song, its removal with favorited
        // false, and the added station.
        assertEquals(List.of("MEDIA_ADDED true " + id, "MEDIA_REMOVED false " + id, "STATION_ADDED true SAMPLEFM"), heard);
    }

    private static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
