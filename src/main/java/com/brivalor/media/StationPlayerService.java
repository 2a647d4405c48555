/*
 * Runs an Android foreground service that owns at most one StationPlayer and drives it from
 * intents: the static helpers send them with startService, and onStartCommand routes each action
 * to a process method. The player reports back through the state and cue-point listener methods.
 * These start, update or remove the foreground notification, and each event is re-sent as a local
 * broadcast whose extras come from createExtras. Station logos and media covers are requested from
 * DownloadService, and each reply is matched on its Uri before a SubSampleTask and
 * createScaledBitmap fit the file to the notification's large icon. Audio focus changes pause,
 * mute or duck the player and add or drop the media button receiver, whose key presses come back
 * as the same intents. Android runs onCreate before any command, and every process method relies
 * on the audio manager, builder, receivers and listeners it sets up.
 */
package com.brivalor.media;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.data.StationBundle;
import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.parser.Parser;
import com.brivalor.parser.npe.ImageEnhancer;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapUtil;
import com.brivalor.util.Log;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;

import java.io.File;

/**
 * Foreground service responsible for playing audio with a StationPlayer.
 *
 * Audio Focus
 * ===========
 * The service requests audio focus when created and on each play request. It pauses, mutes or
 * lowers the volume when the audio focus is lost.
 *
 * Notification Area
 * =================
 * Title:      media title or station's name
 * Content:    main artist name
 * Large icon: station's logo or media cover
 *
 * <service android:name="com.brivalor.media.StationPlayerService" />
 */
public final class StationPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, CuePointListener, MediaPlayer.OnMediaPlayerStateChangedListener {
    /**
     * Log and assert tag, also used by the nested MediaButtonReceiver.
     */
    private static final String TAG = StationPlayerService.class.getSimpleName();

    /**
     * The single player. It is null until a play request brings a bundle with a Callsign key,
     * replaced when the station changes, and released in onDestroy.
     */
    private StationPlayer mStationPlayer;

    private AudioManager mAudioManager;
    /**
     * Names the nested MediaButtonReceiver. It is registered with the audio manager whenever focus
     * is granted or regained, and unregistered on a permanent loss or in onDestroy.
     */
    private ComponentName mMediaButtonReceiver;

    /**
     * Kept so a pending resize of an older logo can be cancelled when a new download answer
     * arrives or the service is destroyed.
     */
    private BitmapUtil.SubSampleTask mStationImageSubSampleTask;
    /**
     * Built once in onCreateStationImageDownloader and passed to every new station SubSampleTask.
     */
    private BitmapUtil.SubSampleTask.OnSubSampleCompletedListener mStationImageSubSampleListener;

    /**
     * The cover's resize task. It is cancelled whenever the media changes, so a late cover for an
     * earlier track cannot be set after the reset to the station logo.
     */
    private BitmapUtil.SubSampleTask mMediaImageSubSampleTask;
    private BitmapUtil.SubSampleTask.OnSubSampleCompletedListener mMediaImageSubSampleListener;
    /**
     * Used only when the media's image bundle has no variant for the notification width. A
     * successful parse calls updateNotificationLargeIcon again.
     */
    private ImageEnhancer mMediaImageEnhancer;

    private LocalBroadcastManager mLocalBroadcastManager;

    // Notifications
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Large icon size in pixels. The 96 defaults stay below Honeycomb, and onCreate replaces them
     * with the system's dimensions on later versions. The width also selects which image variant
     * to download.
     */
    private int mNotificationImageHeight = 96;
    private int mNotificationImageWidth = 96;
    /**
     * True from startForeground until stopForeground. updateNotification posts only while this is
     * true, so text or icon changes never bring back a notification that was removed.
     */
    private boolean mNotificationDisplayed;

    /**
     * Holds both FILE_READY and FILE_UNAVAILABLE and is shared by both download receivers. Each
     * receiver therefore also sees the other's answers and filters them by Uri.
     */
    private IntentFilter mDownloadBroadcastFilter;
    private BroadcastReceiver mStationImageDownloadReceiver;
    /**
     * The logo Uri the station receiver waits for. Answers for any other Uri are ignored.
     */
    private Uri mStationImageUri;
    /**
     * Current station logo, scaled to the icon box. Until a logo has been loaded for the current
     * station, it is the same object as mApplicationIconBmp.
     */
    private Bitmap mStationImageBmp;

    private BroadcastReceiver mMediaImageDownloadReceiver;
    /**
     * Cover Uri being awaited. It is null when the current media has no variant of the
     * notification width.
     */
    private Uri mMediaImageUri;
    /**
     * The bitmap last given to the builder as large icon. It is compared by identity, not content,
     * in setNotificationLargeIcon and in the station resize listener.
     */
    private Bitmap mNotificationImageBmp;

    private Bitmap mApplicationIconBmp;

    /**
     * One fixed ID, so startForeground, notify and stopForeground all address the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 456456;

    /**
     * Stop the station player service.
     */
    public static void stopService(Context context) {
        // Stopping the service leads to onDestroy, which releases the player, audio focus and
        // bitmaps.
        context.stopService(new Intent(context, StationPlayerService.class));
    }

