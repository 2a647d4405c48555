/*
 * Plays the sample station through MainActivity and checks several things: the now playing pager,
 * the album dialogs, the song history list, and the enhancers that fill media bundles from
 * documents the server serves. Each test keeps its device in mDevice, so the private helpers can
 * read the screen, turn pages and wait on parsers. tearDown ends the device and sets the server's
 * stream speed back to 1, because some tests slow the stream or speed it up. Expected values are
 * read with doc from the same files the server serves, so the checks follow the sample data.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brivalor.device.Device;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.parser.Parser;
import com.brivalor.parser.npe.AlbumEnhancer;
import com.brivalor.parser.npe.ArtistEnhancer;
import com.brivalor.parser.npe.ImageEnhancer;
import com.brivalor.parser.npe.MediaEnhancer;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.widget.view.TdImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static com.brivalor.stdapp.AppSteps.*;
import static org.junit.Assert.*;

/** Now playing pages and song history, from MainActivity on the stand-in server's sample station and documents. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Set by startOn or directly by a test; every helper below reads it, so a test must set it
     * before calling any of them.
     */
    private Device mDevice;

    @After
    public void tearDown() {
        Device.end();
        // Skipped when no server was started, so the speed is only reset on a running server.
        if (Device.server() != null)
            Device.server().setStreamSpeed(1);
    }

    /** Launches the app on the station, accepts the privacy policy, and waits until the song plays. */
    private void startOn(String stationId, String song) {
        mDevice = start(launcher(stationId));
        // The song title among the visible texts shows that the stream's first cue point has been
        // handled.
        waitUntil(mDevice, () -> texts().contains(song));
    }

    private List<String> texts() {
        return mDevice.visibleTexts();
    }

    /** The next page, by the header's button while it shows (3 s after a change), else by a finger's swipe. */
    private void nextPage(String label) {
        // The pager is found by android.R.id.widget_frame inside the NowPlayingWidget's own view,
        // so another pager elsewhere does not match.
        ViewPager pager = (ViewPager) fragment(mDevice, NowPlayingWidget.class).getView().findViewById(android.R.id.widget_frame);
        // click returns false when the header's next button is not showing; the swipe then goes
        // right to left across the frame, from 90% to 10% of its width at half its height.
        if (!mDevice.click("stdApp_widgetPager_button_next"))
            mDevice.swipe("widget_frame", 0.9f, 0.5f, 0.1f, 0.5f);
        // Waits until the label shows and the pager has stopped scrolling, that is when scrollX
        // equals the current item times the page width (page 2 of a 1080 px pager sits at 2160).
        waitUntil(mDevice, () -> texts().contains(label) && pager.getScrollX() == pager.getCurrentItem() * pager.getWidth());
    }

    /** A document served by the stand-in server (its file in the sample data). */
    static JSONObject doc(String path) throws Exception {
        // Reads the file from the static path in the server's data directory, the same file the
        // app fetches.
        File file = new File(Device.server().getDataDir(), "npe.example/static/" + path);
        // Decoded as UTF-8 before parsing, so the titles compare equal to the decoded texts on
        // screen.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void pagesShowTheSongArtistGalleryAndDiscographyDocuments() throws Exception {
        // Started here so that the stream speed can be set before the app connects.
        Device.startServer();
        Device.server().setStreamSpeed(0.2); // the first song lasts the whole test
        startOn("SAMPLEFM", "Morning Placeholder");
        // The artist and album documents give the expected texts, instead of copies written into
        // the test.
        JSONObject artist = doc("artist/ar-201.json").getJSONObject("artist");
        JSONObject album = doc("album/al-101.json").getJSONObject("album");

        // Song page: the cue point, then the song and album documents (times, duration, rating 8/10)
        waitUntil(mDevice, () -> mDevice.find("widgetLib_albumViewHolder_ratingBar") != null
                && ((RatingBar) mDevice.find("widgetLib_albumViewHolder_ratingBar")).getRating() == 4f);
        // A rating of 4 on the five-star bar shows that the album document, rated 8 on ten, has
        // been merged; only then is this snapshot of texts taken.
        List<String> song = texts();
        // The snapshot must hold the artist name, the album title and the duration text.
        assertTrue(song.toString(), song.containsAll(List.of("The Test Patterns", album.getString("title"), "00:20")));
        // The start time must be minutes, a colon and two-digit seconds (for example 3:07), and
        // may be followed by more text.
        assertTrue(((TextView) mDevice.find("widgetLib_mediaViewHolder_textView_startTime")).getText().toString().matches("\\d+:\\d\\d.*"));

        // Biography: shown once the artist document is in
        waitUntil(mDevice, () -> fragment(mDevice, BiographyWidget.class) != null);
        // The biography page only exists once the artist document is in, so the fragment wait
        // above must come before the page turn.
        nextPage("Biography");
        // Only the first line is matched, and only by its start, because the enhancer doubles the
        // line breaks, so the full text on screen differs from the document.
        String firstLine = artist.getString("biography").split("\n")[0];
        waitUntil(mDevice, () -> texts().stream().anyMatch(text -> text.startsWith(firstLine)));

        // Gallery, then the image viewer on the picture document's file
        nextPage("Photos");
        click(mDevice, "widgetLib_artistViewHolder_imageView");
        // The viewer must show the first file of the picture document, not the thumbnail's
        // address.
        String file = doc("picture/pi-401.json").getJSONObject("picture").getJSONArray("files").getJSONObject(0).getString("url");
        waitUntil(mDevice, () -> mDevice.find("widgetLib_imageViewer_image") != null);
        assertEquals(file, String.valueOf(((TdImageView) mDevice.find("widgetLib_imageViewer_image")).getRemoteImageUri()));
        // Closes the viewer so the pager can be used again for the next page.
        mDevice.back();

        // Discography: the artist's albums, then an album with the tracks of its document
        nextPage("Discography");
        assertTrue(texts().containsAll(List.of("Color Bars", "Null Island")));
        click(mDevice, "Null Island");
        // The wait uses the last track, so the whole list has loaded; the first track is checked
        // after it.
        JSONArray tracks = doc("album/al-103.json").getJSONObject("album").getJSONArray("tracks");
        waitUntil(mDevice, () -> texts().contains(tracks.optJSONObject(tracks.length() - 1).optString("title")));
        assertTrue(texts().contains(tracks.getJSONObject(0).getString("title")));
        // The document gives the rating on ten as a string, and the bar shows half of it (7 would
        // show as 3.5).
        assertEquals(Float.parseFloat(doc("album/al-103.json").getJSONObject("album").getString("rating")) / 2,
                ((RatingBar) mDevice.find("widgetLib_albumViewHolder_ratingBar")).getRating(), 0);
        // Closes the album dialog so that the pager ends as it was.
        mDevice.back();
    }

    @Test
    public void albumPageFallsBackToTheDynamicHostOnceThenKeepsItsOwnData() {
        startOn("SAMPLEFM", "Morning Placeholder");
        NowPlayingWidget nowPlaying = fragment(mDevice, NowPlayingWidget.class);

        // The static document is missing: the id finds the album on the dynamic host
        nowPlaying.showWidgetInDialog(albumPage("al-102", "Lost"));
        // The dynamic host's answer replaces the page content, so the title from the bundle must
        // be gone.
        waitUntil(mDevice, () -> texts().containsAll(List.of("Dummy Data", "Loopback Music", "Carrier Wave")));
        assertFalse(texts().contains("Lost"));
        mDevice.back();

        // Neither host has it: the page keeps the bundle it was given, with no tracks
        nowPlaying.showWidgetInDialog(albumPage("al-999", "Lost Album"));
        waitUntil(mDevice, () -> texts().contains("Lost Album"));
        // The second check, after 3 s, shows that the failed lookups never replace the title
        // later.
        mDevice.waitSeconds(3);
        assertTrue(texts().contains("Lost Album"));
        ArrayList<Bundle> tracks = fragment(mDevice, TrackListWidget.class).getItems();
        // Both a null list and an empty list count as no tracks.
        assertTrue(tracks == null || tracks.isEmpty());
        mDevice.back();
    }

    @Test
    public void anUpdateWithoutMediaShowsTheStationAndAPagerSubclassKeepsItsOwnPages() {
        Device.startServer();
        Device.server().setStreamSpeed(0.2); // the first song lasts the whole test
        startOn("SAMPLEFM", "Morning Placeholder");
        // Its update from the song and album documents is in (the album's rating shows)
        waitUntil(mDevice, () -> mDevice.find("widgetLib_albumViewHolder_ratingBar") != null
                && ((RatingBar) mDevice.find("widgetLib_albumViewHolder_ratingBar")).getRating() == 4f);

        // The service's extras without a media: nothing plays
        Intent update = new Intent("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_UPDATED");
        // Only a player state is put in, with no media bundle, which is the case under test.
        update.putExtra("com.brivalor.media.extra.mediaplayerstate", MediaPlayerState.PLAYING);
        // Sent on the local broadcast manager, the way the service would send it.
        LocalBroadcastManager.getInstance(mDevice.activity()).sendBroadcast(update);
        // Runs the pending main-thread work, so the receiver has handled the update before the
        // check.
        mDevice.idle();
        // With no media, the station's name shows in place of a song.
        assertTrue(texts().contains("Sample FM 101.5"));

        // A song history whose biography page is its own subclass shows it for the chosen song
        Bundle args = new Bundle();
        // The Class key names the widget the dialog shows, here the history subclass below.
        args.putString("Class", OwnBiographyHistoryWidget.class.getName());
        fragment(mDevice, NowPlayingWidget.class).showWidgetInDialog(args);
        waitUntil(mDevice, () -> fragment(mDevice, OwnBiographyHistoryWidget.class) != null);
        Bundle artist = new Bundle();
        artist.putString("Name", "The Test Patterns");
        artist.putString("Biography", "Formed in a radio studio.");
        Bundle media = new Bundle();
        media.putString("Title", "Morning Placeholder");
        // The artist is nested under MainArtistBundle, the same shape the song enhancer produces
        // in the last test.
        media.putBundle("MainArtistBundle", artist);
        // Selects the song as if its row at position 0 were tapped; no view is needed.
        fragment(mDevice, OwnBiographyHistoryWidget.class).onListItemSelected(null, media, 0);
        mDevice.idle();
        // Moves to the biography page of the chosen song.
        fragment(mDevice, OwnBiographyHistoryWidget.class).goToNextPage();
        waitUntil(mDevice, () -> texts().contains("Formed in a radio studio."));
        // The page shown must be the subclass that getBiographyWidgetClass returns, not the base
        // BiographyWidget.
        assertNotNull(fragment(mDevice, OwnBiographyWidget.class));
    }

    /**
     * Overrides only the biography page class, so the rest of the history screen works as in
     * MediaHistoryWidget.
     */
    public static class OwnBiographyHistoryWidget extends MediaHistoryWidget {
        @Override
        protected Class<? extends BiographyWidget> getBiographyWidgetClass() {
            return OwnBiographyWidget.class;
        }
    }

    /**
     * An empty subclass, so the test can find it by its own type with fragment().
     */
    public static class OwnBiographyWidget extends BiographyWidget {
    }

    /**
     * Builds the dialog arguments for AlbumWidget. The inner bundle has the id, the title, and a
     * static address whose file name is prefixed missing-, so the static fetch fails and the
     * fallback path runs.
     */
    private static Bundle albumPage(String npeId, String title) {
        Bundle album = new Bundle();
        album.putString("NpeId", npeId);
        album.putString("Title", title);
        album.putParcelable("NpeStaticUri", Uri.parse("http://npe.example/static/album/missing-" + npeId + ".json"));
        Bundle args = new Bundle();
        args.putString("Class", AlbumWidget.class.getName());
        args.putBundle("Bundle", album);
        return args;
    }

    @Test
    public void songHistoryListsWhatTheStreamSentAndRefreshesOnANewSong() {
        startOn("SAMPLEFM", "Morning Placeholder");
        // The station has song history once it is selected again after playing (StationManager)
        selectStation("Sample AM 690");
        // A faster stream brings the next song's cue point sooner once the station is back.
        Device.server().setStreamSpeed(2);
        selectStation("Sample FM 101.5");
        click(mDevice, "Menu");
        click(mDevice, "Recently played");
        // The list must equal the newest track titles the server sent, capped as in sentTitles.
        waitUntil(mDevice, () -> historyTitles() != null && historyTitles().equals(sentTitles()));
        assertTrue(texts().contains(historyTitles().get(0)));

        // The next song's cue point (20 s or 50 s in the stream) refreshes the list
        MediaHistoryListWidget list = fragment(mDevice, MediaHistoryListWidget.class);
        // The count and the list are taken before the wait, so the wait can tell when a new song
        // has arrived.
        long sent = sentSongCount();
        List<String> before = historyTitles();
        // Waits until the server has sent a new track and the list's top row shows that newest
        // title.
        waitUntil(mDevice, () -> sentSongCount() > sent && sentTitles().get(0).equals(
                ((TextView) list.getView().findViewById(R.id.widgetLib_mediaViewHolder_textView_title)).getText().toString()));
        List<String> after = historyTitles();
        assertEquals(sentTitles().get(0), after.get(0));
        // Under the songs sent meanwhile (one, or more on a slow machine), the list it had
        assertEquals(before, after.subList(after.size() - before.size(), after.size()));
    }

    private void selectStation(String name) {
        click(mDevice, "Menu");
        click(mDevice, "Stations");
        click(mDevice, name);
        waitUntil(mDevice, () -> texts().contains("Now playing"));
    }

    private List<String> historyTitles() {
        MediaHistoryListWidget list = fragment(mDevice, MediaHistoryListWidget.class);
        // Returns null rather than an empty list when the widget or its items are missing, so the
        // waits can test for null.
        if (list == null || list.getItems() == null || list.getItems().isEmpty())
            return null;
        List<String> titles = new ArrayList<>();
        for (Bundle media : list.getItems())
            titles.add(media.getString("Title"));
        return titles;
    }

    /** The titles of the songs the server's stream sent, newest first, as many as the list shows. */
    private static long sentSongCount() {
        // Only cue points of type track are counted, because the other types are not songs.
        return Device.server().getSentCuePoints("SAMPLEFM").stream().filter(cuePoint -> cuePoint.getType().equals("track")).count();
    }

    private List<String> sentTitles() {
        List<String> titles = new ArrayList<>();
        for (StandInServer.SentCuePoint cuePoint : Device.server().getSentCuePoints("SAMPLEFM"))
            if (cuePoint.getType().equals("track"))
                titles.add(0, cuePoint.getParameters().get("cue_title"));
        // Capped at 25: with 30 sent, the 25 newest are kept; a shorter list comes back whole.
        return titles.subList(0, Math.min(25, titles.size()));
    }

    /** Parses the bundle with the enhancer and waits for its one answer; true on success. */
    private boolean enhance(NpeParser parser, Bundle bundle) {
        // answer[0] marks that a callback came and answer[1] that it was a success; an array lets
        // the anonymous listener write to them.
        boolean[] answer = new boolean[2];
        parser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser p) { answer[0] = answer[1] = true; }
            public void onParseFailed(Parser p, Parser.Result result) { answer[0] = true; }
            public void onParseCancelled(Parser p) { answer[0] = true; }
        });
        // The parser fills this same bundle, so the caller reads the results from the object it
        // passed in.
        parser.setDataBundle(bundle);
        parser.parseAsync();
        // A failure or a cancel also ends the wait, and the method then returns false.
        waitUntil(mDevice, () -> answer[0]);
        return answer[1];
    }

    @Test
    public void enhancersMergeTheDocumentsIntoTheBundle() throws Exception {
        Device.startServer();
        // The device is created without launching the app; it is only needed by the waits in
        // enhance.
        mDevice = new Device();
        Context context = RuntimeEnvironment.getApplication();

        // Song: the track merges flat, the cue point's Id and URI are kept, the album's year is its release's
        Bundle media = new Bundle();
        media.putString("Id", "cue-id");
        media.putString("Title", "cue title");
        // The static address points at the song document that the enhancer fetches.
        media.putParcelable("NpeStaticUri", Uri.parse("http://npe.example/static/song/tr-301.json"));
        assertTrue(enhance(new MediaEnhancer(context), media));
        // The document's title replaces the title from the cue point.
        assertEquals("Morning Placeholder", media.getString("Title"));
        assertEquals("cue-id", media.getString("Id"));
        assertEquals("http://npe.example/static/song/tr-301.json", media.getParcelable("NpeStaticUri").toString());
        assertTrue(media.getBoolean("NpeDone"));
        // The album's year comes from its release, not from the song.
        assertEquals(2019, media.getBundle("AlbumBundle").getInt("Year"));
        assertEquals("The Test Patterns", media.getBundle("MainArtistBundle").getString("Name"));

        // Album: rating on ten halved, tracks numbered, each with the album's artists
        Bundle album = media.getBundle("AlbumBundle");
        assertTrue(enhance(new AlbumEnhancer(context), album));
        // The rating on ten is halved: 8 becomes 4.
        assertEquals(4f, album.getFloat("RatingOnFive"), 0f);
        ArrayList<Bundle> tracks = album.getParcelableArrayList("MediaBundleArrayList");
        // Tracks are numbered from 1, in the document's order.
        assertEquals(List.of(1, 2, 3), List.of(tracks.get(0).getInt("TrackIdx"), tracks.get(1).getInt("TrackIdx"), tracks.get(2).getInt("TrackIdx")));
        assertEquals("The Test Patterns", tracks.get(2).getBundle("MainArtistBundle").getString("Name"));

        // Artist: biography lines doubled, albums, members, pictures that point back to the artist
        Bundle artist = media.getBundle("MainArtistBundle");
        assertTrue(enhance(new ArtistEnhancer(context), artist));
        String biography = doc("artist/ar-201.json").getJSONObject("artist").getString("biography");
        // Each line break is doubled, so "a\nb" becomes "a\n\nb".
        assertEquals(biography.replace("\n", "\n\n"), artist.getString("Biography"));
        assertEquals(2, artist.getParcelableArrayList("AlbumBundleArrayList").size());
        assertEquals(2009, artist.getInt("YearStart"));
        assertTrue(artist.getBoolean("IsGroup"));
        assertEquals(2, artist.getParcelableArrayList("MembersArtistsArrayList").size());
        Bundle picture = (Bundle) artist.getParcelableArrayList("ImageBundleArrayList").get(0);
        // The picture's address carries the artist's id as its rewrite_id, pointing back to the
        // artist.
        assertEquals("ar-201", ((Uri) picture.getParcelable("NpeStaticUri")).getQueryParameter("rewrite_id"));

        // Picture: its files become variants kept for 24 h
        assertTrue(enhance(new ImageEnhancer(context), picture));
        Bundle variant = (Bundle) picture.getParcelableArrayList("ImageVariantBundleArray").get(0);
        assertEquals("http://npe.example/images/artist-ar-201.png", variant.getParcelable("Uri").toString());
        // 24 h is 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, variant.getLong("ExpirationDelayMs"));
    }
}
