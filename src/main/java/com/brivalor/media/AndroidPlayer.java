/*
 * Runs an Android MediaPlayer on its own looper thread and reports back to the thread that built
 * the wrapper. The constructor starts that thread, which creates AndroidPlayerHandler; the handler
 * queues MSG_START to itself, and processStart builds an optional FLV streaming proxy, extends the
 * stream URI, prepares synchronously and starts playback. release and setVolume cross to the
 * player thread as messages. State changes, errors and decoded metadata come back as messages to
 * AndroidPlayer.handleMessage, which hands them to the listener.
 */
package com.brivalor.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.brivalor.net.streaming.proxy.Proxy;
import com.brivalor.net.streaming.proxy.ProxyFactory;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.utils.Log;
import com.brivalor.util.Assert;
import com.brivalor.util.MediaContainer;
import com.brivalor.util.MimeType;
import com.brivalor.util.StringUtil;
import com.brivalor.util.TrackingUtil;

import java.io.IOException;
import java.util.Map;

/**
 * MediaPlayer wrapper
 */
class AndroidPlayer extends Handler {

    /**
     * Assigned on the player thread after construction returns, so setVolume called before then
     * sends nothing and is dropped. A release called before then is sent by the player thread.
     */
    private volatile AndroidPlayerHandler mAndroidPlayerHandler;
    /**
     * Written by release on the calling thread and read by the player thread just after the
     * handler is assigned; volatile makes that write visible across the two threads.
     */
    private volatile boolean mReleased;
    /**
     * When null, handleMessage discards every message from the player thread.
     */
    private final AndroidPlayerWrapperListener mListener;

    /**
     * Creates the wrapper
     */
    AndroidPlayer(final Context context, final Bundle mediaStreamBundle, AndroidPlayerWrapperListener listener, final float volume) {

        mListener = listener;

        Thread mediaPlayerThread = new Thread() {

            @Override
            public void run() {
                super.run();
                setName("AndroidPlayerWrapper");
                // Must precede creating AndroidPlayerHandler, which binds to the looper of the
                // thread that builds it; without it, that construction would throw on this new
                // thread.
                Looper.prepare();
                mAndroidPlayerHandler = new AndroidPlayerHandler(context, AndroidPlayer.this, mediaStreamBundle, volume);
                // A release called before the handler existed sent nothing: it is sent now.
                if (mReleased)
                    release();
                // Processes messages until processRelease calls quit, after which run returns and
                // the thread ends.
                Looper.loop();
            }
        };

        // The constructor returns without waiting, so the handler and the media player are built
        // later on the new thread.
        mediaPlayerThread.start();
    }

    public void release() {
        // Set before the null check so that, if the handler is not yet assigned, the player thread
        // sees the flag once it is and sends the release itself.
        mReleased = true;
        if (mAndroidPlayerHandler != null) {
            Message msg = mAndroidPlayerHandler.obtainMessage();
            msg.what = AndroidPlayerHandler.MSG_RELEASE;
            mAndroidPlayerHandler.sendMessage(msg);
        }
    }

    /**
     * Change the currentVolume.
     *
     * @param volume Volume value between 0.0f and 1.0f
     */
    public void setVolume(float volume) {

        if (mAndroidPlayerHandler != null) {
            Message msg = mAndroidPlayerHandler.obtainMessage();
            msg.what = AndroidPlayerHandler.MSG_SET_VOLUME;
            // The float is boxed to Float here and unboxed by the cast in
            // AndroidPlayerHandler.handleMessage.
            msg.obj = volume;
            mAndroidPlayerHandler.sendMessage(msg);
        }
    }

    /**
     * The current thread is the one that created the wrapper.
     */
    @Override
    public void handleMessage(Message msg) {

        if (mListener != null) {

            switch (msg.what) {

                case AndroidPlayerHandler.MSG_ON_META_DATA_RECEIVED:
                    mListener.onAndroidPlayerMetaDataReceived(this, (Map<String, Object>) msg.obj);
                    break;

                case AndroidPlayerHandler.MSG_ON_STATE_CHANGED:
                    mListener.onAndroidPlayerStateChanged(this, (AndroidPlayerState) msg.obj, null);
                    break;

                case AndroidPlayerHandler.MSG_ON_ERROR:
                    // An error reaches the listener as the ERROR state plus the error value, for
                    // example CONNECTION_FAILED after an IOException in processStart.
                    mListener.onAndroidPlayerStateChanged(this, AndroidPlayerState.ERROR, (MediaPlayerError) msg.obj);
                    break;

                default:
                    Assert.failUnhandledValue("AndroidPlayerWrapper", msg.what);
            }
        }
    }

    /**
     * Message handler executing in the sub thread.
     */
    private static class AndroidPlayerHandler extends Handler implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener, StreamContainerDecoder.MetaDataDecodedListener {

