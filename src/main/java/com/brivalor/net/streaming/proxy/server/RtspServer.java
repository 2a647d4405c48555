/*
 * Plain stand-in for the RTSP server of RtspServerType.MPEG4_GENERIC (AAC as the RTP payload of
 * RFC 3640): no stream here is AAC over RTSP, and a real RTSP/RTP server would outgrow its one
 * caller. It speaks no RTSP and drops the audio; its local URL answers over the same plain HTTP
 * as the MP3 path.
 */
package com.brivalor.net.streaming.proxy.server;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder.AudioCodec;

/**
 * Stand-in of the RTSP server (see the note at the top of the file).
 */
public class RtspServer extends Server {

    /**
     * This type is sent for the local URL even though no audio is ever queued.
     */
    @Override
    protected String getContentType() {
        return "audio/aac";
    }

    @Override
    protected String getFileExtension() {
        // The extension ends the random path, so the URL looks like an .aac file.
        return ".aac";
    }

    /**
     * Because both callbacks ignore their input, enqueue is never called; a reader waits until the
     * upstream ends and then receives 502 or 503.
     */
    @Override
    public void onAudioConfigDecoded(AudioCodec codec, byte[] config) {
        // No audio is served.
    }

    @Override
    public void onAudioFrameDecoded(AudioCodec codec, byte[] data, int offset, int length) {
        // No audio is served.
    }
}
