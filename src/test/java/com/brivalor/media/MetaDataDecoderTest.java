/*
 * Checks that MetaDataDecoder reports nothing once cancel() or release() has been called. A
 * recording listener turns each callback into a string. The test drives time through Device's
 * waits, so each step compares the calls recorded after the decoder has had time to report.
 */
package com.brivalor.media;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.brivalor.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MetaDataDecoder's promise to its player: nothing is reported after cancel() or release(). */
@RunWith(RobolectricTestRunner.class)
public class MetaDataDecoderTest {
    @After
    public void endApp() {
        // JUnit runs this after every test, including a failing one, so each test starts with a
        // fresh Device.
        Device.end();
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mCalls = new ArrayList<>();

    private final MetaDataDecoder.MetaDataDecoderListener mListener = new MetaDataDecoder.MetaDataDecoderListener() {
        @Override
        public void onMetaDataDecoderAdReceived(MetaDataDecoder decoder, Bundle ad) {
            mCalls.add("ad received");
        }

        @Override
        public void onMetaDataDecoderAdUpdated(MetaDataDecoder decoder, Bundle ad) {
            mCalls.add("ad updated");
        }

        @Override
        public void onMetaDataDecoderMediaReceived(MetaDataDecoder decoder, Bundle media) {
            mCalls.add("received " + media.getString("Title"));
        }

        @Override
        public void onMetaDataDecoderMediaUpdated(MetaDataDecoder decoder, Bundle media) {
            // An update whose bundle has NpeDone set is recorded with an " (NPE)" suffix, so the
            // record shows whether the update carried it.
            mCalls.add("updated " + media.getString("Title") + (media.getBoolean("NpeDone") ? " (NPE)" : ""));
        }
    };

    /** A track cue point as the proxy decodes it from the stand-in stream. */
    private static Map<String, Object> track(String title, String songId) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cue_title", title);
        parameters.put("track_artist_name", "The Test Patterns");
        // Each track gets its own now-playing URL, built from its songId.
        parameters.put("track_nowplaying_url", "http://npe.example/static/song/" + songId + ".json");
        Map<String, Object> cuePoint = new HashMap<>();
        cuePoint.put("name", "track");
        cuePoint.put("time", 0.0);
        cuePoint.put("parameters", parameters);
        return cuePoint;
    }

    @Test
    public void silentAfterCancelAndRelease() {
        Device.startServer();
        Device device = new Device();
        MetaDataDecoder decoder = new MetaDataDecoder(mApp, mListener);

        // Cancelled before it is decoded
        decoder.decodeAsync(track("Morning Placeholder", "tr-301"));
        // cancel() comes straight after decodeAsync with no looper run in between, so nothing may
        // be reported even after a second of waiting.
        decoder.cancel();
        device.waitSeconds(1);
        assertEquals(Arrays.asList(), mCalls);

        // Decoded and enhanced; a repeat is dropped
        decoder.decodeAsync(track("Morning Placeholder", "tr-301"));
        decoder.decodeAsync(track("Morning Placeholder", "tr-301"));
        // Waits for two calls, then half a second more so that a third, from the repeated track,
        // would have had time to appear.
        waitUntil(device, () -> mCalls.size() >= 2);
        device.waitSeconds(0.5);
        assertEquals(Arrays.asList("received Morning Placeholder", "updated Morning Placeholder (NPE)"), mCalls);

        // Cancelled while the enhancer runs: no update follows
        mCalls.clear();
        decoder.decodeAsync(track("Lorem Ipsum Groove", "tr-302"));
        // Idling the main looper delivers the received call before cancel(), so the cancel lands
        // while the update is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        decoder.cancel();
        device.waitSeconds(2);
        assertEquals(Arrays.asList("received Lorem Ipsum Groove"), mCalls);

        // After release() a new decodeAsync must report nothing, not even received, so the list
        // still holds only the earlier call.
        decoder.release();
        decoder.decodeAsync(track("Null Island Waltz", "tr-303"));
        device.waitSeconds(1);
        assertEquals(Arrays.asList("received Lorem Ipsum Groove"), mCalls);
    }
}
