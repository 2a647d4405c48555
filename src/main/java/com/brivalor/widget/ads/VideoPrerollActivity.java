package com.brivalor.widget.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.brivalor.util.AnimUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.MimeType;
import com.brivalor.widget.R;

import java.util.ArrayList;

/**
 * Displays a video preroll ad.
 */
public class VideoPrerollActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = VideoPrerollActivity.class.getSimpleName();

    private Bundle mAdBundle;
    private AudioManager mAudioManager;
    private Uri mClickThroughUri;
    private Uri mClickTrackingUri;
    private View mLoadingView;
    /** The position saved in onPause, -1 before the first pause. */
    private int mSeek = -1;
    private VideoView mVideoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Transient focus is requested for the video and abandoned in onDestroy.
        // onAudioFocusChange ignores changes, so playback continues after a focus loss.
        mAudioManager.requestAudioFocus(VideoPrerollActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Read "intent extras"
        int layout = R.layout.widgetlib_adinterstitial_video;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAdBundle = bundle.getBundle("AdBundle");
            layout = bundle.getInt("LayoutResId", layout);
        }

        // AdBundle is required. The lines below read LinearAdBundle from it without a null check.
        Assert.assertNotNull("EXTRA_ADBUNDLE must be set.", mAdBundle);
        setContentView(layout);

        mLoadingView = findViewById(android.R.id.progress);

        // Video
        mVideoView = (VideoView) findViewById(R.id.widgetLib_ad_videoView);

        Bundle linearAdBundle = mAdBundle.getBundle("LinearAdBundle");
        // Both click URIs are optional and may be null.
        mClickTrackingUri = linearAdBundle.getParcelable("VideoClickTrackingUri");
        mClickThroughUri = linearAdBundle.getParcelable("VideoClickThroughUri");

        // Click through
        View clickThroughView = findViewById(R.id.widgetLib_ad_button_clickThrough);
        if (clickThroughView != null) {
            // The button is hidden when there is neither a tracking URI nor a click-through URI.
            if (mClickThroughUri == null && mClickTrackingUri == null) {
                clickThroughView.setVisibility(View.GONE);
            }
            else {
                clickThroughView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tracking fires on every click. The activity stays open when there is
                        // only a tracking URI.
                        AdsUtil.trackAsync(mClickTrackingUri);
                        if (mClickThroughUri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, mClickThroughUri);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        }

        // Close button
        View closeButton = findViewById(R.id.widgetLib_ad_button_close);
        if (closeButton != null) {
            closeButton.requestFocus();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // First start, or resume from the position saved in onPause()
        if (mSeek < 0) {
            // Notify the first impression
            AdsUtil.notifyImpression(mAdBundle);

            // Download and prepare
            Uri videoUri = getVideoUri();
            Log.w("Ads interstitial", TAG + ": Buffering video preroll: " + videoUri);

            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setKeepScreenOn(true);
            // Playback starts in onPrepared, which also hides the loading view.
            mVideoView.setVideoURI(videoUri);
            mVideoView.requestFocus();
        }
        else {
            // Continue playback
            mVideoView.requestFocus();
            // Resume seeks to the millisecond position saved in onPause and starts without waiting
            // for onPrepared.
            mVideoView.seekTo(mSeek);
            mVideoView.start();
        }
    }


    @Override
    protected void onPause() {
        // Save the playback position, restored in onResume()
        mVideoView.pause();
        // This position is in milliseconds (0 while still buffering) and tells onResume to seek
        // rather than start over.
        mSeek = mVideoView.getCurrentPosition();
        setLoading(true);

        super.onPause();
    }


    @Override
    public void onDestroy() {
        // This runs before mLoadingView is cleared below, because setLoading uses it.
        setLoading(true);

        // Release audio focus
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
        }

        // Release VideoView
        if (mVideoView != null) {
            // Playback stops before the listeners are detached, so no callback reaches a view that
            // is being released.
            mVideoView.stopPlayback();

            mVideoView.setOnClickListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);

            mVideoView = null;
        }

        mLoadingView = null;

        super.onDestroy();
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.w("Ads interstitial", TAG + ": Buffering completed. Starting video.");
        mVideoView.start();
        setLoading(false);
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("Ads interstitial", TAG + ": Video error what/extra: " + what + "/" + extra);
        finish();
        // Returning true marks the error as handled, so no completion callback follows. The
        // activity finishes only once.
        return true;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Do nothing.
    }


    /**
     * Get the VAST video MediaBundle from AdBundle.
     *
     * @param adBundle VAST elements encapsulated in a Bundle
     * @return First media Bundle of MIME type MimeType.VIDEO_MP4 or null
     */
    public static Bundle getVideoAdMediaBundle(Bundle adBundle) {
        // Only the first MP4 entry is taken and other MIME types are skipped. The result is null
        // if any level is missing or the list is empty.
        Bundle videoAdMediaBundle = null;

        if (adBundle != null) {
            Bundle linearAdBundle = adBundle.getBundle("LinearAdBundle");

            if (linearAdBundle != null) {
                ArrayList<Bundle> mediaBundleArrayList = linearAdBundle.getParcelableArrayList("MediaBundleArrayList");
                if (mediaBundleArrayList != null && mediaBundleArrayList.size() != 0) {
                    for (Bundle mediaBundle : mediaBundleArrayList) {
                        MimeType mimeType = (MimeType) mediaBundle.getSerializable("MimeType");
                        if (mimeType == MimeType.VIDEO_MP4) {
                            videoAdMediaBundle = mediaBundle;
                            break;
                        }
                    }
                }
            }
        }

        return videoAdMediaBundle;
    }


    /**
     * Get the URI of the video ad to play.
     *
     * @return URI of the video ad to play | null
     */
    private Uri getVideoUri() {
        Bundle videoAdMediaBundle = getVideoAdMediaBundle(mAdBundle);
        // Null when the ad has no MP4 media. setVideoURI then receives null.
        return null == videoAdMediaBundle ? null : videoAdMediaBundle.getParcelable("Uri");
    }


    /**
     * Set loading transition state.
     *
     * @param loading When true, the loading view fades in, otherwise it fades out
     */
    private void setLoading(boolean loading) {
        if (loading) {
            AnimUtil.fadeIn(this, mLoadingView);
        } else {
            AnimUtil.fadeOut(this, mLoadingView);
        }
    }
}
