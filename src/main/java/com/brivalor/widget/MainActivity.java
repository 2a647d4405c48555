/*
 * Hosts the app as a chain of full-screen fragments: config parsing, an optional uninstall screen,
 * an optional update screen, an optional privacy-policy screen, then the main widget.
 * mApplicationState holds the current step; loadNextScreen advances it, skips steps whose factory
 * returns null, and stays at 4 once the main screen is reached. The step and the main widget's tag
 * are saved and restored, so a recreated activity neither restarts the chain nor loses the widget
 * that handles new intents. extractIntentArgs turns a launch intent into main-widget args, both
 * when the main fragment is created and in onNewIntent.
 */
package com.brivalor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.net.DownloadService;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.TrackingUtil;

public abstract class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * -1 means no screen yet; the first loadNextScreen moves it to 0.
     */
    private int mApplicationState = -1;
    /**
     * Set in createMainAppFragmentInternal; onNewIntent uses it to find the main widget.
     */
    private String mMainWidgetTag;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the volume to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When savedInstanceState == null, it means it's the first launch
        if (savedInstanceState == null) {
            // Prefetch the advertising id
            prefetchAdvertisingId();

            // Create the bitmap memory cache fragment
            initBitmapMemoryCache();

            // Launch the first screen
            loadNextScreen();
        } else {
            // On recreation the fragment manager restores the fragments itself, so only the step
            // and the tag are read back here.
            mApplicationState = savedInstanceState.getInt("AppState");
            mMainWidgetTag = savedInstanceState.getString("MainWidgetTag");
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainWidget mainWidget = (MainWidget) getSupportFragmentManager().findFragmentByTag(mMainWidgetTag);
        if (mainWidget != null) {
            // An intent without this extra gets false, so a relaunch into a running app does not
            // start playback unless asked; extractIntentArgs would otherwise default autoplay to
            // true.
            if (!intent.hasExtra("autoplay")) {
                intent.putExtra("autoplay", false);
            }

            // Rebuild the widget params from the new intent
            Bundle mainWidgetArgs = extractIntentArgs(intent);
            mainWidget.onNewIntent(mainWidgetArgs);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AppState", mApplicationState);
        outState.putString("MainWidgetTag", mMainWidgetTag);
    }

    protected void onDestroy() {
        // Stop the services only when the activity is really stopping, not
        // during screen orientation changes.
        if (isFinishing()) {
            // Stop the background services
            SleepService.stopService(this);
            DownloadService.stopService(this);
            StationPlayerService.stopService(this);
            WeatherService.stopService(this);
        }

        super.onDestroy();
    }

    public void onBackPressed() {
        // Back is decided only when the player service replies; the Handler delivers that reply on
        // the thread that created it.
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // The listener detaches itself, so only one reply is acted on.
                resultReceiverWrapper.setListener(null);

                // Do not exit the app if its playing
                MediaPlayerState playerState = (MediaPlayerState) resultData.getSerializable("com.brivalor.media.extra.mediaplayerstate");
                switch (playerState) {
                    case BUFFERING:
                    case CONNECTING:
                    case PAUSED:
                    case PLAYING:
                        // Buffering, connecting, paused or playing sends the task to the
                        // background instead of finishing, so playback can continue; any other
                        // state gets normal back handling.
                        moveTaskToBack(false);
                        break;

                    default:
                        MainActivity.super.onBackPressed();
                        break;
                }
            }
        });

        // Request the player state
        StationPlayerService.sync(this, resultReceiver);
    }


    public void loadNextScreen() {
        // Example: at step 0 with no uninstall request, step 1 returns null and the recursive call
        // moves on to 2; at step 4, another call makes 5, which is clamped back to 4 without
        // replacing the screen.
        ++mApplicationState;
        if (mApplicationState > 4) {
            mApplicationState = 4;
        } else {
            Fragment fragment = null;

            switch (mApplicationState) {
                case 0:
                    fragment = createAppConfigParserFragment();
                    break;

                case 1:
                    fragment = createAppUninstallFragment();
                    break;

                case 2:
                    fragment = createAppUpdateFragment();
                    break;

                case 3:
                    fragment = createPrivacyPolicyFragment();
                    break;

                case 4:
                    fragment = createMainAppFragmentInternal();
                    break;

                default:
                    Assert.failUnhandledValue(TAG, mApplicationState);
                    break;
            }

            if (fragment != null) {
                // commitAllowingStateLoss lets a step advance even after state has been saved, at
                // the risk of losing that transaction if the activity is later restored.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragment, makeFragmentTag(fragment))
                        .commitAllowingStateLoss();
            } else {
                // Each recursive call raises the step, and the clamp above ends the chain once the
                // step passes 4.
                loadNextScreen();
            }
        }
    }


    private void prefetchAdvertisingId() {
        // Called only on first launch; the returned value is not used here.
        TrackingUtil.getAdvertisingId(this);
    }


    private void initBitmapMemoryCache() {
        // Add the retained fragment holding the bitmap cache
        Fragment fragment = new BitmapCacheRetainFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added without a container view, so it has no UI; getBitmapMemoryCache finds it again by
        // this same tag.
        ft.add(fragment, MainActivity.class.getSimpleName() + ".BitmapCacheRetainFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * Return the bitmap memory cache kept by the retained fragment.
     */
    public BitmapMemoryCache getBitmapMemoryCache() {
        // Relies on initBitmapMemoryCache having run on first launch and on the fragment being
        // retained after that.
        BitmapCacheRetainFragment frag = (BitmapCacheRetainFragment) getSupportFragmentManager()
                .findFragmentByTag(MainActivity.class.getSimpleName() + ".BitmapCacheRetainFragment");
        return frag.getMemoryCache();
    }

    private String makeFragmentTag(Fragment fragment) {
        // The simple class name is the tag, so two fragments of the same class would share one
        // tag.
        return fragment.getClass().getSimpleName();
    }

    protected Fragment createAppConfigParserFragment() {
        return new AppLoadingParseConfigFragment();
    }

    protected Fragment createPrivacyPolicyFragment() {
        // Returning null makes loadNextScreen skip this step.
        if (!AppLoadingPrivacyPolicyFragment.isPrivacyPolicyAccepted(this)) {
            return new AppLoadingPrivacyPolicyFragment();
        }

        return null;
    }

    protected Fragment createAppUninstallFragment() {
        TritonApp tritonApp = (TritonApp) getApplicationContext();
        // A missing flag reads as false, which skips the uninstall step.
        boolean uninstallRequested = tritonApp.getAppBundle().getBoolean("UninstallApp");
        if (uninstallRequested) {
            return new AppLoadingAppUninstallFragment();
        }

        return null;
    }


    protected Fragment createAppUpdateFragment() {
        TritonApp tritonApp = (TritonApp) getApplicationContext();
        // A missing MinVersion reads as 0.
        int minCodeVersion = tritonApp.getAppBundle().getInt("MinVersion");
        if (!AppLoadingAppUpdateFragment.isAppVersionValid(this, minCodeVersion)) {
            return new AppLoadingAppUpdateFragment();
        }

        return null;
    }


    private Bundle extractIntentArgs(Intent intent) {
        Bundle mainWidgetArgs = new Bundle();
        boolean autoPlay = true;
        String firstStationId = null;

        // Start from the main launcher
        String intentAction = intent.getAction();
        // The launcher path reads plain extras, and autoplay defaults to true when the extra is
        // absent.
        if (Intent.ACTION_MAIN.equals(intentAction)) {
            autoPlay = intent.getBooleanExtra("autoplay", true);
            firstStationId = intent.getStringExtra("stationid");

            // App links
        } else if (Intent.ACTION_VIEW.equals(intentAction)) {
            Uri launchedUri = intent.getData();

            if (launchedUri != null) {
                // Autoplay
                try {
                    String autoPlayStr = launchedUri.getQueryParameter("autoplay");
                    if (autoPlayStr != null) {
                        // Boolean.valueOf is true only for "true", ignoring case, so values such
                        // as "1" or "yes" turn autoplay off.
                        autoPlay = Boolean.valueOf(autoPlayStr);
                    }
                } catch (ClassCastException ex) {
                    Assert.fail(ex);
                }

                // Station id
                firstStationId = launchedUri.getQueryParameter("stationid");
            }
        }

        // Screenshots screen
        else if ("com.brivalor.activity.action.TAKE_SCREENSHOTS".equals(intentAction)) {
            String dirName = intent.getStringExtra("TdScreenShotsDir");
            firstStationId = intent.getStringExtra("stationid");

            // Add to the Widget args, not the main args
            mainWidgetArgs.putString("TdScreenShotsDir", dirName);
        }


        // Both keys are written on every path; an action that matches no branch gives AutoPlay
        // true and a null FirstStationId.
        mainWidgetArgs.putBoolean("AutoPlay", autoPlay);
        mainWidgetArgs.putString("FirstStationId", firstStationId);

        return mainWidgetArgs;
    }

    protected abstract Fragment createMainAppFragment();

    protected Fragment createMainAppFragmentInternal() {
        Fragment fragment = createMainAppFragment();

        Bundle intentArgs = extractIntentArgs(getIntent());
        // The intent values are merged into the fragment's existing arguments, overwriting keys
        // with the same name, so createMainAppFragment must return a fragment that already has an
        // arguments Bundle.
        fragment.getArguments().putAll(intentArgs);
        mMainWidgetTag = makeFragmentTag(fragment);

        return fragment;
    }

    /**
     * Uri that points on the config file.
     */
    public static Uri getAppConfigUri(Context context) {
        // The config location is read from a string resource rather than fixed in code.
        String uriStr = context.getResources().getString(R.string.widgetLib_appConfigReleaseUri);

        return Uri.parse(uriStr);
    }

    /**
     * This Fragment encapsulates a BitmapMemoryCache and keeps this memory cache
     * on activity restarts.
     */
    public static class BitmapCacheRetainFragment extends Fragment {
        private final BitmapMemoryCache mBitmapCache;

        /**
         * Constructor.
         */
        @SuppressLint("NewApi")
        public BitmapCacheRetainFragment() {
            // Use 1/8th of the available memory for this memory cache.
            long maxCacheMemoryBytes = Runtime.getRuntime().maxMemory() / 8L;

            // The cache takes an int size, so the value must fit; one eighth of the heap fits for
            // any heap under 16 GB.
            Assert.assertTrue(maxCacheMemoryBytes < Integer.MAX_VALUE);
            mBitmapCache = new BitmapMemoryCache((int) maxCacheMemoryBytes);
        }


        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Prevent this fragment from being destroyed when a change in
            // device configuration forces an activity to be recreated.
            setRetainInstance(true);
        }


        /**
         * Return the memory cache.
         */
        public BitmapMemoryCache getMemoryCache() {
            return mBitmapCache;
        }
    }
}
