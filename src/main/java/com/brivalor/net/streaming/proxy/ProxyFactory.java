/*
 * Maps each requested server kind to a server instance and hands it to a Proxy, which then builds
 * the client for the client type. An unknown kind of either throws IllegalArgumentException.
 */
package com.brivalor.net.streaming.proxy;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.server.RawHttpServer;
import com.brivalor.net.streaming.proxy.server.RtspServer;

/**
 * Builds streaming proxies: a client that fetches and demuxes the remote stream, paired with a
 * local server that the platform media player reads.
 */
public final class ProxyFactory {

    /**
     * Only static factory methods; no instances.
     */
    private ProxyFactory() {
    }

    /**
     * Creates a proxy whose local server speaks HTTP.
     *
     * @param clientType       Remote stream type
     * @param serverType       How the audio is served
     * @param metaDataListener Receives the decoded cue points, on a proxy thread
     */
    public static Proxy createHttpProxy(ClientType clientType, HttpServerType serverType, StreamContainerDecoder.MetaDataDecodedListener metaDataListener) {
        // A null serverType makes the switch throw NullPointerException; RAW is the only HTTP kind
        // and maps to RawHttpServer.
        switch (serverType) {
            case RAW:
                return new Proxy(clientType, new RawHttpServer(), metaDataListener);

            default:
                throw new IllegalArgumentException("Unknown HTTP server type: " + serverType);
        }
    }

    /**
     * Creates a proxy for the RTSP server types. MPEG4_GENERIC is served by a stand-in (see
     * RtspServer).
     *
     * @param clientType       Remote stream type
     * @param serverType       How the audio is served
     * @param metaDataListener Receives the decoded cue points, on a proxy thread
     */
    public static Proxy createRtspProxy(ClientType clientType, RtspServerType serverType, StreamContainerDecoder.MetaDataDecodedListener metaDataListener) {
        // MPEG4_GENERIC is the only RTSP kind and maps to RtspServer; the client type is checked
        // afterwards, in the Proxy constructor.
        switch (serverType) {
            case MPEG4_GENERIC:
                return new Proxy(clientType, new RtspServer(), metaDataListener);

            default:
                throw new IllegalArgumentException("Unknown RTSP server type: " + serverType);
        }
    }

    /**
     * Remote stream types.
     */
    public enum ClientType {
        /** FLV over HTTP */
        FLV_IV
    }

    /**
     * Local HTTP server types.
     */
    public enum HttpServerType {
        /** The MP3 elementary stream, as is */
        RAW
    }

    /**
     * Local RTSP server types.
     */
    public enum RtspServerType {
        /** AAC (RFC 3640 payload); served by a stand-in, see RtspServer */
        MPEG4_GENERIC
    }
}
