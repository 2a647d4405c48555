/*
 * Makes a MediaPlayer's prepare() act like a phone's for http sources: it opens the source URL,
 * reads one chunk of up to 4096 bytes, and throws an IOException when nothing arrives. Every
 * source then goes on to Robolectric's own prepare unchanged.
 */
package com.brivalor.device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The device part's media player (registered in robolectric.properties): before it is prepared, it reads the first
 * bytes of an http data source (the streaming proxy's local URL, say) and fails to prepare without them, as a phone's
 * player does. The rest is Robolectric's player, which takes any data source.
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void prepare() {
        // The shadow's DataSource keeps the string in a private field named dataSource, which is
        // read by reflection. Only "http:" sources are checked, so https, file and other sources
        // go straight to super.prepare().
        String source = ReflectionHelpers.getField(getDataSource(), "dataSource");
        if (source.startsWith("http:")) {
            int read;
            try {
                URLConnection connection = new java.net.URL(source).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // One read is enough: a positive count proves the server sent at least one
                    // byte, while -1 means the stream ended empty.
                    read = in.read(new byte[4096]);
                }
            } catch (IOException e) {
                // Refused connections, 10 s timeouts and HTTP error responses all land here and
                // count the same as an empty stream.
                read = -1;
            }
            if (read <= 0)
                PhoneMediaPlayer.<RuntimeException>fail(new IOException("Prepare failed: no data from " + source));
            System.out.println("   media player: read " + read + " bytes from " + source);
        }
        super.prepare();
    }

    /** Throws the IOException that MediaPlayer.prepare() declares, through the shadow's unchecked signature. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void fail(Throwable e) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at run time,
        // so the checked IOException leaves prepare() unwrapped even though the override declares
        // no checked exceptions.
        throw (T) e;
    }
}