        /**
         * Codes for messages this handler receives from AndroidPlayer.
         */
        private static final int MSG_RELEASE = 1;
        private static final int MSG_SET_VOLUME = 2;
        private static final int MSG_START = 0;
        /**
         * Codes for messages sent to mMainHandler; they reuse the values 0 to 2, which works only
         * because each set goes to a different handler.
         */
        private static final int MSG_ON_ERROR = 1;
        private static final int MSG_ON_META_DATA_RECEIVED = 2;
        private static final int MSG_ON_STATE_CHANGED = 0;

        /**
         * Created in processStart; processRelease and processSetVolume use it without a null check
         * and rely on MSG_START being handled first.
         */
        private android.media.MediaPlayer mAndroidPlayer;
        private Context mContext;
        private Handler mMainHandler;
        private Bundle mMediaStreamBundle;
        private Proxy mStreamingProxy;
        /**
         * Applied after prepare in processStart and kept current by processSetVolume.
         */
        private float mVolume;

        /**
         * Creates the handler in the sub-thread
         */
        AndroidPlayerHandler(Context context, Handler mainHandler, Bundle mediaStreamBundle, float volume) {

            mContext = context;
            mMainHandler = mainHandler;
            mMediaStreamBundle = mediaStreamBundle;
            mVolume = volume;

            // Send a MSG_START
            Message msg = obtainMessage();
            msg.what = MSG_START;
            // Sent from the constructor, before AndroidPlayer can see this handler, so MSG_START
            // is queued ahead of any release or volume message; it runs once Looper.loop starts.
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_START:
                    processStart();
                    break;

                case MSG_RELEASE:
                    processRelease();
                    break;

                case MSG_SET_VOLUME:
                    processSetVolume((float) msg.obj);
                    break;

                default:
                    Assert.failUnhandledValue("AndroidPlayerWrapper", msg.what);
            }
        }

        /**
         * Creates the streaming proxy according to the media container and the MIME type.
         *
         * @return The streaming proxy to use
         */
        private Proxy createStreamingProxy() {

            // Stays null unless the container is FLV, in which case processStart opens the stream
            // URI directly.
            Proxy streamingProxy = null;

            MediaContainer mediaContainer = (MediaContainer)mMediaStreamBundle.getSerializable("MediaContainer");
            if (mediaContainer == MediaContainer.FLV) {
                final MimeType mimeType = (MimeType)mMediaStreamBundle.getSerializable("MimeType");

                switch (mimeType) {

                    case AUDIO_MPEG:
                        // MPEG audio goes through an HTTP proxy and AAC through an RTSP proxy;
                        // this handler, a MetaDataDecodedListener, is passed to the factory.
                        streamingProxy = ProxyFactory.createHttpProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.HttpServerType.RAW, this);
                        break;

                    case AUDIO_AAC:
                        streamingProxy = ProxyFactory.createRtspProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.RtspServerType.MPEG4_GENERIC, this);
                        break;

                    default:
                        Assert.failUnhandledValue("AndroidPlayerWrapper", mimeType);
                }

                final String userAgent = mMediaStreamBundle.getString("UserAgent");

                if (userAgent != null)
                    streamingProxy.getClient().setUserAgent(userAgent);

