/*
 * Wraps a client and a local server and gates the client's cue points through a lock-guarded
 * queue. The client thread adds cue points, while the callers of audioPlaybackDidStart and stop
 * flip the flags, so every path takes mLock. Listener calls are made with the lock held, in decode
 * order.
 */
package com.brivalor.net.streaming.proxy;

import com.brivalor.net.streaming.proxy.client.Client;
import com.brivalor.net.streaming.proxy.client.FlvClient;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.server.Server;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;

/**
 * A streaming proxy: its client fetches and demuxes the remote stream, its local server serves the
 * audio to the platform media player, and the decoded cue points go to the meta-data listener.
 *
 * Cue points decoded before audioPlaybackDidStart are held (the latest few) and handed on when
 * playback starts, so none is reported while the player is still connecting. Nothing is handed
 * on after stop. Built by ProxyFactory.
 */
public class Proxy {
    private static final String TAG = Proxy.class.getSimpleName();

    /**
     * Only the newest 16 held cue points are kept; when a 17th arrives, the oldest is dropped.
     */
    private static final int MAX_PENDING_META_DATA = 16;

    private final Client mClient;
    private final Server mServer;
    private final StreamContainerDecoder.MetaDataDecodedListener mMetaDataListener;

    /**
     * Guards the three flags and mPendingMetaData, touched by both the client thread and the
     * caller's threads.
     */
    private final Object mLock = new Object();
    private final ArrayDeque<Map<String, Object>> mPendingMetaData = new ArrayDeque<>();
    private boolean mPlaybackStarted;
    private boolean mStarted;
    private boolean mStopped;

    Proxy(ProxyFactory.ClientType clientType, Server server, StreamContainerDecoder.MetaDataDecodedListener metaDataListener) {
        mServer = server;
        mMetaDataListener = metaDataListener;

        // Every cue point the client decodes passes through this wrapper; the server receives the
        // decoded audio from the client directly, as its audio listener.
        StreamContainerDecoder.MetaDataDecodedListener metaDataGate = new StreamContainerDecoder.MetaDataDecodedListener() {
            @Override
            public void onMetaDataDecoded(Map<String, Object> metaData) {
                onClientMetaDataDecoded(metaData);
            }
        };

        switch (clientType) {
            case FLV_IV:
                mClient = new FlvClient(server, metaDataGate);
                break;

            default:
                throw new IllegalArgumentException("Unknown client type: " + clientType);
        }
    }

    /**
     * @return The client, to configure it before startAsync
     */
    public Client getClient() {
        return mClient;
    }

    /**
     * Starts the local server and the remote fetch. Returns at once.
     *
     * @param remoteUrl Remote stream URL
     * @return The local URL to play, or null if the proxy could not start
     */
    public String startAsync(String remoteUrl) {
        synchronized (mLock) {
            // mStarted is set even if the server then fails to start, so every later call returns
            // null.
            if (mStarted || mStopped || remoteUrl == null || remoteUrl.isEmpty())
                return null;
            mStarted = true;
        }

        String localUrl;
        try {
            // Started before the client, so a server failure returns before any remote fetch
            // begins.
            localUrl = mServer.start();
        } catch (IOException e) {
            Log.e(TAG, "Unable to start the local server", e);
            return null;
        }

        // When the fetch ends, the server is told, with the failure flag; the client makes no such
        // call after stop.
        mClient.start(remoteUrl, new Client.ClientListener() {
            @Override
            public void onClientEnded(Client client, boolean failed) {
                mServer.endOfStream(failed);
            }
        });

        Log.i(TAG, remoteUrl + " -> " + localUrl);
        return localUrl;
    }

    /**
     * The platform player started playing: hand on the held cue points, and the next ones as
     * they come.
     */
    public void audioPlaybackDidStart() {
        synchronized (mLock) {
            if (mStopped || mPlaybackStarted)
                return;

            // Set before the flush, so a repeated call returns at once and new cue points go
            // straight to the listener.
            mPlaybackStarted = true;

            // Delivered under the lock so that a cue point decoded meanwhile cannot overtake them.
            while (!mPendingMetaData.isEmpty()) {
                notifyMetaData(mPendingMetaData.removeFirst());
            }
        }
    }

    /**
     * Stops the client and the server. Bounded wait for their threads.
     */
    public void stop() {
        synchronized (mLock) {
            if (mStopped)
                return;
            mStopped = true;
            mPendingMetaData.clear();
        }

        // Called outside mLock: the client's stop waits for its thread, and that thread may need
        // mLock to hand on a cue point before it can end.
        mClient.stop();
        mServer.stop();
    }

    private void onClientMetaDataDecoded(Map<String, Object> metaData) {
        synchronized (mLock) {
            if (mStopped)
                return;

            // Runs on the client thread; held cue points reach the listener on the thread that
            // calls audioPlaybackDidStart instead.
            if (mPlaybackStarted) {
                notifyMetaData(metaData);
            } else {
                mPendingMetaData.addLast(metaData);
                while (mPendingMetaData.size() > MAX_PENDING_META_DATA) {
                    mPendingMetaData.removeFirst();
                }
            }
        }
    }

    /**
     * Called with mLock held.
     */
    private void notifyMetaData(Map<String, Object> metaData) {
        // A listener exception is logged and swallowed, so it cannot end the decode on the client
        // thread or leave held cue points undelivered.
        if (mMetaDataListener != null) {
            try {
                mMetaDataListener.onMetaDataDecoded(metaData);
            } catch (RuntimeException e) {
                Log.e(TAG, "Meta-data listener failed", e);
            }
        }
    }
}
