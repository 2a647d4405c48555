/*
 * Runs a loopback HTTP server with its own accept thread and one daemon thread per connection, all
 * sharing a chunk queue guarded by mLock. The decoder thread fills the queue through a subclass's
 * listener calls into enqueue, and connection threads drain it in serveAudio. endOfStream and stop
 * set flags and wake waiters with notifyAll. start must be called once before a player can
 * connect; stop closes every socket and joins the accept thread. Session numbers ensure that only
 * the latest GET takes chunks.
 */
package com.brivalor.net.streaming.proxy.server;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Local HTTP server (loopback, ephemeral port) that serves the audio a client decodes to the
 * platform media player, as one close-delimited response.
 *
 * The decoded audio is queued in chunks and the queue is bounded: whatever nobody reads in time,
 * or everything while nobody is connected, is dropped oldest first. So the upstream is read at
 * its own pace whether or not a player reads the local URL, and a player that connects gets the
 * most recent audio. One player is served at a time: a new GET takes over from the previous one.
 */
public abstract class Server implements StreamContainerDecoder.AudioDataDecodedListener {
    /**
     * An instance field, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /** Audio kept for a late or slow reader (about 10 s of a 48 kbps stream). */
    private static final int MAX_BUFFERED_BYTES = 64 * 1024;
    /**
     * A request head longer than this is cut off; only its first line is used.
     */
    private static final int MAX_REQUEST_HEAD_BYTES = 8 * 1024;
    /**
     * Used both as the listen backlog and as the cap on open connections.
     */
    private static final int MAX_CONNECTIONS = 8;
    /**
     * Applies to every read on the socket, including the request head; socket timeouts do not
     * cover writes.
     */
    private static final int REQUEST_TIMEOUT_MS = 10000;
    /**
     * Bounds each wait; the loop rechecks its conditions after every slice even without a notify.
     */
    private static final long WAIT_SLICE_MS = 500;
    /**
     * stop waits at most this long for the accept thread to exit.
     */
    private static final long JOIN_TIMEOUT_MS = 2000;

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Object mLock = new Object();
    /**
     * Chunks in arrival order; mBufferedBytes always equals the sum of their lengths while under
     * mLock.
     */
    private final ArrayDeque<byte[]> mChunks = new ArrayDeque<>();
    /**
     * Open accepted sockets, kept so stop can close them and unblock connection threads.
     */
    private final Set<Socket> mSockets = new HashSet<>();
    /**
     * A random path per instance, so only the URL returned by start reaches the audio.
     */
    private final String mPath;

    private int mBufferedBytes;
    /**
     * The only session allowed to read; each new GET replaces it, which makes older serveAudio
     * loops return.
     */
    private long mActiveSession;
    /**
     * Counter for session ids; the first reader gets 1, so the initial mActiveSession of 0 never
     * matches a reader.
     */
    private long mLastSession;
    /**
     * Set by endOfStream; after it, enqueue ignores audio and readers finish once the queue
     * drains.
     */
    private boolean mEnded;
    /**
     * Selects 502 instead of 503 for a reader that got no audio before the end.
     */
    private boolean mFailed;
    /**
     * Permanent once set: start refuses, enqueue drops audio, and readers return.
     */
    private boolean mStopped;

    private ServerSocket mServerSocket;
    private Thread mAcceptThread;

    protected Server() {
        mPath = "/" + UUID.randomUUID().toString() + getFileExtension();
    }

    /**
     * @return The MIME type of the served audio
     */
    protected abstract String getContentType();

    /**
     * @return The file extension of the local URL, with its dot
     */
    protected abstract String getFileExtension();