    /**
     * Fetch the current state of the station player service.
     */
    public static void sync(Context context, ResultReceiverWrapper resultReceiver) {
        // processSync answers through this receiver with result code 0 and the createExtras
        // snapshot. A null receiver gets no answer.
        Assert.assertNotNull(context);

        Intent i = new Intent(context, StationPlayerService.class);
        i.setAction(Intent.ACTION_SYNC);
        i.putExtra("com.brivalor.media.extra.parcelable.result", resultReceiver);
        context.startService(i);
    }

    /**
     * Resume playing the station. (Only useful if the service is paused)
     */
    public static void play(Context context) {
        // A null bundle makes processPlay skip station comparison and resume the existing player.
        // If there is no player, it asserts instead.
        play(context, null);
    }

    /**
     * If the station bundle is different than the one that is currently playing, it will
     * stop the currently playing stream and start the new one.
     */
    public static void play(Context context, Bundle stationBundle) {
        Assert.assertNotNull(context);

        Intent i = new Intent(context, StationPlayerService.class);
        i.setAction("com.brivalor.media.StationPlayerService.action.PLAY");
        // A null or equal station resumes the current player, and a different one replaces it.
        i.putExtra("com.brivalor.media.extra.stationbundle", stationBundle);
        context.startService(i);
    }

    /**
     * Toggle between Play / Stop.
     */
    public static void togglePlayStop(Context context) {
        Assert.assertNotNull(context);

        Intent i = new Intent(context, StationPlayerService.class);
        // processTogglePlayStop decides from the player's current state. With no player the intent
        // does nothing.
        i.setAction("com.brivalor.media.StationPlayerService.action.TOGGLE_PLAY_STOP");
        context.startService(i);
    }

    /**
     * Stop the station player.
     */
    public static void stop(Context context) {
        Assert.assertNotNull(context);

        Intent i = new Intent(context, StationPlayerService.class);
        // Stops playback but keeps the player and its station, so a later play() without a bundle
        // can resume it.
        i.setAction("com.brivalor.media.StationPlayerService.action.STOP");
        context.startService(i);
    }

    /**
     * Sets up shared state in the order later code needs it. The default logo and the icon size
     * come first, because the image downloaders and notification methods read them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The application icon must be a BitmapDrawable, because any other drawable type throws
        // ClassCastException here. The service keeps a copy of its own, which onDestroy recycles: the
        // icon's bitmap itself is shared with the app's screens.
        mApplicationIconBmp = ((BitmapDrawable) ApplicationUtil.getIcon(this)).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // Starting with the icon means the notification has a large icon even before any logo
        // download finishes.
        mStationImageBmp = mApplicationIconBmp; // Default is application icon

        // Uses the platform's large-icon size from Honeycomb on. Below it, the 96 pixel fields are
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Resources res = getResources();
            mNotificationImageHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            mNotificationImageWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        }

        // Each receiver uses the same two actions, so one filter serves both.
        mDownloadBroadcastFilter = new IntentFilter();
        mDownloadBroadcastFilter.addAction("com.brivalor.net.DownloadService.action.FILE_READY");
        mDownloadBroadcastFilter.addAction("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE");

        // Focus is requested once here and again on every play request. Each helper fills fields
        // that later commands and callbacks use without null checks, such as mAudioManager in
        // processPlay.
        onCreateAudioFocus();
        onCreateNotification();
        onCreateStationImageDownloader();
        onCreateMediaImageDownloader();
    }

    /**
     * Undoes what onCreate and play requests set up: the enhancer, pending resize tasks, the
     * player, both download receivers, media button registration, audio focus and the held
     * bitmaps. It nulls each field after it is released.
     */
    @Override
    public void onDestroy() {
        if (mMediaImageEnhancer != null) {
            mMediaImageEnhancer.release();
            mMediaImageEnhancer = null;
        }

        if (mMediaImageSubSampleTask != null) {
            mMediaImageSubSampleTask.cancel(true);
            mMediaImageSubSampleTask = null;
        }

        if (mStationImageSubSampleTask != null) {
            mStationImageSubSampleTask.cancel(true);
            mStationImageSubSampleTask = null;
        }

        // The player is released while its listeners are still set, so its callbacks may still run
        // here. That is why the notification and receiver fields are cleared only later in this
        // method.
        if (mStationPlayer != null) {
            mStationPlayer.release();
            mStationPlayer = null;
        }

        if (mMediaImageDownloadReceiver != null) {
            unregisterMediaImageDownloadReceiver();
            mMediaImageDownloadReceiver = null;
        }

        if (mStationImageDownloadReceiver != null) {
            unregisterStationImageDownloadReceiver();
            mStationImageDownloadReceiver = null;
        }

        if (mAudioManager != null) {
            // Drops the media button registration together with the focus request, so key presses
            // no longer start the service.
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
        }

        if (mApplicationIconBmp != null) {
            mApplicationIconBmp.recycle();
            mApplicationIconBmp = null;
        }

        if (mNotificationImageBmp != null) {
            mNotificationImageBmp.recycle();
            mNotificationImageBmp = null;
        }

        if (mStationImageBmp != null) {
            mStationImageBmp.recycle();
            mStationImageBmp = null;
        }

        // These references are cleared last. Callbacks that can still fire during the releases
        // above use them only behind null checks, such as updateNotification.
        mLocalBroadcastManager = null;
        mMediaButtonReceiver = null;
        mNotificationManager = null;

        super.onDestroy();
    }

