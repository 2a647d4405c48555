/*
 * Runs one HTTP fetch on a daemon thread and feeds the body through a StopAwareInputStream into an
 * FlvDecoder, whose listeners get the audio and cue points. The live connection and stream are
 * published under mLock so stop can take them and close them from another thread. Whichever of
 * stop and the fetch's finally takes them first closes them; the other finds null. The end
 * listener is called only if stop was not.
 */
package com.brivalor.net.streaming.proxy.client;

import com.brivalor.net.streaming.proxy.decoder.FlvDecoder;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an FLV stream over HTTP and demuxes it with an FlvDecoder.
 */
public class FlvClient extends Client {
    private static final String TAG = FlvClient.class.getSimpleName();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * Upper bound on how long stop waits for the client thread; the thread is a daemon, so one
     * still running after that does not keep the JVM alive.
     */
    private static final long JOIN_TIMEOUT_MS = 2000;

    private final StreamContainerDecoder.AudioDataDecodedListener mAudioDataDecodedListener;
    private final StreamContainerDecoder.MetaDataDecodedListener mMetaDataDecodedListener;

    /**
     * Guards mThread, mConnection, mInputStream and mStopped, shared by the client thread and the
     * callers of start and stop.
     */
    private final Object mLock = new Object();
    private Thread mThread;
    private HttpURLConnection mConnection;
    private InputStream mInputStream;
    private boolean mStopped;

    public FlvClient(StreamContainerDecoder.AudioDataDecodedListener audioDataDecodedListener, StreamContainerDecoder.MetaDataDecodedListener metaDataDecodedListener) {
        mAudioDataDecodedListener = audioDataDecodedListener;
        mMetaDataDecodedListener = metaDataDecodedListener;
    }

    @Override
    public void start(final String remoteUrl, final ClientListener listener) {
        synchronized (mLock) {
            // A stop before start also rules out starting, since mStopped never resets.
            if (mThread != null || mStopped)
                throw new IllegalStateException("FlvClient can only be started once");

            mThread = new Thread("FlvClient") {
                @Override
                public void run() {
                    boolean failed = fetch(remoteUrl);

                    boolean stopped;
                    synchronized (mLock) {
                        // Read under mLock, so once stop has set the flag the listener is never
                        // called.
                        stopped = mStopped;
                    }
                    if (!stopped && listener != null)
                        listener.onClientEnded(FlvClient.this, failed);
                }
            };
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    @Override
    public void stop() {
        final Thread thread;
        final HttpURLConnection connection;
        final InputStream in;
        synchronized (mLock) {
            // The flag is set and the fields emptied in one locked step, so fetch either sees the
            // stop before publishing a resource, or has already published it for this method to
            // close.
            mStopped = true;
            thread = mThread;
            connection = mConnection;
            in = mInputStream;
            mConnection = null;
            mInputStream = null;
        }

        if (connection != null || in != null) {
            // Closing unblocks a pending read. Some implementations make close wait for that read
            // to return, so it runs on its own thread and stop stays bounded by the join below.
            Thread closer = new Thread("FlvClient-close") {
                @Override
                public void run() {
                    close(connection, in);
                }
            };
            closer.setDaemon(true);
            closer.start();
        }

        // Skipped when stop runs on the client thread itself, for instance from the listener,
        // since joining itself would only wait out the timeout.
        if (thread != null && thread != Thread.currentThread()) {
            // Wakes a thread blocked in an interruptible wait; blocking reads are ended by the
            // close above.
            thread.interrupt();
            try {
                thread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the client thread.
     *
     * @return True on failure
     */
    private boolean fetch(String remoteUrl) {
        // Stays true unless the decoder returns normally; the early returns give their own result,
        // false when the client was stopped.
        boolean failed = true;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // No response cache: the body is a live stream read as it arrives.
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            String userAgent = getUserAgent();
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);

            // Published only if stop has not run yet; otherwise the fetch ends quietly with false.
            synchronized (mLock) {
                if (mStopped)
                    return false;
                mConnection = connection;
            }

            // The request goes out here, after publishing, so a concurrent stop can disconnect a
            // connect in progress.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                Log.w(TAG, "HTTP " + responseCode + " for " + remoteUrl);
                return true;
            }

            Log.i(TAG, "Connected: " + remoteUrl + " (" + connection.getContentType() + ")");

            InputStream in = connection.getInputStream();
            synchronized (mLock) {
                // Stop already took and closed the connection but never saw this stream, so it is
                // closed here.
                if (mStopped) {
                    in.close();
                    return false;
                }
                mInputStream = in;
            }

            // decode returns at end of stream; after stop, the wrapper throws instead, which lands
            // in the catch below.
            new FlvDecoder(mAudioDataDecodedListener, mMetaDataDecodedListener).decode(new StopAwareInputStream(in));
            Log.i(TAG, "End of stream");
            failed = false;

        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a malformed URL scheme (ClassCastException) and the like.
            synchronized (mLock) {
                // After stop, an exception from the closed or stopped stream is expected and not
                // logged.
                if (!mStopped)
                    Log.w(TAG, "Stream failed: " + e);
            }
        } finally {
            HttpURLConnection connection;
            InputStream in;
            synchronized (mLock) {
                // Still set only if stop did not take them; otherwise both are null and close does
                // nothing.
                connection = mConnection;
                in = mInputStream;
                mConnection = null;
                mInputStream = null;
            }
            close(connection, in);
        }

        return failed;
    }

    /**
     * Ends the decode at the next read once stopped, for platforms where closing the connection
     * does not abort a read in progress.
     */
    private class StopAwareInputStream extends FilterInputStream {

        StopAwareInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            checkStopped();
            return super.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            checkStopped();
            int count = super.read(buffer, offset, length);
            // Checked after the read too, so bytes arriving after stop never reach the decoder;
            // FilterInputStream.read(byte[]) also lands in this method.
            checkStopped();
            return count;
        }

        private void checkStopped() throws IOException {
            synchronized (mLock) {
                if (mStopped)
                    throw new IOException("Client stopped");
            }
        }
    }

    private static void close(HttpURLConnection connection, InputStream in) {
        // The stream is closed before the connection is disconnected; either may be null.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Already closing
            }
        }

        if (connection != null)
            connection.disconnect();
    }
}
