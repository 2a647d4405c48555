/*
 * Checks the streaming proxy end to end and the FLV decoder on its own. The first test points a
 * proxy at the test server's stream and reads the local HTTP response the proxy serves. It checks
 * that this response carries bare MP3 bytes, that cue points are held back until
 * audioPlaybackDidStart(), and that stop() ends the response quickly. The second test builds a
 * small FLV byte stream by hand with tag() and script(). It then checks which audio frames and cue
 * points FlvDecoder hands to its two listeners.
 */
package com.brivalor.net.streaming.proxy;

import com.brivalor.device.Device;
import com.brivalor.net.streaming.proxy.decoder.FlvDecoder;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The streaming proxy on the stand-in's FLV stream, and the FLV/AMF0 demux rules. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    @Test
    public void servesTheStreamsMp3AndHandsOnItsCuePointsOncePlaybackStarts() throws Exception {
        Device.startServer();
        // Synchronized so that the listener, which may be called off the test thread, and the
        // assertions here can share the list.
        List<Map<String, Object>> cuePoints = Collections.synchronizedList(new ArrayList<>());
        Proxy proxy = ProxyFactory.createHttpProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.HttpServerType.RAW, cuePoints::add);
        proxy.getClient().setUserAgent("ProxyTest");
        // startAsync returns the local URL to read from. The remote address is the test server's
        // loopback port with the SAMPLEFM path.
        String localUrl = proxy.startAsync("http://" + StandInServer.LOOPBACK_IP + ":" + Device.server().getPort() + "/SAMPLEFM");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(localUrl).openConnection();
            // A 5 second read timeout keeps a stalled stream from hanging the test.
            connection.setReadTimeout(5000);
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.getInputStream();
            byte[] served = new byte[2048];
            // Reads until the 2048-byte buffer is full or the stream ends. read() may return fewer
            // bytes than asked, so n advances by each count.
            for (int n = 0, read = 0; n < served.length && read >= 0; n += read)
                read = in.read(served, n, served.length - n);
            // The MP3 frames as in the file, without the FLV tags around them
            byte[] mp3 = Files.readAllBytes(Paths.get("stubs/data/streams/SAMPLEFM/audio.mp3"));
            // indexOfSubList looks for the served bytes as one unbroken run inside the MP3 file.
            // That only holds if no FLV tag bytes were mixed into the response.
            assertTrue(Collections.indexOfSubList(toList(mp3), toList(served)) >= 0);

            // The first cue point came before the audio, and waits for the playback.
            assertEquals(0, cuePoints.size());
            // Releasing the held cue point is synchronous: it is in the list right after this call
            // returns.
            proxy.audioPlaybackDidStart();
            assertEquals(1, cuePoints.size());
            assertEquals("track", cuePoints.get(0).get("name"));
            assertEquals(0.0, cuePoints.get(0).get("time"));
            // The cue point's parameters are a nested map, and cue_title is read from it.
            assertEquals("Morning Placeholder", ((Map<?, ?>) cuePoints.get(0).get("parameters")).get("cue_title"));

            // The stop ends the local response at once.
            proxy.stop();
            long stopped = System.nanoTime();
            try {
                // Drains whatever was already sent. The loop ends on end of stream, or on the
                // IOException below when the connection is closed.
                while (in.read(served) >= 0) {
                    // What was sent before the stop
                }
            } catch (IOException e) {
                // Closed
            }
            // The drain must finish within 3 seconds of stop(), under the 5 second read timeout. A
            // response left open would time out after about 5 seconds and fail this check.
            assertTrue(System.nanoTime() - stopped < 3_000_000_000L);
            // No further cue point is handed on after the stop.
            assertEquals(1, cuePoints.size());
        } finally {
            // Stops again so that the proxy ends even when an assertion above fails.
            proxy.stop();
        }
    }

    /**
     * Boxes the bytes so that Collections.indexOfSubList can compare the two arrays.
     */
    private static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes)
            list.add(b);
        return list;
    }

    @Test
    public void demuxDropsBadScriptTagsAndSkipsVideoAndEncryptedTags() throws IOException {
        ByteArrayOutputStream flv = new ByteArrayOutputStream();
        // The 9-byte FLV header: signature, version 1, a flags byte, and the header length 9. The
        // first tag follows the header directly.
        flv.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9});
        // Tag type 9 is video. Its bytes must be skipped without ever reaching the audio listener.
        tag(flv, 9, new byte[] {0x17, 0, 0});
        // A malformed script value: an object whose first key claims four bytes but only two
        // follow. This cue point is dropped.
        tag(flv, 18, script("onCuePoint", new byte[] {3, 0, 4, 'n', 'a'}));
        // An audio tag with the 0x20 bit set in its type byte. As an encrypted tag it is skipped,
        // so its bytes [9, 9] appear nowhere in the output.
        tag(flv, 8 | 0x20, new byte[] {0x2F, 9, 9});
        // A plain MP3 audio tag. The decoder drops its first byte, the audio header, and reports
        // [1, 2, 3].
        tag(flv, 8, new byte[] {0x2F, 1, 2, 3});
        ByteArrayOutputStream ecmaArray = new ByteArrayOutputStream();
        DataOutputStream amf = new DataOutputStream(ecmaArray);
        // An AMF0 ECMA array: marker 8, a 4-byte count of 2, then key/value pairs whose keys are
        // writeUTF strings (a 2-byte length, then the text).
        amf.writeByte(8);
        amf.writeInt(2);
        amf.writeUTF("name");
        // Marker 2 is an AMF0 string value; marker 3 below opens a nested object.
        amf.writeByte(2);
        amf.writeUTF("ad");
        amf.writeUTF("parameters");
        amf.writeByte(3);
        amf.writeUTF("ad_vast_url");
        amf.writeByte(2);
        amf.writeUTF("http://ads.example/vast/instream-samplefm.xml");
        // Two end markers, each an empty key followed by 9. The first closes the parameters object
        // and the second closes the array.
        amf.write(new byte[] {0, 0, 9, 0, 0, 9});
        tag(flv, 18, script("onCuePoint", ecmaArray.toByteArray()));
        // A well-formed but empty onMetaData object. The expected count below shows it is not
        // handed to the listener.
        tag(flv, 18, script("onMetaData", new byte[] {3, 0, 0, 9}));
        // In the AAC tags the byte after the audio header separates a configuration packet (0),
        // reported through onAudioConfigDecoded, from a frame (1). Both header bytes are dropped
        // from the data.
        tag(flv, 8, new byte[] {(byte) 0xAF, 0, 0x12, 0x10});
        tag(flv, 8, new byte[] {(byte) 0xAF, 1, 7, 7});

        List<String> audio = new ArrayList<>();
        List<Map<String, Object>> metaData = new ArrayList<>();
        new FlvDecoder(new StreamContainerDecoder.AudioDataDecodedListener() {
            @Override
            public void onAudioConfigDecoded(StreamContainerDecoder.AudioCodec codec, byte[] config) {
                audio.add(codec + " config " + Arrays.toString(config));
            }

            @Override
            public void onAudioFrameDecoded(StreamContainerDecoder.AudioCodec codec, byte[] data, int offset, int length) {
                audio.add(codec + " " + Arrays.toString(Arrays.copyOfRange(data, offset, offset + length)));
            }
        }, metaData::add).decode(new ByteArrayInputStream(flv.toByteArray()));

        // Only the three playable tags remain, in stream order; the video, encrypted and script
        // tags left no trace.
        assertEquals(Arrays.asList("MP3 [1, 2, 3]", "AAC config [18, 16]", "AAC [7, 7]"), audio);
        // One cue point: the malformed one and the onMetaData tag were not handed on.
        assertEquals(1, metaData.size());
        assertEquals("ad", metaData.get(0).get("name"));
        assertEquals("http://ads.example/vast/instream-samplefm.xml", ((Map<?, ?>) metaData.get(0).get("parameters")).get("ad_vast_url"));
    }

    /**
     * Builds a script tag body: the name as an AMF0 string (marker 2, then writeUTF), followed by
     * the raw value bytes.
     */
    private static byte[] script(String name, byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF(name);
        out.write(value);
        return bytes.toByteArray();
    }

    /** Writes the previous tag size, then the tag. */
    private static void tag(ByteArrayOutputStream flv, int type, byte[] data) throws IOException {
        // Each tag is preceded by a previous-tag size, written as 0 every time. The tag header is
        // then a type byte, a 3-byte big-endian data size and seven zero bytes, followed by the
        // data.
        DataOutputStream out = new DataOutputStream(flv);
        out.writeInt(0);
        out.writeByte(type);
        out.write(new byte[] {(byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(new byte[7]);
        out.write(data);
    }
}