    /**
     * Dispatches each command intent by its action string. A START_STICKY restart after the
     * process was killed delivers a null intent, which is only logged, so the service then runs
     * without a player until the next play request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.w(TAG, "Starting service with a null intent.");
        } else {
            String actionStr = intent.getAction();

            // Each action string matches one sent by the static helpers above.
            if (actionStr.equals(Intent.ACTION_SYNC)) {
                processSync(intent);
            } else if (actionStr.equals("com.brivalor.media.StationPlayerService.action.PLAY")) {
                processPlay(intent);
            } else if (actionStr.equals("com.brivalor.media.StationPlayerService.action.TOGGLE_PLAY_STOP")) {
                processTogglePlayStop();
            } else if (actionStr.equals("com.brivalor.media.StationPlayerService.action.STOP")) {
                processStop();
            } else {
                // Any other action fails an assert, and the service stays running.
                Assert.fail(TAG, "Unknown action: " + actionStr);
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Clients use no binding. Commands arrive as intents, and results come back as local
     * broadcasts or through the SYNC ResultReceiver.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    // ----------------------------------------
    // Broadcast events
    // ----------------------------------------
    private void broadcastCuePointAdReceived(Bundle adBundle) {
        // createExtras already puts the player's current ad under the same key. The putBundle that
        // follows replaces it with the ad from the callback.
        Bundle extras = createExtras();
        extras.putBundle("com.brivalor.media.extra.adbundle", adBundle);

        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_RECEIVED");
        i.putExtras(extras);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastCuePointAdUpdated(Bundle adBundle) {
        // Same snapshot as the received case. The updated ad overwrites the adbundle entry.
        Bundle extras = createExtras();
        extras.putBundle("com.brivalor.media.extra.adbundle", adBundle);

        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_UPDATED");
        i.putExtras(extras);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastCuePointMediaReceived(Bundle media) {
        // The callback's media bundle replaces the one createExtras read from the player under the
        // same key.
        Bundle extras = createExtras();
        extras.putBundle("com.brivalor.media.extra.mediabundle", media);

        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_RECEIVED");
        i.putExtras(extras);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastCuePointMediaUpdated(Bundle media) {
        // The updated media overwrites the player's media entry in the snapshot.
        Bundle extras = createExtras();
        extras.putBundle("com.brivalor.media.extra.mediabundle", media);

        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_UPDATED");
        i.putExtras(extras);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStateChanged(MediaPlayerState state) {
        // The passed state overrides the player's own state in the extras. In processPlay, for
        // example, the old player is still the field when STOPPED and then RELEASED are sent, so
        // both carry the old station with the forced state.
        Bundle extras = createExtras();
        extras.putSerializable("com.brivalor.media.extra.mediaplayerstate", state);

        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.STATE_CHANGED");
        i.putExtras(extras);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStationChanged(StationPlayer stationPlayer) {
        // The extras come from createExtras and so from mStationPlayer, which processPlay has
        // already set to the new player before this is called.
        Intent i = new Intent();
        i.setAction("com.brivalor.media.StationPlayerService.action.STATION_CHANGED");
        i.putExtras(createExtras());
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Builds the snapshot every broadcast and SYNC reply carries. With no player it holds only
     * IDLE as state. Otherwise it holds the state, error code and current ad, media and station
     * bundles, and any of those bundles may be null.
     */
    private Bundle createExtras() {
        Bundle extras = new Bundle();

        if (mStationPlayer == null) {
            extras.putSerializable("com.brivalor.media.extra.mediaplayerstate", MediaPlayerState.IDLE);
        } else {
            extras.putSerializable("com.brivalor.media.extra.mediaplayerstate", mStationPlayer.getState());
            extras.putSerializable("com.brivalor.media.extra.mediaplayererror", mStationPlayer.getErrorCode());
            extras.putBundle("com.brivalor.media.extra.adbundle", mStationPlayer.getAdCuePoint());
            extras.putBundle("com.brivalor.media.extra.mediabundle", mStationPlayer.getMedia());
            extras.putBundle("com.brivalor.media.extra.stationbundle", mStationPlayer.getStation());
        }

        return extras;
    }

