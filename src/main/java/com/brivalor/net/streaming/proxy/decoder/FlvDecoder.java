/*
 * Parses an FLV byte stream from a blocking InputStream. decode validates the header once, then
 * loops over tags, each preceded by a 4-byte previous-tag-size field. Each tag body is read into
 * the reusable mTagData buffer and routed by type. Audio goes to decodeAudioTag, which strips the
 * FLV audio header and hands codec payloads to the base-class notifiers; script data goes to
 * decodeScriptDataTag, which parses AMF0 with Amf0Decoder. Listeners receive slices of mTagData,
 * which the next tag overwrites, and any read failure or oversized tag ends decode with an
 * IOException.
 */
package com.brivalor.net.streaming.proxy.decoder;

import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * FLV demuxer: header, then tags. Audio tags (8) go to the audio listener (MP3 frames, or AAC
 * AudioSpecificConfig and raw access units); script-data tags (18) are decoded as AMF0, and
 * "onCuePoint" objects go to the meta-data listener. Video and other tags are skipped.
 */
public class FlvDecoder extends StreamContainerDecoder {
    private static final String TAG = FlvDecoder.class.getSimpleName();

    private static final int TAG_TYPE_AUDIO = 8;
    private static final int TAG_TYPE_SCRIPT_DATA = 18;

    /** Bit of the tag type byte that marks an encrypted (filtered) tag. */
    private static final int TAG_FILTER_MASK = 0x20;

    /**
     * Values of the 4-bit SoundFormat field, which is the high nibble of an audio tag's first
     * byte.
     */
    private static final int SOUND_FORMAT_MP3 = 2;
    private static final int SOUND_FORMAT_AAC = 10;
    private static final int SOUND_FORMAT_MP3_8KHZ = 14;

    /**
     * Values of an AAC audio tag's second byte.
     */
    private static final int AAC_PACKET_TYPE_SEQUENCE_HEADER = 0;
    private static final int AAC_PACKET_TYPE_RAW = 1;

    /** Largest tag accepted (the field allows 16 MB); larger ones mean a corrupt stream. */
    private static final int MAX_TAG_DATA_SIZE = 1024 * 1024;

    /**
     * Grows on demand and never shrinks; it also serves as scratch space for the skipped tag-size
     * and timestamp bytes.
     */
    private byte[] mTagData = new byte[4096];

    public FlvDecoder(AudioDataDecodedListener audioDataDecodedListener, MetaDataDecodedListener metaDataDecodedListener) {
        super(audioDataDecodedListener, metaDataDecodedListener);
    }

    @Override
    public void decode(InputStream in) throws IOException {
        // decode never closes in; the stream stays owned by the caller.
        DataInputStream dataIn = new DataInputStream(in);

        readHeader(dataIn);

        while (true) {
            // Previous tag size. A stream may end cleanly here, and only here.
            int first = dataIn.read();
            // A -1 before the first size byte is a clean end; a stream cut inside the next three
            // bytes makes readFully throw EOFException instead.
            if (first < 0)
                break;
            dataIn.readFully(mTagData, 0, 3);

            // A stream that ends right after the tag-size field is also treated as a clean end.
            int tagType = dataIn.read();
            if (tagType < 0)
                break;

            // readU24 throws EOFException on a cut here, so only the two checks above end quietly.
            int dataSize = readU24(dataIn);
            // Timestamp (24 bits + 8 extended bits) and stream id (24 bits), not needed here.
            dataIn.readFully(mTagData, 0, 7);

            // Checked before the buffer grows, so a corrupt size cannot force a 16 MB allocation.
            if (dataSize > MAX_TAG_DATA_SIZE)
                throw new IOException("FLV tag too large: " + dataSize);

            // Doubling keeps reallocations few; for example, a 5000-byte tag with the initial
            // 4096-byte buffer allocates max(5000, 8192) = 8192.
            if (mTagData.length < dataSize)
                mTagData = new byte[Math.max(dataSize, 2 * mTagData.length)];
            dataIn.readFully(mTagData, 0, dataSize);

            // The body has already been read, so skipping keeps the stream aligned on the next
            // tag.
            if ((tagType & TAG_FILTER_MASK) != 0) {
                Log.w(TAG, "Skipping an encrypted tag");
                continue;
            }

            // The low five bits hold the type, so the filter bit and the two top bits do not
            // affect routing.
            switch (tagType & 0x1F) {
                case TAG_TYPE_AUDIO:
                    decodeAudioTag(mTagData, dataSize);
                    break;

                case TAG_TYPE_SCRIPT_DATA:
                    decodeScriptDataTag(mTagData, dataSize);
                    break;

                default:
                    // Video and unknown tags carry nothing the proxy uses.
                    break;
            }
        }
    }

