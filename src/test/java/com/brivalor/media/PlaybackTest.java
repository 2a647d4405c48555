/*
 * Plays a station through the app via Device, then exercises StationPlayer and the player wrappers
 * on their own. setUp records every listed broadcast the player service sends through
 * LocalBroadcastManager, and every platform MediaPlayer shadow created. Tests read these with
 * newStates() and broadcasts() while waiting on the service's StationPlayer, which is read by
 * reflection. tearDown finishes the activity so the service's release runs inside the test. It
 * then fails the test when a logged "Assertion failed here" throwable has a frame in the media or
 * streaming packages.
 */
package com.brivalor.media;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.device.Device;
import com.brivalor.stdapp.R;
import com.brivalor.widget.view.StationPlayerPlayStopImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.brivalor.media.MediaPlayerState.BUFFERING;
import static com.brivalor.media.MediaPlayerState.CONNECTING;
import static com.brivalor.media.MediaPlayerState.ERROR;
import static com.brivalor.media.MediaPlayerState.PAUSED;
import static com.brivalor.media.MediaPlayerState.PLAYING;
import static com.brivalor.media.MediaPlayerState.READY;
import static com.brivalor.media.MediaPlayerState.RELEASED;
import static com.brivalor.media.MediaPlayerState.STOPPED;
import static com.brivalor.stdapp.AppSteps.launcher;
import static com.brivalor.stdapp.AppSteps.start;
import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a station from the app: StationPlayerService, StationPlayer, the streaming proxy and
 * the cue points, on the stand-in provisioning and stream servers; then StationPlayer's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the service's broadcast actions; the names used in setUp and broadcasts() are
     * appended to it.
     */
    private static final String ACTION = "com.brivalor.media.StationPlayerService.action.";
    /**
     * The name passed to Device.click and Device.find to reach the play/stop button.
     */
    private static final String PLAY_STOP = "stdApp_playerControls_imageButton_playStop";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, in order. */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    /**
     * Synchronized so the create listener and the test thread can both use it.
     */
    private final List<ShadowMediaPlayer> mPlatformPlayers = Collections.synchronizedList(new ArrayList<>());
    private Device mDevice;

    @Before
    public void setUp() {
        // A fresh process (the earlier test's one ends): no receivers left from it.
        mDevice = new Device();
        // Only these six actions are recorded; any other broadcast is ignored.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "STATION_CHANGED", "CUE_POINT_MEDIA_RECEIVED",
                "CUE_POINT_MEDIA_UPDATED", "CUE_POINT_AD_RECEIVED", "CUE_POINT_AD_UPDATED"})
            filter.addAction(ACTION + action);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
        // Every MediaPlayer created from here on, by the app or by the test, is recorded in
        // creation order, and later tests index into that order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlatformPlayers.add(shadow));
    }

    @After
    public void tearDown() {
        // The stream speed is set back to normal, since one test raises it.
        if (Device.server() != null)
            Device.server().setStreamSpeed(1);
        // Cleared so that players created later are not added to this test's list.
        ShadowMediaPlayer.setCreateListener(null);
        if (mDevice != null && mDevice.activity() != null) {
            // Finishing the app stops the player service: its release path goes through the checks below too.
            mDevice.activity().finish();
            mDevice.idle();
        }
        Device.end();
        // The player's soft checks (state transitions, unhandled values) only log: none may fail.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable != null && "Assertion failed here".equals(item.throwable.getMessage()))
                for (StackTraceElement frame : item.throwable.getStackTrace())
                    assertFalse(item.tag + ": " + item.msg, frame.getClassName().startsWith("com.brivalor.media.")
                            || frame.getClassName().startsWith("com.brivalor.net.streaming."));
        }
    }

    /**
     * Returns the matching broadcasts in arrival order without removing them, unlike newStates().
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : mBroadcasts)
            if (intent.getAction().equals(ACTION + action))
                found.add(intent);
        return found;
    }

    /** The states broadcast since the last call. */
    private List<MediaPlayerState> newStates() {
        List<MediaPlayerState> states = new ArrayList<>();
        for (Intent intent : broadcasts("STATE_CHANGED"))
            states.add((MediaPlayerState) intent.getSerializableExtra("com.brivalor.media.extra.mediaplayerstate"));
        // The state broadcasts are removed after reading, so each call returns only the states
        // that arrived since the previous one. Other actions stay in the list.
        mBroadcasts.removeIf(intent -> intent.getAction().equals(ACTION + "STATE_CHANGED"));
        return states;
    }

    private void awaitState(MediaPlayerState state) {
        // The service and its player may not exist yet, or may already be gone, so both are
        // checked before the state is read.
        waitUntil(mDevice, () -> {
            StationPlayerService service = mDevice.service(StationPlayerService.class);
            StationPlayer player = service == null ? null : ReflectionHelpers.getField(service, "mStationPlayer");
            return player != null && player.getState() == state;
        });
    }

    private ShadowService serviceShadow() {
        return shadowOf(mDevice.service(StationPlayerService.class));
    }

    @Test
    public void playStopButtonPlaysAndStopsTheStationAndBackKeepsItPlaying() {
        mDevice = start(launcher("SAMPLEFM"));
        awaitState(PLAYING);
        assertEquals(Arrays.asList(READY, CONNECTING, BUFFERING, PLAYING), newStates());
        // While playing, the service runs in the foreground with notification id 456456, the id
        // later tests use to look the notification up.
        assertEquals(456456, serviceShadow().getLastForegroundNotificationId());
        assertNotNull(serviceShadow().getLastForegroundNotification());

        assertTrue(mDevice.click(PLAY_STOP));
        awaitState(STOPPED);
        assertEquals(Arrays.asList(STOPPED), newStates());
        // Stopping also takes the service out of the foreground.
        assertTrue(serviceShadow().isForegroundStopped());

        assertTrue(mDevice.click(PLAY_STOP));
        awaitState(PLAYING);
        // Playing again from STOPPED starts at CONNECTING, with no READY step.
        assertEquals(Arrays.asList(CONNECTING, BUFFERING, PLAYING), newStates());

        // The button's saved state goes through a parcel (as the activity's does when the process dies) and back.
        StationPlayerPlayStopImageButton button = (StationPlayerPlayStopImageButton) mDevice.find(PLAY_STOP);
        SparseArray<Parcelable> views = new SparseArray<>();
        button.saveHierarchyState(views);
        Bundle saved = new Bundle();
        saved.putSparseParcelableArray("views", views);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel so the Bundle is read back from the start of what was written.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Sets the class loader so the button's own saved-state Parcelable can be recreated when
        // the array is read.
        restored.setClassLoader(button.getClass().getClassLoader());
        button.restoreHierarchyState(restored.getSparseParcelableArray("views"));
        // After the round trip the button still shows the stop icon it had while the station
        // played.
        assertSame(button.getIconStop(), button.getDrawable());

        Activity activity = mDevice.activity();
        mDevice.back();
        // Back moves the task to the back instead of finishing the activity, so playback keeps
        // going.
        waitUntil(mDevice, () -> shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertEquals(PLAYING, ((StationPlayer) ReflectionHelpers.getField(mDevice.service(StationPlayerService.class), "mStationPlayer")).getState());
    }

    @Test
    public void audioFocusLossPausesOrLowersTheVolumeAndTheMediaButtonToggles() {
        mDevice = start(launcher("SAMPLEFM"));
        awaitState(PLAYING);
        // The listener comes from the last focus request the app made when it started playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // The newest platform player is the one playing this station.
        ShadowMediaPlayer platformPlayer = mPlatformPlayers.get(mPlatformPlayers.size() - 1);

        // Ducking should lower the volume to 0.1, a transient loss should mute it to 0, and
        // regaining focus should bring it back to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        waitUntil(mDevice, () -> platformPlayer.getLeftVolume() == 0.1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitUntil(mDevice, () -> platformPlayer.getLeftVolume() == 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil(mDevice, () -> platformPlayer.getLeftVolume() == 1f);
        // Throws away any states broadcast so far, so the next comparison starts clean.
        newStates();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(PAUSED);
        // A permanent loss pauses the player, and the notification under the same id then shows
        // the paused state's text.
        Notification paused = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(456456);
        assertEquals(PAUSED.toString(mApp), paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(PLAYING);
        assertEquals(Arrays.asList(PAUSED, CONNECTING, BUFFERING, PLAYING), newStates());

        // The same play/pause key first stops the station and then plays it again, so it toggles
        // on the current state.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(STOPPED);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(PLAYING);
        assertEquals(Arrays.asList(STOPPED, CONNECTING, BUFFERING, PLAYING), newStates());
    }

    @Test
    public void playAfterAPermanentFocusLossTakesTheFocusAgainAndTheEndedServiceDropsTheMediaButtons() {
        mDevice = start(launcher("SAMPLEFM"));
        awaitState(PLAYING);
        ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        // While playing, one legacy media button session is registered.
        assertEquals(1, mediaButtonReceivers());

        // Another app takes the focus for good; the user stops, then plays again
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(PAUSED);
        // Losing the focus for good also drops the media button registration.
        assertEquals(0, mediaButtonReceivers());
        assertTrue(mDevice.click(PLAY_STOP));
        awaitState(STOPPED);
        assertTrue(mDevice.click(PLAY_STOP));
        awaitState(PLAYING);
        // Playing again after the permanent loss makes a new focus request instead of reusing the
        // old one.
        assertNotSame(request, audio.getLastAudioFocusRequest());
        assertEquals(1, mediaButtonReceivers());

        mDevice.activity().finish();
        mDevice.idle();
        // Finishing the activity ends the service, and with it the media button registration.
        assertNull(mDevice.service(StationPlayerService.class));
        assertEquals(0, mediaButtonReceivers());
    }

    /** The media button receivers the system sends the media keys to (AudioManager keeps them in legacy sessions). */
    private int mediaButtonReceivers() {
        // The helper class is not public, so it is loaded by name and its getHelper(Context) is
        // called by reflection.
        Object helper = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.media.session.MediaSessionLegacyHelper"), "getHelper", ClassParameter.from(Context.class, mApp));
        return ((Map<?, ?>) ReflectionHelpers.getField(helper, "mSessions")).size();
    }

    private void pressMediaButton(int keyCode) {
        // A key press is sent as a down and then an up, each addressed explicitly to the service's
        // receiver. The looper then runs so the service acts on them.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(mApp, StationPlayerService.MediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        mDevice.idle();
    }

    @Test
    public void unknownStationEndsInErrorAndTheToastNamesIt() {
        mDevice = start(launcher("UNKNOWNFM"));
        awaitState(ERROR);
        assertEquals(Arrays.asList(ERROR), newStates());
        // The expected toast is the error string with [REASON] replaced by the text of
        // NO_MEDIA_FOUND.
        assertEquals(mApp.getString(R.string.stdApp_playerControls_playerError)
                        .replace("[REASON]", MediaPlayerError.NO_MEDIA_FOUND.toString(mApp)),
                ShadowToast.getTextOfLatestToast());
        // Either the service never went to the foreground on this error, or it went and then
        // stopped; both pass.
        assertTrue(serviceShadow().getLastForegroundNotification() == null || serviceShadow().isForegroundStopped());
    }

    @Test
    public void cuePointsReachNowPlayingTheNotificationAndTheAdListeners() {
        // The ad cue point comes 40 s into the stream: the stand-in paces it 5 times faster.
        Device.startServer();
        Device.server().setStreamSpeed(5);
        mDevice = start(launcher("SAMPLEFM"));
        // Waits for the first track's media broadcast before reading the views and the
        // notification.
        waitUntil(mDevice, () -> !broadcasts("CUE_POINT_MEDIA_RECEIVED").isEmpty());

        TextView title = mDevice.activity().findViewById(R.id.stdapp_nowPlaying_header)
                .findViewById(R.id.widgetLib_mediaViewHolder_textView_title);
        TextView artist = mDevice.activity().findViewById(R.id.stdapp_nowPlaying_header)
                .findViewById(R.id.widgetLib_artistViewHolder_textView_name);
        assertEquals("Morning Placeholder", title.getText().toString());
        assertEquals("The Test Patterns", artist.getText().toString());
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(456456);
        assertEquals("Morning Placeholder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Test Patterns", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The updated broadcast comes later, with the same title and NpeDone set.
        waitUntil(mDevice, () -> !broadcasts("CUE_POINT_MEDIA_UPDATED").isEmpty());
        Bundle enhanced = broadcasts("CUE_POINT_MEDIA_UPDATED").get(0).getBundleExtra("com.brivalor.media.extra.mediabundle");
        assertTrue(enhanced.getBoolean("NpeDone"));
        assertEquals("Morning Placeholder", enhanced.getString("Title"));

        // Once an ad update has arrived, the first ad received broadcast is read for the VAST URI.
        // The updated one is read for the companion ads.
        waitUntil(mDevice, () -> !broadcasts("CUE_POINT_AD_UPDATED").isEmpty());
        Bundle ad = broadcasts("CUE_POINT_AD_RECEIVED").get(0).getBundleExtra("com.brivalor.media.extra.adbundle");
        assertEquals("http://ads.example/vast/instream-samplefm.xml", ad.getParcelable("VastUri").toString());
        Bundle companion = broadcasts("CUE_POINT_AD_UPDATED").get(0).getBundleExtra("com.brivalor.media.extra.adbundle")
                .<Bundle>getParcelableArrayList("CompanionAdBundleArrayList").get(0);
        assertEquals(CompanionAdBundle.CompanionAdType.IFRAME, companion.getSerializable("CompanionAdType"));
        assertEquals(320, companion.getInt("DensityWidth"));
        assertEquals(50, companion.getInt("DensityHeight"));
    }

    @Test
    public void aWrapperReleasedAtOnceOrPlayedAgainAfterAnErrorIsFreedWithItsWifiLock() {
        Bundle stream = new Bundle();
        stream.putParcelable("Uri", Uri.parse("http://127.0.0.1:1/SAMPLEFM")); // nothing answers there

        // A wrapper released at once, before it could prepare, must still bring its platform
        // player to END.
        new AndroidPlayer(mApp, stream, null, 1f).release();
        waitUntil(mDevice, () -> mPlatformPlayers.size() == 1 && mPlatformPlayers.get(0).getState() == ShadowMediaPlayer.State.END);

        StreamingPlayer player = new StreamingPlayer(mApp, stream);
        // Playing against the address where nothing answers drives the player to ERROR.
        player.play();
        waitUntil(mDevice, () -> player.getState() == ERROR);
        // The lock is read before the second play so it can be checked after the old platform
        // player has ended.
        WifiManager.WifiLock lock = ReflectionHelpers.getField(player, "mWifiLock");
        player.play();
        // Index 1 is the StreamingPlayer's first platform player. Playing again after the error
        // must free it and release the wifi lock.
        waitUntil(mDevice, () -> mPlatformPlayers.get(1).getState() == ShadowMediaPlayer.State.END);
        assertFalse(lock.isHeld());
        player.release();
    }

    // ----------------------------------------
    // StationPlayer's rules, on its own
    // ----------------------------------------
    private StationPlayer newPlayer(List<MediaPlayerState> states) {
        // The server is started before the player is built, so the station's provisioning has
        // something to answer.
        Device.startServer();
        Bundle station = new Bundle();
        station.putString("Callsign", "SAMPLEFM");
        StationPlayer player = new StationPlayer(mApp, station);
        // States are recorded in the order the player reports them through the listener.
        player.setOnMediaPlayerStateChangedListener((p, state) -> states.add(state));
        return player;
    }

    @Test
    public void playWhileProvisioningWaitsForReadyAndStopWhileProvisioningLeavesNoReady() {
        List<MediaPlayerState> states = new ArrayList<>();
        StationPlayer player = newPlayer(states);
        player.play();
        // play() during provisioning reports nothing at once; once provisioning is done, READY
        // comes first and then the play goes on.
        assertEquals(Arrays.asList(), states);
        waitUntil(mDevice, () -> player.getState() == PLAYING);
        assertEquals(Arrays.asList(READY, CONNECTING, BUFFERING, PLAYING), states);
        player.release();

        List<MediaPlayerState> stoppedStates = new ArrayList<>();
        StationPlayer stopped = newPlayer(stoppedStates);
        // Idling lets the new player begin provisioning before stop(), so the stop lands while
        // provisioning runs.
        mDevice.idle();
        stopped.stop();
        mDevice.waitSeconds(2);
        // A player stopped during provisioning reports only STOPPED, never READY, even after two
        // seconds.
        assertEquals(Arrays.asList(STOPPED), stoppedStates);

        // Pause acts only while connecting, buffering or playing.
        stopped.pause();
        stopped.play();
        waitUntil(mDevice, () -> stopped.getState() == PLAYING);
        // The second pause, made while already paused, reports nothing. release() then reports
        // STOPPED and RELEASED.
        stopped.pause();
        stopped.pause();
        stopped.release();
        mDevice.waitSeconds(1);
        assertEquals(Arrays.asList(STOPPED, CONNECTING, BUFFERING, PLAYING, PAUSED, STOPPED, RELEASED), stoppedStates);
    }
}