    /**
     * A client sent a SYNC request. Send a result back.
     */
    private void processSync(Intent intent) {
        // The sender put a ResultReceiverWrapper under this key. It is read back as a
        // ResultReceiver, so the wrapper is used through that type here.
        ResultReceiver receiver = intent.getParcelableExtra("com.brivalor.media.extra.parcelable.result");
        if (receiver != null) {
            receiver.send(0, createExtras());
        }
    }

    /**
     * Handles both a station change and a plain resume. A new station releases the old player and
     * creates a new one, and no bundle or the same station resumes the current player.
     */
    private void processPlay(Intent intent) {
        // Playing takes the audio focus again: another app may have taken it for good meanwhile.
        if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Media buttons are registered only while focus is granted. A refused request leaves
            // both unchanged, and playing continues anyway.
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
        }

        // The station of the current player, or null, is what StationBundle.equals compares
        // against the requested station.
        final Bundle playerStationBundle;
        if (mStationPlayer == null) {
            playerStationBundle = null;
        } else {
            playerStationBundle = mStationPlayer.getStation();
        }

        final Bundle station = intent.getBundleExtra("com.brivalor.media.extra.stationbundle");

        // Create a new player?
        if (station != null && !StationBundle.equals(station, playerStationBundle)) {
            // The old player's listeners are cleared before release, so its end reaches clients
            // only through the two broadcasts below. Those are skipped if it had already reached
            // RELEASED.
            if (mStationPlayer != null) {
                mStationPlayer.setCuePointListener(null);
                mStationPlayer.setOnMediaPlayerStateChangedListener(null);
                if (mStationPlayer.getState() != MediaPlayerState.RELEASED) {
                    broadcastStateChanged(MediaPlayerState.STOPPED);
                    broadcastStateChanged(MediaPlayerState.RELEASED);
                }
                mStationPlayer.release();
                mStationPlayer = null;
            }

            // Valid station?
            if (station.containsKey("Callsign")) {
                // A bundle without a Callsign still releases the old player and leaves no player
                // at all. The new player is not started here: onMediaPlayerStateChanged calls play
                // once it reports READY.
                mStationPlayer = new StationPlayer(this, station);
                mStationPlayer.setCuePointListener(this);
                mStationPlayer.setOnMediaPlayerStateChangedListener(this);

                // Broadcasts the station change and starts the new logo download.
                onStationChanged(mStationPlayer);
            }
        } else {
            // Reached with no station, or with the station already playing. play() resumes the
            // current player.
            if (mStationPlayer != null) {
                mStationPlayer.play();
            } else {
                Assert.fail(TAG, "Trying to start a station player without a station.");
            }
        }
    }

    /**
     * Toggles by state. BUFFERING, CONNECTING, PLAYING and PAUSED stop the player, so a paused
     * stream is stopped, not resumed. ERROR, READY and STOPPED start playing. IDLE, RELEASED, a
     * null state or no player do nothing.
     */
    private void processTogglePlayStop() {
        if (mStationPlayer != null) {

            MediaPlayerState mediaPlayerState = mStationPlayer.getState();
            if (mediaPlayerState != null) {
                switch (mediaPlayerState) {

                    case BUFFERING:
                    case CONNECTING:
                    case PLAYING:
                    case PAUSED:
                        mStationPlayer.stop();
                        break;

                    case ERROR:
                    case READY:
                    case STOPPED:
                        mStationPlayer.play();
                        break;

                    case IDLE:
                    case RELEASED:
                        break;

                    default:
                        Assert.failUnhandledValue(TAG, mediaPlayerState);
                        break;
                }
            }
        }
    }

    /**
     * Does nothing if no player exists yet.
     */
    private void processStop() {
        if (mStationPlayer != null) {
            mStationPlayer.stop();
        }
    }

    /**
     * Fits the bitmap inside the icon box minus margin without enlarging it and keeps its aspect
     * ratio. For a 96x96 icon and a 16 px margin the box is 80x80. A 200x100 image gives ratios
     * 2.5 and 1.25, uses 2.5 and becomes 80x40. A 40x30 image gives ratios 0.5 and 0.375, which
     * are raised to 1, so it stays 40x30.
     */
    private Bitmap createScaledBitmap(Bitmap bmp, int margin) {
        float bmpWidth = bmp.getWidth();
        float bmpHeight = bmp.getHeight();
        float ratioWidth = bmpWidth / (mNotificationImageWidth - margin);
        float ratioHeight = bmpHeight / (mNotificationImageHeight - margin);
        float ratio = Math.max(ratioWidth, ratioHeight);
        ratio = Math.max(1.0f, ratio);

        int scaledWidth = (int) (bmpWidth / ratio);
        int scaledHeight = (int) (bmpHeight / ratio);

        // The int casts round down, so a result can be one pixel smaller than the exact ratio
        // gives.
        return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
    }

    // ----------------------------------------
    // Audio Focus
    // ----------------------------------------
    private void onCreateAudioFocus() {
        // Sets the two fields that onAudioFocusChange, processPlay and onDestroy use.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // Request audio focus
        if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            // Media buttons are registered only when focus is granted. They are registered again
            // on any gain or play request, and dropped on a permanent loss or at destroy.
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
        }
    }

    /**
     * Reacts only when a player exists. volume starts at 1.0, so gains and a permanent loss end at
     * full volume. A transient loss sets 0.0 (muted), and a duckable loss sets 0.1 of full volume.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAudioFocusChange(int audioFocus) {
        Log.i(TAG, "onAudioFocusChange: " + audioFocus);

        if (mStationPlayer != null) {
            float volume = 1.0f;

            switch (audioFocus) {
                // Regained Focus
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    // Only PAUSED resumes. A transient loss mutes without pausing, so regaining
                    // focus then only restores the volume through setVolume below.
                    if (mStationPlayer.getState() == MediaPlayerState.PAUSED) {
                        mStationPlayer.play();
                    }
                    mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
                    break;

                // Lost Focus for an unbounded amount of time
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss pauses instead of stopping. A later gain resumes from
                    // PAUSED.
                    mStationPlayer.pause();
                    mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
                    break;

                // Lost Focus for a short time: mute
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    volume = 0.0f;
                    break;

                // Other applications are allowed to continue playback,
                // but would have to reduce their volume to the new playback gain.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    volume = 0.1f;
                    break;

                default:
                    // Unknown codes fail an assert, and the volume is still set to 1.0.
                    Assert.fail(TAG, "Unknown audio focus state: " + audioFocus);
                    break;
            }

            // Runs for every case, including AUDIOFOCUS_LOSS right after pause().
            mStationPlayer.setVolume(volume);
        }
    }

    // ----------------------------------------
    // Notifications
    // ----------------------------------------
    private void onCreateNotification() {
        // The builder is created once and reused by every later update, so the content intent and
        // small icon set here stay for the service's lifetime. Tapping the notification opens the
        // app's launcher activity.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, createMainActivityIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationBuilder = new NotificationCompat.Builder(this);
        mNotificationBuilder.setContentIntent(pi);
        mNotificationBuilder.setSmallIcon(R.drawable.medialib_ic_status_playing);
    }

    private Intent createMainActivityIntent() {
        // Resolves the launcher activity's class name at runtime, so the notification opens
        // whichever activity the app declares as launcher.
        String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(getApplicationContext()).name;
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setClassName(getApplicationContext(), mainActivityClass);
        return i;
    }

    /**
     * Called on CONNECTING. It shows the CONNECTING text as ticker, the title and content from the
     * current media or station, and the station logo as icon.
     */
    private void startForeground() {
        mNotificationBuilder.setTicker(MediaPlayerState.CONNECTING.toString(this));
        mNotificationBuilder.setContentTitle(createNotificationTitle());
        mNotificationBuilder.setContentText(createNotificationContent());
        mNotificationBuilder.setLargeIcon(mStationImageBmp);

        // Records the logo as the shown icon, so the identity checks in the listeners and
        // setNotificationLargeIcon match what is displayed.
        mNotificationImageBmp = mStationImageBmp;

        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

        mNotificationDisplayed = true;
    }

    private void stopForeground() {
        // The true argument removes the notification, so mNotificationDisplayed must be cleared to
        // stop later notify calls from posting it again.
        stopForeground(true); // Remove the notification too
        mNotificationDisplayed = false;
    }

    /**
     * Re-posts the builder's current content under the same ID, but only while the service is in
     * the foreground.
     */
    private void updateNotification() {
        if (mNotificationDisplayed && mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Rebuilds title and content from the player's current media and station, then re-posts.
     */
    private void updateNotificationText() {
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setContentTitle(createNotificationTitle());
            mNotificationBuilder.setContentText(createNotificationContent());
            updateNotification();
        }
    }

    /**
     * Skips the rebuild when the same bitmap object is already set. For example, resetting to the
     * logo while the logo is shown posts nothing.
     */
    private void setNotificationLargeIcon(Bitmap bitmap) {
        if (mNotificationBuilder != null && mNotificationImageBmp != bitmap) {
            mNotificationImageBmp = bitmap;
            mNotificationBuilder.setLargeIcon(bitmap);
            updateNotification();
        }
    }

    /**
     * Shows the PAUSED text as both ticker and content and puts the station logo back in place of
     * any media cover.
     */
    private void updateNotificationAudioPaused() {
        if (mNotificationBuilder != null) {
            final String pausedStr = MediaPlayerState.PAUSED.toString(this);

            mNotificationBuilder.setTicker(pausedStr);
            mNotificationBuilder.setContentTitle(createNotificationTitle());
            mNotificationBuilder.setContentText(pausedStr);
            mNotificationBuilder.setLargeIcon(mStationImageBmp);

            mNotificationImageBmp = mStationImageBmp;
            updateNotification();
        }
    }

    /**
     * Chooses the cover for the current media. It always shows the station logo first, cancels any
     * pending cover resize, and downloads the variant sized for the icon width if one exists.
     * Without such a variant, the enhancer may parse asynchronously, and its success calls this
     * method again with the enhanced bundle.
     */
    private void updateNotificationLargeIcon() {
        Uri mediaImageUri = null;

        if (mStationPlayer != null) {
            Bundle media = mStationPlayer.getMedia();

            if (media != null) {
                Bundle mediaImageBundle = media.getBundle("ImageBundle");

                if (mediaImageBundle != null) {
                    Bundle mediaImageVariantBundle = ImageBundle.getImageVariantFromWidth(mediaImageBundle, mNotificationImageWidth);

                    if (mediaImageVariantBundle == null) {
                        if (mMediaImageEnhancer != null) {
                            mMediaImageEnhancer.setImageBundle(mediaImageBundle);
                            // isAlreadyEnhanced stops a loop: parse success calls back into this
                            // method, and an already enhanced bundle is not parsed again.
                            if (mMediaImageEnhancer.getUri() != null && !mMediaImageEnhancer.isAlreadyEnhanced()) {
                                mMediaImageEnhancer.parseAsync();
                            }
                        }
                    } else {
                        // The variant's Uri becomes the download target below. A variant without a
                        // Uri entry leaves it null, and no download starts.
                        mediaImageUri = mediaImageVariantBundle.getParcelable("Uri");
                    }
                }
            }
        }

        // Reset to station's logo
        setNotificationLargeIcon(mStationImageBmp);

        // Cancel current image sub-sampling
        if (mMediaImageSubSampleTask != null) {
            // The task is cancelled but the field is kept, so onDestroy and the receiver can
            // cancel it again without harm.
            mMediaImageSubSampleTask.cancel(true);
        }

        // Configure for a new image download
        mMediaImageUri = mediaImageUri;
        // With a null Uri no receiver is registered, and the station logo set above stays as the
        // icon.
        if (mMediaImageUri != null) {
            registerMediaImageDownloadReceiver();
            // The receiver is registered before the request, so the FILE_READY or FILE_UNAVAILABLE
            // answer for this Uri has a listener.
            DownloadService.downloadAsset(this, mMediaImageUri, DownloadService.UpdateFrequency.NEVER);
        }
    }

    /**
     * Title order: media Title, then station Name, then the application name. Null and empty
     * strings both count as missing.
     */
    private String createNotificationTitle() {
        if (mStationPlayer != null) {
            String title;
            Bundle media = mStationPlayer.getMedia();
            if (media != null) {
                title = media.getString("Title");
                if (!StringUtil.isNullOrEmpty(title)) {
                    return title;
                }
            }

            Bundle station = mStationPlayer.getStation();
            if (station != null) {
                title = station.getString("Name");
                if (!StringUtil.isNullOrEmpty(title)) {
                    return title;
                }
            }
        }

        return ApplicationUtil.getName(this);
    }

    /**
     * Content is the PAUSED text while paused. Otherwise it is the main artist name, and null,
     * with no content line, when there is no player, no media or no artist.
     */
    private String createNotificationContent() {
        if (mStationPlayer != null) {
            if (mStationPlayer.getState() == MediaPlayerState.PAUSED)

                return MediaPlayerState.PAUSED.toString(this);
            else {
                Bundle media = mStationPlayer.getMedia();
                if (media != null) {
                    String mainArtistName = MediaBundle.getMainArtistName(media);
                    if (!StringUtil.isNullOrEmpty(mainArtistName)) {
                        return mainArtistName;
                    }
                }
            }
        }

        return null;
    }

    // ----------------------------------------
    // Station image
    // ----------------------------------------
    private void onCreateStationImageDownloader() {

        // Configure the image download receiver
        mStationImageDownloadReceiver = new BroadcastReceiver() {

            // Both receivers see every download answer through the shared filter, so this one acts
            // only on its own logo Uri. It unregisters on the first match, so each request is
            // answered once. FILE_UNAVAILABLE leaves the application icon as logo.
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                Uri uri = extras.getParcelable("com.brivalor.net.DownloadService.EXTRA_URI");

                // Is it for the image we requested?
                if (uri.equals(mStationImageUri)) {
                    unregisterStationImageDownloadReceiver();

                    // Cancel current sub-sampling (if there is one)
                    if (mStationImageSubSampleTask != null) {
                        // Only the newest file is resized. A slower resize of an earlier logo
                        // would otherwise overwrite it.
                        mStationImageSubSampleTask.cancel(true);
                    }

                    String action = intent.getAction();

                    // Image ready
                    if (action.equals("com.brivalor.net.DownloadService.action.FILE_READY")) {
                        // The download item's cache file is handed to the resize task.
                        DownloadItem downloadItem = (DownloadItem) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
                        File file = downloadItem.getCacheFile();

                        // Resize the image to the desired size
                        mStationImageSubSampleTask = new BitmapUtil.SubSampleTask(mStationImageSubSampleListener, mNotificationImageWidth, mNotificationImageHeight);
                        // The task is cut to the icon box. createScaledBitmap in the listener then
                        // fits it exactly with a margin.
                        mStationImageSubSampleTask.execute(file);

                    } else if (action.equals("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE")) {

                    } else {
                        // Any action outside the shared filter fails an assert.
                        Assert.failUnhandledValue(TAG, action);
                    }
                }
            }
        };

        // Configure the sub-sampling listener
        mStationImageSubSampleListener = new BitmapUtil.SubSampleTask.OnSubSampleCompletedListener() {
            // Decides before replacing mStationImageBmp whether the notification shows the old
            // logo or nothing. Only then is the new logo shown at once. If a media cover is
            // displayed it stays, and the new logo appears at the next reset.
            @Override
            public void onSubSampleCompleted(Bitmap bmp, android.net.Uri sourceUri) {
                // Was the state the default image?
                final boolean showResizedImmediately = (mNotificationImageBmp == mStationImageBmp) || (mNotificationImageBmp == null);

                // Rescale the image
                int margin = ResourcesUtil.densityPixelsToPixels(StationPlayerService.this, 8);
                // The margin is 8 dp in pixels. At a density of 2 that is 16 px, so a 96 px box
                // leaves an 80 px area for the logo.
                mStationImageBmp = createScaledBitmap(bmp, margin);

                if (showResizedImmediately) {
                    setNotificationLargeIcon(mStationImageBmp);
                }
            }
        };
    }

    /**
     * Sends the station change first and resets the logo to the application icon. A logo download
     * starts only if the station's image bundle has a variant for the icon width.
     */
    private void onStationChanged(StationPlayer stationPlayer) {
        broadcastStationChanged(stationPlayer);

        mStationImageBmp = mApplicationIconBmp; // No logo until the download is completed

        // Parse the image bundle
        Bundle imageBundle = stationPlayer.getStation().getBundle("ImageBundle");
        // Picks the variant by the same icon width used for covers.
        Bundle imageVariantBundle = ImageBundle.getImageVariantFromWidth(imageBundle, mNotificationImageWidth);
        if (imageVariantBundle != null) {
            mStationImageUri = imageVariantBundle.getParcelable("Uri");

            // Download the image
            registerStationImageDownloadReceiver();
            // The station receiver is registered before this request, so the answer for
            // mStationImageUri reaches it.
            DownloadService.downloadAsset(this, mStationImageUri, DownloadService.UpdateFrequency.NEVER);
        }
    }

    private void registerStationImageDownloadReceiver() {
        // Register to download events
        if (mStationImageDownloadReceiver != null) {
            // Registering uses the same shared filter. The Uri check inside the receiver separates
            // station and media answers.
            LocalBroadcastManager.getInstance(this).registerReceiver(mStationImageDownloadReceiver, mDownloadBroadcastFilter);
        }
    }

    private void unregisterStationImageDownloadReceiver() {
        if (mStationImageDownloadReceiver != null) {
            // Called on the first matching answer and in onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStationImageDownloadReceiver);
        }
    }

    // ----------------------------------------
    // Media image
    // ----------------------------------------
    private void onCreateMediaImageDownloader() {

        // Configure the image download receiver
        mMediaImageDownloadReceiver = new BroadcastReceiver() {

            // Mirrors the station receiver for the media Uri. One matching answer unregisters it,
            // cancels older cover resizing and starts a resize of the new file. FILE_UNAVAILABLE
            // keeps the station logo.
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                Uri uri = extras.getParcelable("com.brivalor.net.DownloadService.EXTRA_URI");

                // Is it for the image we requested?
                if (uri.equals(mMediaImageUri)) {
                    unregisterMediaImageDownloadReceiver();

                    // Cancel current sub-sampling (if there is one)
                    if (mMediaImageSubSampleTask != null) {
                        // A resize for an earlier cover is dropped, so only the latest track's
                        // cover can be set.
                        mMediaImageSubSampleTask.cancel(true);
                    }

                    String action = intent.getAction();

                    if (action.equals("com.brivalor.net.DownloadService.action.FILE_READY")) {
                        // Image ready
                        DownloadItem downloadItem = (DownloadItem) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
                        File file = downloadItem.getCacheFile();

                        // Resize the image to the desired size
                        mMediaImageSubSampleTask = new BitmapUtil.SubSampleTask(mMediaImageSubSampleListener, mNotificationImageWidth, mNotificationImageHeight);
                        // The cover is resized to the icon box, and the listener below scales it
                        // to fit with no margin.
                        mMediaImageSubSampleTask.execute(file);

                    } else if (action.equals("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE")) {

                    } else {
                        Assert.failUnhandledValue(TAG, action);
                    }
                }
            }
        };

        // Configure the sub-sampling listener
        mMediaImageSubSampleListener = new BitmapUtil.SubSampleTask.OnSubSampleCompletedListener() {
            // A margin of 0 lets the cover fill the whole icon box. The cover is always shown,
            // replacing the logo that updateNotificationLargeIcon set.
            @Override
            public void onSubSampleCompleted(Bitmap image, android.net.Uri sourceUri) {
                setNotificationLargeIcon(createScaledBitmap(image, 0));
            }
        };

        // Created once and reused for every media change. onDestroy releases it.
        mMediaImageEnhancer = new ImageEnhancer(this);

        // Update the notification image when the parser finish
        mMediaImageEnhancer.setParserListener(new Parser.ParserListener() {

            @Override
            public void onParseSuccess(Parser parser) {
                // The enhanced bundle may now offer a variant of the right width, so the icon
                // selection runs again.
                updateNotificationLargeIcon();
            }

            // On failure or cancel the notification keeps the station logo set before the parse.
            @Override
            public void onParseFailed(Parser parser, Parser.Result result) {
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }
        });
    }

    // ----------------------------------------
    // Customized <<MediaPlayer>> events
    // ----------------------------------------
    @Override
    public void onMediaPlayerStateChanged(MediaPlayer mediaPlayer, MediaPlayerState state) {
        // Handles states only from the current player, which is asserted. CONNECTING puts the
        // service in the foreground. PAUSED shows the paused notification. ERROR, STOPPED and
        // RELEASED remove it. READY starts playback, and every state, including unknown ones, is
        // then broadcast.
        Assert.assertEquals(mStationPlayer, mediaPlayer);

        switch (state) {
            case BUFFERING:
            case PLAYING:
            case IDLE:
                break;

            case CONNECTING:
                // This is the only place the notification is first shown, so it appears once a
                // stream begins connecting.
                startForeground();
                break;

            case PAUSED:
                updateNotificationAudioPaused();
                break;

            case ERROR:
            case STOPPED:
                stopForeground();
                break;

            case READY:
                // A READY player always starts playing, which is how a new station from
                // processPlay begins.
                mediaPlayer.play();
                break;

            case RELEASED:
                // A released player is detached so no further callbacks reach the service.
                mediaPlayer.setCuePointListener(null);
                mediaPlayer.setOnMediaPlayerStateChangedListener(null);
                stopForeground();
                break;

            default:
                Assert.failUnhandledValue(TAG, state);
                break;
        }

        // Sent after the notification change, with the reported state overriding the snapshot's.
        broadcastStateChanged(state);
    }

    // ----------------------------------------
    // Customized <<CuePointListener>> events
    // ----------------------------------------
    @Override
    public void onCuePointAdReceived(MediaPlayer mediaPlayer, Bundle adBundle) {
        // Ad cue points only reach clients. They leave the notification unchanged.
        Assert.assertEquals(mStationPlayer, mediaPlayer);
        broadcastCuePointAdReceived(adBundle);
    }

    @Override
    public void onCuePointAdUpdated(MediaPlayer mediaPlayer, Bundle adBundle) {
        Assert.assertEquals(mStationPlayer, mediaPlayer);
        // Forwards the updated ad bundle to clients as a local broadcast.
        broadcastCuePointAdUpdated(adBundle);
    }

    @Override
    public void onCuePointMediaReceived(MediaPlayer mediaPlayer, Bundle media) {
        Assert.assertEquals(mStationPlayer, mediaPlayer);

        // Text goes first, and the icon is reset to the logo before a new cover download starts.
        updateNotificationText();
        updateNotificationLargeIcon();

        broadcastCuePointMediaReceived(media);
    }

    @Override
    public void onCuePointMediaUpdated(MediaPlayer mediaPlayer, Bundle media) {
        // An update is handled like a new media item: the title, artist and cover are all rebuilt.
        Assert.assertEquals(mStationPlayer, mediaPlayer);

        updateNotificationText();
        updateNotificationLargeIcon();

        broadcastCuePointMediaUpdated(media);
    }

    // ----------------------------------------
    // Media image
    // ----------------------------------------
    private void registerMediaImageDownloadReceiver() {
        // Register to download events
        if (mMediaImageDownloadReceiver != null) {
            // Registered again for each new cover request. The receiver unregisters itself after a
            // matching answer.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMediaImageDownloadReceiver, mDownloadBroadcastFilter);
        }
    }

    private void unregisterMediaImageDownloadReceiver() {
        if (mMediaImageDownloadReceiver != null) {
            // Called on a matching cover answer and in onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaImageDownloadReceiver);
        }
    }

    //=============================================================================================
    // Media Button receiver
    //=============================================================================================
    public static class MediaButtonReceiver extends BroadcastReceiver {

        /**
         * Turns media key releases into service intents. PAUSE and STOP both stop the player, PLAY
         * resumes the current player with no station bundle, and PLAY_PAUSE toggles. Key-down
         * events, other keys and other actions are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // The KeyEvent comes from the media button broadcast's extras.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only process Key-Up events for the following media keys
                // KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_STOP, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PLAY_PAUSE
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Log.i(TAG, "Media Button: PAUSE or STOP");
                            StationPlayerService.stop(context);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i(TAG, "Media Button: PLAY");
                            StationPlayerService.play(context);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.i(TAG, "Media Button: PLAY-PAUSE");
                            StationPlayerService.togglePlayStop(context);
                            break;
                    }
                }
            }
        }
    }
}