    /**
     * Requires the "FLV" signature and reads the big-endian header size from bytes 5 to 8; bytes 3
     * and 4 are not checked. Header bytes beyond the 9 read here are skipped so that the first
     * tag-size field lines up.
     */
    private void readHeader(DataInputStream dataIn) throws IOException {
        byte[] header = new byte[9];
        try {
            dataIn.readFully(header);
        } catch (EOFException e) {
            // Turns an immediate end of stream into an IOException with a clearer message.
            throw new IOException("Empty or truncated FLV stream");
        }

        if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
            throw new IOException("Not an FLV stream");

        long dataOffset = ((long) (header[5] & 0xFF) << 24) | ((header[6] & 0xFF) << 16)
                | ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
        // The upper bound reuses the tag limit so an absurd offset is rejected before any
        // skipping.
        if (dataOffset < 9 || dataOffset > MAX_TAG_DATA_SIZE)
            throw new IOException("Invalid FLV header size: " + dataOffset);

        // A later version may have a longer header.
        long toSkip = dataOffset - 9;
        while (toSkip > 0) {
            // skip may return 0 without being at the end, so one read both detects a real end and
            // still makes progress.
            long skipped = dataIn.skip(toSkip);
            if (skipped <= 0) {
                if (dataIn.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            toSkip -= skipped;
        }
    }

    private void decodeAudioTag(byte[] data, int size) {
        if (size < 1)
            return;

        // Only the high nibble, SoundFormat, is used; the low nibble is ignored.
        int soundFormat = (data[0] >> 4) & 0x0F;

        switch (soundFormat) {
            case SOUND_FORMAT_MP3:
            case SOUND_FORMAT_MP3_8KHZ:
                // A tag holding only the header byte carries no frame data and is not forwarded.
                if (size > 1)
                    notifyAudioFrameDecoded(AudioCodec.MP3, data, 1, size - 1);
                break;

            case SOUND_FORMAT_AAC:
                if (size < 2)
                    return;
                int packetType = data[1] & 0xFF;
                if (packetType == AAC_PACKET_TYPE_SEQUENCE_HEADER) {
                    // Copied because a config listener may keep the array, while frame data is
                    // only lent for the call.
                    byte[] config = new byte[size - 2];
                    System.arraycopy(data, 2, config, 0, config.length);
                    notifyAudioConfigDecoded(AudioCodec.AAC, config);
                } else if (packetType == AAC_PACKET_TYPE_RAW && size > 2) {
                    notifyAudioFrameDecoded(AudioCodec.AAC, data, 2, size - 2);
                }
                break;

            default:
                // Other formats are forwarded without their header byte; a 1-byte tag passes
                // length 0.
                notifyAudioFrameDecoded(AudioCodec.OTHER, data, 1, size - 1);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void decodeScriptDataTag(byte[] data, int size) {
        try {
            // Script data is a name value followed by its argument, for example the string
            // onCuePoint followed by an object.
            Amf0Decoder amf = new Amf0Decoder(data, 0, size);
            Object name = amf.readValue();
            // A tag that holds only the name yields a null value.
            Object value = amf.hasRemaining() ? amf.readValue() : null;

            if ("onCuePoint".equals(name)) {
                if (value instanceof Map) {
                    notifyMetaDataDecoded((Map<String, Object>) value);
                } else {
                    Log.w(TAG, "onCuePoint without an object: " + value);
                }
            } else {
                Log.d(TAG, "Script data ignored: " + name);
            }

        } catch (IOException e) {
            // A bad script tag is dropped; the audio goes on.
            Log.w(TAG, "Malformed script data tag: " + e.getMessage());
        }
    }

    private int readU24(DataInputStream dataIn) throws IOException {
        int b0 = dataIn.readUnsignedByte();
        int b1 = dataIn.readUnsignedByte();
        int b2 = dataIn.readUnsignedByte();
        // Big-endian 24-bit value; for example, bytes 00 10 00 give 4096.
        return (b0 << 16) | (b1 << 8) | b2;
    }
}
