/*
 * Serves only MP3 audio: each MP3 payload is copied and queued through Server.enqueue, and any
 * other codec is dropped with one warning per server.
 */
package com.brivalor.net.streaming.proxy.server;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder.AudioCodec;
import com.brivalor.net.streaming.proxy.utils.Log;

/**
 * Serves the MP3 elementary stream as is (audio/mpeg over plain HTTP).
 */
public class RawHttpServer extends Server {

    /**
     * Set on the first non-MP3 frame, so a stream of such frames logs only once.
     */
    private boolean mUnsupportedCodecLogged;

    @Override
    protected String getContentType() {
        return "audio/mpeg";
    }

    @Override
    protected String getFileExtension() {
        return ".mp3";
    }

    @Override
    public void onAudioConfigDecoded(AudioCodec codec, byte[] config) {
        // MP3 needs no decoder configuration.
    }

    @Override
    public void onAudioFrameDecoded(AudioCodec codec, byte[] data, int offset, int length) {
        if (codec == AudioCodec.MP3) {
            // Copied because the decoder overwrites its buffer with the next tag once this call
            // returns.
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            enqueue(chunk);
        } else if (!mUnsupportedCodecLogged) {
            mUnsupportedCodecLogged = true;
            Log.w(TAG, "Audio dropped, the raw server only serves MP3: " + codec);
        }
    }
}
