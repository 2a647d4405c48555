/*
 * Stand-in for the RTSP server of RtspServerType.MPEG4_GENERIC (RTP payload of RFC 3640). A real
 * RTSP/RTP server would outgrow its one caller, so this stand-in serves the AAC stream as ADTS
 * frames (audio/aac) over the same plain local HTTP server as the MP3 path, which
 * android.media.MediaPlayer also plays. It speaks no RTSP.
 */
package com.brivalor.net.streaming.proxy.server;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder.AudioCodec;
import com.brivalor.net.streaming.proxy.utils.Log;

/**
 * Serves the AAC stream of an FLV source as ADTS over HTTP (see the note at the top of the file).
 */
public class RtspServer extends Server {

    private static final int ADTS_HEADER_SIZE = 7;
    private static final int MAX_ADTS_FRAME_SIZE = 0x1FFF;

    private static final int AOT_AAC_LC = 2;
    private static final int AOT_SBR = 5;
    private static final int AOT_PS = 29;
    private static final int AOT_ESCAPE = 31;
    private static final int SAMPLING_FREQUENCY_INDEX_EXPLICIT = 15;

    /** ADTS profile (audio object type - 1), or -1 until a usable AudioSpecificConfig came. */
    private int mProfile = -1;
    private int mSamplingFrequencyIndex;
    private int mChannelConfiguration;

    @Override
    protected String getContentType() {
        return "audio/aac";
    }

    @Override
    protected String getFileExtension() {
        return ".aac";
    }

    @Override
    public void onAudioConfigDecoded(AudioCodec codec, byte[] config) {
        if (codec != AudioCodec.AAC || config.length < 2) {
            return;
        }

        int audioObjectType = (config[0] >> 3) & 0x1F;
        int samplingFrequencyIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
        int channelConfiguration = (config[1] >> 3) & 0x0F;

        if (audioObjectType == AOT_ESCAPE || samplingFrequencyIndex == SAMPLING_FREQUENCY_INDEX_EXPLICIT) {
            // ADTS cannot signal these.
            Log.w(TAG, "Unsupported AudioSpecificConfig, audio dropped");
            mProfile = -1;
            return;
        }

        // HE-AAC (SBR, PS) goes out as AAC LC at the core rate; decoders find the SBR data
        // themselves.
        if (audioObjectType == AOT_SBR || audioObjectType == AOT_PS)
            audioObjectType = AOT_AAC_LC;

        mProfile = (audioObjectType - 1) & 0x03;
        mSamplingFrequencyIndex = samplingFrequencyIndex;
        mChannelConfiguration = channelConfiguration;
    }

    @Override
    public void onAudioFrameDecoded(AudioCodec codec, byte[] data, int offset, int length) {
        if (codec != AudioCodec.AAC || mProfile < 0)
            return;

        int frameLength = ADTS_HEADER_SIZE + length;
        if (frameLength > MAX_ADTS_FRAME_SIZE) {
            Log.w(TAG, "AAC frame too large for ADTS: " + length);
            return;
        }

        byte[] frame = new byte[frameLength];
        // Sync word, MPEG-4, layer 0, no CRC
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((mProfile << 6) | (mSamplingFrequencyIndex << 2) | ((mChannelConfiguration >> 2) & 0x01));
        frame[3] = (byte) (((mChannelConfiguration & 0x03) << 6) | ((frameLength >> 11) & 0x03));
        frame[4] = (byte) ((frameLength >> 3) & 0xFF);
        // Buffer fullness 0x7FF (variable rate), one raw data block
        frame[5] = (byte) (((frameLength & 0x07) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        System.arraycopy(data, offset, frame, ADTS_HEADER_SIZE, length);

        enqueue(frame);
    }
}