    /**
     * Binds the server and starts accepting connections.
     *
     * @return The local URL of the audio stream
     */
    public String start() throws IOException {
        synchronized (mLock) {
            // A stopped server cannot restart, because its queue and sockets have been torn down.
            if (mServerSocket != null || mStopped)
                throw new IllegalStateException("Server can only be started once");

            mServerSocket = new ServerSocket(0, MAX_CONNECTIONS, InetAddress.getByName("127.0.0.1"));

            mAcceptThread = new Thread(getClass().getSimpleName() + "-accept") {
                @Override
                public void run() {
                    acceptLoop();
                }
            };
            // A daemon thread, so a server that is never stopped does not keep the JVM alive.
            mAcceptThread.setDaemon(true);
            mAcceptThread.start();

            return "http://127.0.0.1:" + mServerSocket.getLocalPort() + mPath;
        }
    }

    /**
     * The upstream ended: readers get what is queued, then the response ends.
     *
     * @param failed True if the upstream failed
     */
    public void endOfStream(boolean failed) {
        synchronized (mLock) {
            // mFailed is overwritten on each call, so the last call decides the status.
            mEnded = true;
            mFailed = failed;
            // Wakes readers blocked on an empty queue so they can finish.
            mLock.notifyAll();
        }
    }

    /**
     * Closes the server and every connection.
     */
    public void stop() {
        Thread acceptThread;
        synchronized (mLock) {
            mStopped = true;
            // Queued audio is discarded, and readers return without sending it.
            mChunks.clear();
            mBufferedBytes = 0;
            mLock.notifyAll();

            acceptThread = mAcceptThread;
            // Closing the server socket makes accept throw, which ends acceptLoop.
            closeQuietly(mServerSocket);
            for (Socket socket : mSockets) {
                closeQuietly(socket);
            }
            mSockets.clear();
        }

        // Skips the join when stop runs on the accept thread itself, which would otherwise wait on
        // itself for the whole timeout.
        if (acceptThread != null && acceptThread != Thread.currentThread()) {
            try {
                acceptThread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Queues a chunk of audio for the reader, dropping the oldest chunks beyond the bound.
     * Chunks are served whole, so each should start on a frame boundary.
     */
    protected void enqueue(byte[] chunk) {
        synchronized (mLock) {
            if (mStopped || mEnded)
                return;

            mChunks.addLast(chunk);
            mBufferedBytes += chunk.length;

            // The newest chunk is always kept, even if it alone exceeds the bound. For example,
            // with 60 KB queued, adding 8 KB gives 68 KB, so the oldest chunks are dropped until
            // the total is at most 64 KB.
            while (mBufferedBytes > MAX_BUFFERED_BYTES && mChunks.size() > 1) {
                mBufferedBytes -= mChunks.removeFirst().length;
            }

            mLock.notifyAll();
        }
    }

    private void acceptLoop() {
        while (true) {
            final Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                // Closed by stop()
                break;
            }

            synchronized (mLock) {
                // Connections beyond MAX_CONNECTIONS are closed at once, without a response.
                if (mStopped || mSockets.size() >= MAX_CONNECTIONS) {
                    closeQuietly(socket);
                    continue;
                }
                // Registered before the thread starts, so stop can close the socket even if the
                // thread has not run yet.
                mSockets.add(socket);
            }

            Thread connectionThread = new Thread(getClass().getSimpleName() + "-connection") {
                @Override
                public void run() {
                    try {
                        handleConnection(socket);
                    } catch (IOException e) {
                        Log.d(TAG, "Connection ended: " + e.getMessage());
                    } finally {
                        // The finally block also covers early returns from handleConnection after
                        // a status reply.
                        closeQuietly(socket);
                        synchronized (mLock) {
                            mSockets.remove(socket);
                        }
                    }
                }
            };
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private void handleConnection(Socket socket) throws IOException {
        // A client that sends no complete head within this time causes a SocketTimeoutException.
        socket.setSoTimeout(REQUEST_TIMEOUT_MS);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();

        String requestLine = readRequestHead(in);
        // The connection closed before a blank line, so no response is written.
        if (requestLine == null)
            return;

        // The request line is METHOD PATH VERSION, and only the first two fields are used.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            writeStatus(out, "400 Bad Request");
            return;
        }

        String method = parts[0];
        String path = parts[1];
        int queryIdx = path.indexOf('?');
        // The query is dropped, so the path matches with or without one.
        if (queryIdx >= 0)
            path = path.substring(0, queryIdx);

        if (!path.equals(mPath)) {
            writeStatus(out, "404 Not Found");
            return;
        }

        // HEAD receives the same headers as GET without waiting for audio.
        if (method.equals("HEAD")) {
            writeHead(out);
            return;
        }

        if (!method.equals("GET")) {
            writeStatus(out, "405 Method Not Allowed");
            return;
        }

        Log.i(TAG, "Player connected");
        serveAudio(out);
    }

    /**
     * Streams the queued audio until the upstream ends, the server stops, the reader goes away or
     * a newer reader takes over. The head is sent with the first chunk, so an upstream that fails
     * before any audio gives a 502 instead.
     */
    private void serveAudio(OutputStream out) throws IOException {
        // Claiming a new session and notifying makes an older reader's wait loop see
        // mActiveSession change and return, which hands the queue to the newest GET.
        final long session;
        synchronized (mLock) {
            session = ++mLastSession;
            mActiveSession = session;
            mLock.notifyAll();
        }

        boolean headSent = false;

        while (true) {
            byte[] chunk;
            String failureStatus = null;

            synchronized (mLock) {
                // Waits in slices, so a missed notify delays the reader by at most WAIT_SLICE_MS.
                while (mChunks.isEmpty() && !mEnded && !mStopped && mActiveSession == session) {
                    try {
                        mLock.wait(WAIT_SLICE_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // A reader that lost its session, or any reader of a stopped server, leaves
                // without writing even if chunks remain.
                if (mStopped || mActiveSession != session)
                    return;

                // Reached with an empty queue only after the end, because the wait loop exits on
                // empty only for end, stop or a lost session.
                if (mChunks.isEmpty()) {
                    // Ended and drained
                    chunk = null;
                    // 503 means a clean end with no audio for this reader; a reader that already
                    // received audio just sees the connection close.
                    failureStatus = mFailed ? "502 Bad Gateway" : "503 Service Unavailable";
                } else {
                    chunk = mChunks.removeFirst();
                    mBufferedBytes -= chunk.length;
                }
            }

            if (chunk == null) {
                if (!headSent)
                    writeStatus(out, failureStatus);
                return;
            }

            if (!headSent) {
                writeHead(out);
                headSent = true;
            }

            // Writes happen outside the lock, so a slow reader does not block enqueue.
            out.write(chunk);
            out.flush();
        }
    }

    /**
     * @return The request line, or null if the request is incomplete
     */
    private static String readRequestHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;

        // The head is capped at 8 KB; on reaching the cap, whatever has been read is parsed for
        // the request line.
        while (head.size() < MAX_REQUEST_HEAD_BYTES) {
            int b = in.read();
            if (b < 0)
                return null;
            head.write(b);

            // Looks for CRLF CRLF, accepting bare LF line ends too.
            if (b == '\n') {
                // matched counts line ends with only CR bytes between them; for example, "GET /
                // HTTP/1.0" followed by CR LF CR LF reaches 2 on the final LF.
                ++matched;
                if (matched == 2)
                    break;
            } else if (b != '\r') {
                matched = 0;
            }
        }

        String headStr = new String(head.toByteArray(), ASCII);
        int lineEnd = headStr.indexOf('\n');
        // trim removes the CR left before the LF.
        return (lineEnd < 0 ? headStr : headStr.substring(0, lineEnd)).trim();
    }

    private void writeHead(OutputStream out) throws IOException {
        // HTTP/1.0 with no Content-Length, so the body ends when the connection closes.
        String head = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: " + getContentType() + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes(ASCII));
        out.flush();
    }

    /**
     * Every error reply has an empty body and closes the connection.
     */
    private static void writeStatus(OutputStream out, String status) throws IOException {
        String response = "HTTP/1.0 " + status + "\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(response.getBytes(ASCII));
        out.flush();
    }

    private static void closeQuietly(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // Ignored
        }
    }
}
