/*
 * Runs MainActivity against the sample server to check the ad widgets: the station's HTML banner,
 * the companion banner filled from a cue point ad, and VideoPrerollActivity playing a preroll's
 * MP4 file. Several tests fake the station player's local broadcasts (station change, cue point
 * ad) rather than wait for the stream, and they build ad Bundles by hand with the companion and
 * media helpers. The checks read the server's request log to see which pages, media and tracking
 * links were fetched, and the handed-on intents to see what left the app. The @After method ends
 * the device and sets the stream speed back to 1, because one test speeds it up.
 */
package com.brivalor.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.device.Device;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.util.MimeType;
import com.brivalor.widget.ads.AdBannerWidget;
import com.brivalor.widget.ads.AdInterstitialWidget;
import com.brivalor.widget.ads.VideoPrerollActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.brivalor.stdapp.AppSteps.launcher;
import static com.brivalor.stdapp.AppSteps.start;
import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The ads: the station's HTML banner, the cue point companion and the video preroll. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Visible texts the sample banner pages render; shows matches them exactly.
     */
    private static final String SAMPLEFM_BANNER = "Sample FM: win concert tickets!";
    private static final String COMPANION_320 = "Sponsored by Example Coffee (320x50)";
    private Device mDevice;

    @After
    public void realTimeStreams() {
        Device.end();
        // The server may be absent when the device ends, so the speed is only reset when there is
        // one.
        if (Device.server() != null)
            Device.server().setStreamSpeed(1);
    }

    private boolean shows(String text) {
        return mDevice.visibleTexts().contains(text);
    }

    private boolean requested(String uri) {
        // True once this exact URI has been requested at any point so far, not only since the last
        // step.
        return Device.server().getRequests().contains(uri);
    }

    /**
     * Counts repeats of the URI so a reload can be told apart from the first load.
     */
    private static long loads(String uri) {
        return Device.server().getRequests().stream().filter(uri::equals).count();
    }

    /** The ad slot's banners, bottom first: BannerWebView, BannerDfp, BannerAdX, BannerWebViewSync. */
    private List<View> banners() {
        // The slot's first child holds the banners; tests read index 0 for the station's HTML
        // banner and index 3 for the companion.
        ViewGroup slot = (ViewGroup) mDevice.activity(MainActivity.class).findViewById(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_adBanner);
        ViewGroup root = (ViewGroup) slot.getChildAt(0);
        List<View> banners = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++)
            banners.add(root.getChildAt(i));
        return banners;
    }

    /**
     * Matches only ACTION_VIEW intents whose data equals the URI exactly.
     */
    private boolean openedOutside(String uri) {
        for (Intent intent : mDevice.handedOn())
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && Uri.parse(uri).equals(intent.getData()))
                return true;
        return false;
    }

    @Test
    public void stationBannerPageShowsAndATouchOpensItsLinkOutsideTheApp() {
        mDevice = start(launcher("SAMPLEFM"));
        waitUntil(mDevice, () -> shows(SAMPLEFM_BANNER));
        // Counting before the click lets the check after it see exactly one extra load.
        long loads = loads("http://ads.example/banners/samplefm.html");
        mDevice.click(SAMPLEFM_BANNER);
        // The banner's link leaves the app as an ACTION_VIEW intent.
        assertTrue(mDevice.handedOn().toString(), openedOutside("http://samplefm.example/"));
        // The banner reloads its ad rather than the link.
        assertEquals(loads + 1, loads("http://ads.example/banners/samplefm.html"));
        assertTrue(shows(SAMPLEFM_BANNER));
    }

    @Test
    public void adCuePointShowsItsCompanionOverTheStationBanner() {
        // The stream's ad cue point comes at 40 s: 4 s at ten times the pace.
        Device.startServer();
        Device.server().setStreamSpeed(10);
        mDevice = start(launcher("SAMPLEFM"));
        waitUntil(mDevice, () -> shows(COMPANION_320));
        List<View> banners = banners();
        // The companion (index 3) and the station banner (index 0) are both visible at once, the
        // companion shown over the banner.
        assertEquals(View.VISIBLE, banners.get(3).getVisibility());
        assertEquals(View.VISIBLE, banners.get(0).getVisibility());
        // SAMPLEFM's preroll has no MP4 file: no video.
        assertTrue(Device.server().getRequests().stream().anyMatch(uri -> uri.startsWith("http://ads.example/vast/preroll.xml?")));
        // No preroll activity opened, so the app stays on MainActivity.
        assertTrue(mDevice.activity() instanceof MainActivity);
    }

    @Test
    public void videoPrerollPlaysSendsItsImpressionsAndClosesAtTheEndOnCloseOrOnClickThrough() {
        mDevice = start(launcher("SAMPLEAM"));
        waitUntil(mDevice, () -> mDevice.activity() instanceof VideoPrerollActivity);
        // Both impression links must be fetched: the ad's own and the one marked for the verifier
        // party.
        waitUntil(mDevice, () -> requested("http://ads.example/track/impression?ad=ad-502")
                && requested("http://ads.example/track/impression?ad=ad-502&party=verifier"));
        assertTrue(requested("http://ads.example/media/preroll-2s.mp4"));
        // The close button is there while the video plays.
        assertTrue(mDevice.find("Close") != null);
        // The 2 s video plays to its end, and the app comes back.
        waitUntil(mDevice, () -> mDevice.activity() instanceof MainActivity);

        // Each connection shows it again: the close button closes it.
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        waitUntil(mDevice, () -> mDevice.activity() instanceof VideoPrerollActivity);
        mDevice.click("Close");
        assertTrue(mDevice.activity() instanceof MainActivity);

        // The click-through is tracked and opens the advertiser's site outside the app.
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        waitUntil(mDevice, () -> mDevice.activity() instanceof VideoPrerollActivity);
        // The click closes the preroll at once; the tracking request may arrive later, so it is
        // waited for rather than asserted.
        mDevice.click("Learn more");
        assertTrue(mDevice.activity() instanceof MainActivity);
        assertTrue(openedOutside("http://sampleam.example/"));
        waitUntil(mDevice, () -> requested("http://ads.example/track/click?ad=ad-502"));
    }

    @Test
    public void unreachableBannerHidesItAndTheNextStationBringsItsOwnBack() {
        mDevice = start(launcher("SAMPLEFM"));
        waitUntil(mDevice, () -> shows(SAMPLEFM_BANNER));
        // UNKNOWNFM's banner host does not resolve: the HTML banner hides and no other banner takes the slot.
        select("UNKNOWNFM");
        // All four banners must be gone, so no other banner fills the slot in place of the hidden
        // one.
        waitUntil(mDevice, () -> banners().stream().allMatch(banner -> banner.getVisibility() == View.GONE));
        assertFalse(shows(SAMPLEFM_BANNER));
        select("SAMPLEAM");
        waitUntil(mDevice, () -> shows("Sample AM: community events"));

        // A station without a banner, then SAMPLEAM again: its banner comes back.
        List<Bundle> stations = ((TritonApp) mDevice.activity().getApplicationContext()).getStationList();
        // Copying the bundle keeps the removal of AdBannerUri out of the app's own station list.
        Bundle noBanner = new Bundle(stations.get(0)); // SAMPLEFM, then SAMPLEAM
        Bundle sampleAm = stations.get(1);
        noBanner.remove("AdBannerUri");
        stationChanged(noBanner);
        // A station without AdBannerUri hides every banner, just as an unreachable one does.
        waitUntil(mDevice, () -> banners().stream().allMatch(banner -> banner.getVisibility() == View.GONE));
        stationChanged(sampleAm);
        waitUntil(mDevice, () -> shows("Sample AM: community events"));
    }

    /** The station player's broadcast of a station change. */
    private void stationChanged(Bundle station) {
        // Action and extra key must match what the ad widgets listen for; the station goes in as a
        // Bundle.
        Intent intent = new Intent("com.brivalor.media.StationPlayerService.action.STATION_CHANGED");
        intent.putExtra("com.brivalor.media.extra.stationbundle", station);
        LocalBroadcastManager.getInstance(mDevice.activity()).sendBroadcast(intent);
        // Idling lets the local broadcast reach its receivers before the test goes on.
        mDevice.idle();
    }

    @Test
    public void adWidgetsWhoseViewsAreRecreatedTakeTheStationAgain() {
        mDevice = start(launcher("SAMPLEAM"));
        waitUntil(mDevice, () -> mDevice.activity() instanceof VideoPrerollActivity);
        waitUntil(mDevice, () -> mDevice.activity() instanceof MainActivity);
        // Kept so the test can later check that the view left behind after recreation gets no new
        // ad.
        View oldCompanion = banners().get(3);
        // The fragments stay and their views are destroyed and made again (as for a back stack entry).
        for (Class<?> type : new Class<?>[] {AdBannerWidget.class, AdInterstitialWidget.class}) {
            // Searches the child fragments of every top fragment and keeps the last one of the
            // wanted type.
            Fragment widget = null;
            for (Fragment main : ((FragmentActivity) mDevice.activity()).getSupportFragmentManager().getFragments())
                for (Fragment child : main.getChildFragmentManager().getFragments())
                    widget = type.isInstance(child) ? child : widget;
            // Detach then attach destroys and rebuilds the widget's view while the fragment itself
            // stays.
            widget.getFragmentManager().beginTransaction().detach(widget).commitNow();
            widget.getFragmentManager().beginTransaction().attach(widget).commitNow();
        }
        waitUntil(mDevice, () -> shows("Sample AM: community events"));
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        mDevice.click("stdApp_playerControls_imageButton_playStop");
        waitUntil(mDevice, () -> mDevice.activity() instanceof VideoPrerollActivity);
        waitUntil(mDevice, () -> mDevice.activity() instanceof MainActivity);
        // The companion banner that was let go takes no more ads.
        cuePointAd(companion(320, CompanionAdBundle.CompanionAdType.IFRAME, "http://ads.example/banners/companion-320x50.html"));
        // The new companion view shows the cue point ad, and the old view has no child content.
        waitUntil(mDevice, () -> banners().get(3).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) oldCompanion).getChildCount());
    }

    @Test
    public void prerollLeftWhileBufferingSendsNoSecondImpression() {
        mDevice = start(launcher("SAMPLEFM"));
        // Builds an ad with one impression link and one MP4 file, then starts VideoPrerollActivity
        // on it directly.
        Bundle impression = new Bundle();
        impression.putParcelable("TrackingUri", Uri.parse("http://ads.example/track/impression?ad=buffering"));
        Bundle ad = new Bundle();
        Bundle linear = new Bundle();
        ad.putBundle("LinearAdBundle", linear);
        ad.putParcelableArrayList("AdImpressionBundleArrayList", new ArrayList<>(List.of(impression)));
        linear.putParcelableArrayList("MediaBundleArrayList", new ArrayList<>(List.of(media(MimeType.VIDEO_MP4, "http://ads.example/media/preroll-2s.mp4"))));
        ActivityController<VideoPrerollActivity> preroll = Robolectric.buildActivity(VideoPrerollActivity.class,
                new Intent(mDevice.activity(), VideoPrerollActivity.class).putExtra("AdBundle", ad)).setup();
        // Left while the video still buffers, then back.
        preroll.pause().resume();
        mDevice.waitSeconds(1);
        // One second later the impression has been fetched exactly once.
        assertEquals(1, loads("http://ads.example/track/impression?ad=buffering"));
        preroll.pause().stop().destroy();
    }

    private void select(String stationId) {
        // Asks MainActivity for a station by id through a MAIN intent, then waits a second for the
        // switch.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(mDevice.activity(), MainActivity.class).putExtra("stationid", stationId);
        mDevice.activity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mDevice.waitSeconds(1);
    }

    @Test
    public void companionIsTheFirst320x50IframeElseTheLast300x50ElseNone() {
        mDevice = start(launcher("SAMPLEFM"));
        waitUntil(mDevice, () -> shows(SAMPLEFM_BANNER));
        View companion = banners().get(3);
        String page = "http://ads.example/banners/companion-";

        // The 300 entry and the entry without a type are skipped, and the first 320 IFRAME (n=3)
        // wins over the later one (n=4).
        cuePointAd(companion(300, CompanionAdBundle.CompanionAdType.IFRAME, page + "300x50.html?n=1"),
                companion(320, null, page + "300x50.html?n=2"),
                companion(320, CompanionAdBundle.CompanionAdType.IFRAME, page + "320x50.html?n=3"),
                companion(320, CompanionAdBundle.CompanionAdType.IFRAME, page + "320x50.html?n=4"));
        waitUntil(mDevice, () -> requested(page + "320x50.html?n=3") && companion.getVisibility() == View.VISIBLE);
        // A 320 companion gets a transparent background.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) companion.getBackground()).getColor());

        cuePointAd(companion(300, CompanionAdBundle.CompanionAdType.IFRAME, page + "300x50.html?n=5"),
                companion(300, CompanionAdBundle.CompanionAdType.IFRAME, page + "300x50.html?n=6"));
        waitUntil(mDevice, () -> requested(page + "300x50.html?n=6"));
        // With no 320 entry, the last 300 (n=6) is used and the earlier one (n=5) is never
        // fetched; its background is white.
        assertFalse(requested(page + "300x50.html?n=5"));
        assertEquals(Color.WHITE, ((ColorDrawable) companion.getBackground()).getColor());

        // No usable size: the companion hides and the station banner shows alone.
        cuePointAd(companion(728, CompanionAdBundle.CompanionAdType.IFRAME, page + "320x50.html?n=7"));
        waitUntil(mDevice, () -> companion.getVisibility() == View.GONE);
        // A 728 width matches neither size, so its page is never fetched.
        assertFalse(requested(page + "320x50.html?n=7"));
        assertEquals(View.VISIBLE, banners().get(0).getVisibility());
    }

    /**
     * Every companion gets a height of 50; a null type stands for a companion that is not an
     * IFRAME.
     */
    private static Bundle companion(int width, CompanionAdBundle.CompanionAdType type, String uri) {
        Bundle companion = new Bundle();
        companion.putInt("DensityWidth", width);
        companion.putInt("DensityHeight", 50);
        companion.putSerializable("CompanionAdType", type);
        companion.putParcelable("Uri", Uri.parse(uri));
        return companion;
    }

    /** The station player's broadcast of an ad cue point with these companions. */
    private void cuePointAd(Bundle... companions) {
        // Wraps the companions in the list key of an ad bundle and sends it as the cue point
        // broadcast.
        Bundle ad = new Bundle();
        ad.putParcelableArrayList("CompanionAdBundleArrayList", new ArrayList<>(List.of(companions)));
        Intent intent = new Intent("com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_RECEIVED");
        intent.putExtra("com.brivalor.media.extra.adbundle", ad);
        LocalBroadcastManager.getInstance(mDevice.activity()).sendBroadcast(intent);
        mDevice.idle();
    }

    @Test
    public void prerollVideoIsTheFirstMp4FileAndAnUnplayableFileClosesIt() {
        Bundle mp3 = media(MimeType.AUDIO_MPEG, "http://ads.example/media/ad-15s.mp3");
        Bundle first = media(MimeType.VIDEO_MP4, "http://ads.example/media/preroll-2s.mp4");
        Bundle ad = new Bundle();
        Bundle linear = new Bundle();
        ad.putBundle("LinearAdBundle", linear);
        linear.putParcelableArrayList("MediaBundleArrayList", new ArrayList<>(List.of(mp3, first, media(MimeType.VIDEO_MP4, "http://x/2.mp4"))));
        // Returns the same Bundle instance, the first MP4 file, skipping the MP3 before it and the
        // MP4 after it.
        assertSame(first, VideoPrerollActivity.getVideoAdMediaBundle(ad));
        linear.putParcelableArrayList("MediaBundleArrayList", new ArrayList<>(List.of(mp3)));
        // With no MP4 file, or with no LinearAdBundle at all, no media bundle is returned.
        assertNull(VideoPrerollActivity.getVideoAdMediaBundle(ad));
        assertNull(VideoPrerollActivity.getVideoAdMediaBundle(new Bundle()));

        // A file that the phone can't decode as video ends the preroll.
        mDevice = start(launcher("SAMPLEFM"));
        // An MP3 file labelled as MP4 is fetched, fails to play as video and closes the preroll,
        // going back to MainActivity.
        linear.putParcelableArrayList("MediaBundleArrayList", new ArrayList<>(List.of(media(MimeType.VIDEO_MP4, "http://ads.example/media/ad-15s.mp3"))));
        mDevice.activity().startActivity(new Intent(mDevice.activity(), VideoPrerollActivity.class).putExtra("AdBundle", ad));
        mDevice.idle();
        waitUntil(mDevice, () -> mDevice.activity() instanceof MainActivity);
        assertTrue(requested("http://ads.example/media/ad-15s.mp3"));
    }

    private static Bundle media(MimeType type, String uri) {
        // Bundle with one media file's MIME type and Uri, in the shape the media list holds.
        Bundle media = new Bundle();
        media.putSerializable("MimeType", type);
        media.putParcelable("Uri", Uri.parse(uri));
        return media;
    }
}