                // The proxy package's logging is turned off each time an FLV proxy is set up.
                Log.setEnabled(false);
            }

            return streamingProxy;
        }

        /**
         * Start playing the media stream.
         */
        private void processStart() {

            // The proxy is built before the media player because processStart later needs its
            // startAsync result as the data source.
            mStreamingProxy = createStreamingProxy();

            mAndroidPlayer = new android.media.MediaPlayer();
            mAndroidPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            mAndroidPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mAndroidPlayer.setOnErrorListener(this);
            mAndroidPlayer.setOnCompletionListener(this);

            notifyStateChanged(AndroidPlayerState.IDLE);

            Uri streamUri = mMediaStreamBundle.getParcelable("Uri");
            // Parameters are appended to the bundle's URI, so any query it already has is kept,
            // followed by uuid, banners and whatever appendLocationParams adds.
            if (streamUri != null && streamUri.toString() != null) {

                // Add the UUID
                Uri.Builder uriBuilder = streamUri.buildUpon();
                uriBuilder.appendQueryParameter("uuid", TrackingUtil.getLsidUuid(mContext));

                // Add the standard banners
                uriBuilder.appendQueryParameter("banners", "300x50,320x50");

                // Add the location
                TrackingUtil.appendLocationParams(mContext, uriBuilder);

                // Starts the proxy asynchronously
                String uriStr = uriBuilder.build().toString();
                if (mStreamingProxy != null)
                    uriStr = mStreamingProxy.startAsync(uriStr);

                try {

                    if (StringUtil.isNullOrEmpty(uriStr)) {
                        Assert.fail("AndroidPlayerWrapper", "NULL DataSource url.");
                        notifyError(MediaPlayerError.INVALID_MEDIA_URI);
                    } else {
                        mAndroidPlayer.setDataSource(uriStr);
                        notifyStateChanged(AndroidPlayerState.INITIALIZED);

                        notifyStateChanged(AndroidPlayerState.PREPARING);
                        // prepare blocks this thread until the stream is ready, so release and
                        // volume messages wait in the queue until it returns or throws.
                        mAndroidPlayer.prepare();
                        notifyStateChanged(AndroidPlayerState.PREPARED);

                        // mVolume still holds the construction volume here, since volume messages
                        // are only handled after processStart returns.
                        mAndroidPlayer.setVolume(mVolume, mVolume);

                        mAndroidPlayer.start();
                        if (mStreamingProxy != null)
                            mStreamingProxy.audioPlaybackDidStart();

                        notifyStateChanged(AndroidPlayerState.STARTED);
                    }

                } catch (IOException e) {
                    // A failed connection or read while setting the source or preparing maps to
                    // CONNECTION_FAILED; every other caught exception maps to UNKNOWN.
                    notifyError(MediaPlayerError.CONNECTION_FAILED);

                } catch (IllegalStateException e) {
                    notifyError(MediaPlayerError.UNKNOWN);
                    Assert.fail(e);

                } catch (IllegalArgumentException e) {
                    notifyError(MediaPlayerError.UNKNOWN);
                    Assert.fail(e);

                } catch (SecurityException e) {
                    notifyError(MediaPlayerError.UNKNOWN);
                    Assert.fail(e);
                }

            } else {
                Assert.fail("AndroidPlayerWrapper", "NULL stream URI.");
                notifyError(MediaPlayerError.INVALID_MEDIA_URI);
            }
        }

        /**
         * Release the underlying Android MediaPlayer and the streaming proxy, then quit the looper.
         */
        private void processRelease() {

            // The error listener is cleared first so an error raised while releasing does not send
            // an ERROR after END.
            mAndroidPlayer.setOnErrorListener(null);
            mAndroidPlayer.release();

            if (mStreamingProxy != null)
                mStreamingProxy.stop();

            notifyStateChanged(AndroidPlayerState.END);

            // Quitting ends Looper.loop in the thread's run; messages still queued, such as a
            // later volume change, are dropped.
            getLooper().quit();
        }

        private void processSetVolume(float volume) {
            mVolume = volume;
            mAndroidPlayer.setVolume(volume, volume);
        }

        /**
         * If the current media is a file, this listener is called when the media is fully played.
         */
        @Override
        public void onCompletion(android.media.MediaPlayer mediaPlayer) {
            com.brivalor.util.Log.e("AndroidPlayerWrapper", "onCompletion");
            // Reaching the end is reported as an error, so the listener sees ERROR with
            // UNEXPECTED_END_OF_MEDIA rather than a normal stop.
            notifyError(MediaPlayerError.UNEXPECTED_END_OF_MEDIA);
        }

        /**
         * Handle errors returned from the underlying Android MediaPlayer.
         */
        @Override
        public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {
            com.brivalor.util.Log.e("AndroidPlayerWrapper", "onError - what: " + what + " extra: " + extra);
            notifyError(MediaPlayerError.UNKNOWN);
            // Returning true marks the error as handled, so the MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        /**
         * Meta data decoded by the decoder.
         */
        @Override
        public void onMetaDataDecoded(Map<String, Object> metaData) {

            Message msg = mMainHandler.obtainMessage();
            msg.what = MSG_ON_META_DATA_RECEIVED;
            // The decoder's map object itself is passed on, not a copy.
            msg.obj = metaData;
            mMainHandler.sendMessage(msg);
        }

        /**
         * Notify the parent class that the state changed.
         */
        private void notifyStateChanged(AndroidPlayerState state) {
            Message msg = mMainHandler.obtainMessage();
            msg.what = MSG_ON_STATE_CHANGED;
            msg.obj = state;
            mMainHandler.sendMessage(msg);
        }

        /**
         * Notify the parent class an error occured.
         */
        private void notifyError(MediaPlayerError error) {
            Message msg = mMainHandler.obtainMessage();
            msg.what = MSG_ON_ERROR;
            msg.obj = error;
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * States reported by processStart in the order IDLE, INITIALIZED, PREPARING, PREPARED,
     * STARTED, and END by processRelease; ERROR comes only from AndroidPlayer.handleMessage for an
     * error message.
     */
    public enum AndroidPlayerState {
        END,
        ERROR,
        IDLE,
        INITIALIZED,
        PREPARED,
        PREPARING,
        STARTED
    }

    /**
     * Callbacks arrive on the thread that created the AndroidPlayer, through its handleMessage.
     */
    public interface AndroidPlayerWrapperListener {
        void onAndroidPlayerMetaDataReceived(AndroidPlayer player, Map<String, Object> metaData);
        void onAndroidPlayerStateChanged(AndroidPlayer player, AndroidPlayerState state, MediaPlayerError error);
    }
}
