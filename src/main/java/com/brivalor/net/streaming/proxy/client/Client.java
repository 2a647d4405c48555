/*
 * Defines what a Proxy relies on from a client: a background start with a URL and a listener, a
 * stop from any thread, and an optional User-Agent that subclasses read when building the request.
 */
package com.brivalor.net.streaming.proxy.client;

/**
 * Fetches a remote stream on its own thread and feeds its container decoder.
 */
public abstract class Client {

    /**
     * Volatile because it is set on the caller's thread and read on the client thread when the
     * request is built.
     */
    private volatile String mUserAgent;

    /**
     * Sets the User-Agent sent with the stream request. Only used by a later start.
     *
     * @param userAgent User agent, or null for the platform default
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Starts fetching the stream in the background. Returns at once.
     *
     * @param remoteUrl Stream URL
     * @param listener  Told once when the stream ends, whatever the reason
     */
    public abstract void start(String remoteUrl, ClientListener listener);

    /**
     * Stops fetching and waits (bounded) for the client thread to end. No listener call follows.
     */
    public abstract void stop();

    public interface ClientListener {
        /**
         * @param failed True when the stream could not be fetched or decoded, false when it ended
         *               normally
         */
        void onClientEnded(Client client, boolean failed);
    }
}
