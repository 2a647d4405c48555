/*
 * Holds the two listeners for a container demuxer and gives subclasses notify methods that forward
 * to them. A subclass such as FlvDecoder only parses and calls notifyAudioConfigDecoded,
 * notifyAudioFrameDecoded or notifyMetaDataDecoded. Either listener may be null, and then that
 * kind of output is dropped. The nested enum and interfaces define what a listener receives.
 */
package com.brivalor.net.streaming.proxy.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Base class of the stream container demuxers. A decoder reads a container stream, hands the
 * audio it carries to an AudioDataDecodedListener and the decoded meta-data (cue points) to a
 * MetaDataDecodedListener. Both listeners are called on the thread that runs decode().
 */
public abstract class StreamContainerDecoder {

    /**
     * Fixed at construction, so a demuxer cannot switch listeners partway through a stream.
     */
    private final AudioDataDecodedListener mAudioDataDecodedListener;
    private final MetaDataDecodedListener mMetaDataDecodedListener;

    protected StreamContainerDecoder(AudioDataDecodedListener audioDataDecodedListener, MetaDataDecodedListener metaDataDecodedListener) {
        mAudioDataDecodedListener = audioDataDecodedListener;
        mMetaDataDecodedListener = metaDataDecodedListener;
    }

    /**
     * Reads the container until the end of the stream. Blocks; closing the stream from another
     * thread ends it with an IOException.
     *
     * @param in Container stream
     * @throws IOException On a read failure or a stream that is not of this container type
     */
    public abstract void decode(InputStream in) throws IOException;

    /**
     * The null checks let a caller that wants only audio, or only meta-data, pass null for the
     * other listener.
     */
    protected void notifyAudioConfigDecoded(AudioCodec codec, byte[] config) {
        if (mAudioDataDecodedListener != null)
            mAudioDataDecodedListener.onAudioConfigDecoded(codec, config);
    }

    protected void notifyAudioFrameDecoded(AudioCodec codec, byte[] data, int offset, int length) {
        if (mAudioDataDecodedListener != null)
            mAudioDataDecodedListener.onAudioFrameDecoded(codec, data, offset, length);
    }

    protected void notifyMetaDataDecoded(Map<String, Object> metaData) {
        if (mMetaDataDecodedListener != null)
            mMetaDataDecodedListener.onMetaDataDecoded(metaData);
    }

    /**
     * Audio codecs a container may carry.
     */
    public enum AudioCodec {
        /**
         * FlvDecoder reports every sound format other than MP3 and AAC as OTHER, with its payload
         * still encoded.
         */
        AAC,
        MP3,
        OTHER
    }

    /**
     * Receives the audio elementary stream.
     */
    public interface AudioDataDecodedListener {
        /**
         * Decoder configuration (for AAC, the AudioSpecificConfig). The array is not reused.
         */
        void onAudioConfigDecoded(AudioCodec codec, byte[] config);

        /**
         * One audio access unit (AAC) or a run of whole frames (MP3). The bytes are only valid
         * during the call.
         */
        void onAudioFrameDecoded(AudioCodec codec, byte[] data, int offset, int length);
    }

    /**
     * Receives the decoded meta-data. For a cue point the map holds its "name", "time", "type"
     * and "parameters" (itself a map of the cue point fields), as carried by the stream.
     */
    public interface MetaDataDecodedListener {
        /**
         * FlvDecoder passes a map newly built for each cue-point tag, in the key order the stream
         * used.
         */
        void onMetaDataDecoded(Map<String, Object> metaData);
    }
}
