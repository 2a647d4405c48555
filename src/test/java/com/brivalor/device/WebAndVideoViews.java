/*
 * Gives Robolectric's WebView and VideoView shadows the behaviour of real ones, driven by Device
 * through repeated run() calls. Each run walks the view trees for both kinds of view. A WebView
 * with a pending loadUrl is fetched over HTTP, and its client hears start then finish, or start
 * then error. A VideoView with a new URI is fetched and its MP4 duration read; on later runs its
 * position is advanced by the uptime that has passed. Per-view state lives in two weak maps keyed
 * by the views, and tap() depends on a page stored by an earlier run to know which link to follow.
 */
package com.brivalor.device;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device part for WebView and VideoView (used by Device): under Robolectric both are shadows that fetch and
 * play nothing. Here, as a phone's WebView does, a page the app loads is fetched over HTTP and the WebViewClient
 * hears onPageStarted, then onPageFinished (or onReceivedError when the host can't be reached), and a tap on the
 * page follows its link. As a phone's decoder does, a VideoView's file is fetched and, when it is an MP4 file,
 * prepared (onPrepared) and played on the app's clock up to its duration (onCompletion); any other file or a
 * failed fetch gives onError.
 */
final class WebAndVideoViews {
    /**
     * Captures the href of the first <a> tag, quoted with either quote mark, with other attributes
     * allowed before it. An unquoted href does not match.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** The text and the first link of the page each WebView shows. */
    private final Map<WebView, String[]> mPages = new WeakHashMap<>();
    /** Each VideoView's file: {uri, duration ms, app time of the last step}, duration -1 once it has completed. */
    private final Map<VideoView, Object[]> mVideos = new WeakHashMap<>();

    /** Loads the pages and files the app asked for, and plays the videos on: true when it called the app. */
    boolean run(List<View> roots) {
        // All targets are gathered before any callback runs, so listeners that change the view
        // tree cannot disturb the walk.
        List<View> views = new ArrayList<>();
        for (View root : roots)
            collect(root, views);
        // The |= below visits every view instead of stopping at the first one that acted, so a
        // single run serves all of them.
        boolean acted = false;
        // collect() adds only WebViews and VideoViews, so anything that is not a WebView here is a
        // VideoView.
        for (View view : views) {
            if (view instanceof WebView)
                acted |= loadPage((WebView) view);
            else
                acted |= play((VideoView) view);
        }
        return acted;
    }

    /** The text of the page a WebView shows, or null. */
    String pageText(View view) {
        // Non-WebViews have no entry and give null. So do WebViews whose last load failed or did
        // not use http or https.
        String[] page = (view instanceof WebView) ? mPages.get(view) : null;
        return (page == null) ? null : page[0];
    }

    /** A finger taps the page: the WebView sees the touch, then follows the page's link. */
    void tap(WebView view) {
        long now = SystemClock.uptimeMillis();
        // The touch lands in the middle of the view. A view that has not been laid out has width
        // and height 0, so the touch then lands at its origin.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms, which makes a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        String[] page = mPages.get(view);
        // Nothing is followed when no page was fetched or the page had no link.
        if (page == null || page[1] == null)
            return;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // As on a phone, a client that returns true from shouldOverrideUrlLoading handles the link
        // itself. Otherwise the WebView loads it, and the next run() fetches it.
        if (client == null || !client.shouldOverrideUrlLoading(view, page[1]))
            view.loadUrl(page[1]);
    }

    /**
     * Walks depth-first and stops at each WebView or VideoView, so their own children are never
     * searched.
     */
    private static void collect(View view, List<View> views) {
        if (view instanceof WebView || view instanceof VideoView)
            views.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), views);
    }

    private boolean loadPage(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        // Nothing happens when no load is pending or the view has been destroyed.
        if (url == null || shadow.wasDestroyCalled())
            return false;
        // Taken once: the next loadUrl, even of the same page, is a new load.
        ReflectionHelpers.setField(shadow, "lastUrl", null);
        WebViewClient client = shadow.getWebViewClient();
        // A default WebViewClient does nothing in its callbacks, which keeps the steps below free
        // of null checks.
        if (client == null)
            client = new WebViewClient();
        client.onPageStarted(view, url, null);
        // Other schemes are not fetched: the client still hears start and finish, but no page text
        // or link is kept.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            try {
                String html = new String(fetch(url), StandardCharsets.UTF_8);
                Matcher link = LINK.matcher(html);
                // The link's &amp; is turned back into & so it can be loaded as a URL; for
                // example, href="/next?a=1&amp;b=2" gives /next?a=1&b=2.
                mPages.put(view, new String[] {text(html), link.find() ? link.group(1).replace("&amp;", "&") : null});
            } catch (IOException e) {
                mPages.remove(view);
                int error = (e instanceof UnknownHostException) ? WebViewClient.ERROR_HOST_LOOKUP
                        : (e instanceof ConnectException) ? WebViewClient.ERROR_CONNECT
                        : (e instanceof SocketTimeoutException) ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_UNKNOWN;
                // A failed fetch ends with the error alone: no onPageFinished follows and no
                // history entry is pushed. The description names the exception class, for example
                // net::ConnectException.
                client.onReceivedError(view, error, "net::" + e.getClass().getSimpleName(), url);
                return true;
            }
        } else {
            mPages.remove(view);
        }
        // Only successful loads enter the back-forward history, and they do so before the client
        // hears onPageFinished.
        shadow.pushEntryToHistory(url);
        client.onPageFinished(view, url);
        return true;
    }

    private boolean play(VideoView view) {
        ShadowVideoView shadow = shadowOf(view);
        String uri = shadow.getVideoURIString();
        Object[] video = mVideos.get(view);
        long now = SystemClock.uptimeMillis();
        // A new or changed URI restarts the video. The entry starts with duration -1, so if the
        // fetch throws or the file is not an MP4, later runs treat the video as done until its URI
        // changes again.
        if (uri != null && (video == null || !uri.equals(video[0]))) {
            video = new Object[] {uri, -1L, now};
            mVideos.put(view, video);
            long duration;
            try {
                // The whole file is read into memory before its MP4 boxes are parsed.
                duration = mp4DurationMillis(fetch(uri));
            } catch (IOException e) {
                duration = -1;
            }
            if (duration < 0) {
                MediaPlayer.OnErrorListener listener = shadow.getOnErrorListener();
                if (listener != null)
                    listener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return true;
            }
            video[1] = duration;
            // The shadow now reports the duration. The position only advances on runs where the
            // shadow's state is START.
            shadow.setDuration((int) duration);
            if (shadow.getOnPreparedListener() != null)
                shadow.getOnPreparedListener().onPrepared(null);
            return true;
        }
        // There is nothing to play when no video is known or it has failed or completed, both of
        // which leave duration -1.
        if (video == null || (long) video[1] < 0)
            return false;
        // The time since the last run is consumed on every run, paused or not, so a paused video
        // resumes where it stopped instead of jumping ahead.
        long step = now - (long) video[2];
        video[2] = now;
        if (shadow.getCurrentVideoState() != ShadowVideoView.START)
            return false;
        // The position grows by the elapsed uptime, capped at the duration. For example, at 9,800
        // ms of a 10,000 ms file, a 500 ms step gives 10,000, which completes the video.
        int position = (int) Math.min((long) video[1], view.getCurrentPosition() + step);
        ReflectionHelpers.setField(shadow, "currentPosition", position);
        if (position < (long) video[1])
            return false;
        // Setting the duration to -1 makes completion fire only once. STOP means the shadow no
        // longer reports START.
        video[1] = -1L;
        ReflectionHelpers.setField(shadow, "currentState", ShadowVideoView.STOP);
        if (shadow.getOnCompletionListener() != null)
            shadow.getOnCompletionListener().onCompletion(null);
        return true;
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each fetch is bounded by 5 s to connect and 5 s per read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // An error page is a page too: its body is shown.
            InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getErrorStream() may give null for an error response without a body, and the result
            // is then an empty array.
            if (in != null)
                in.transferTo(out);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** The text a page shows: its body without tags, comments, scripts and styles. */
    private static String text(String html) {
        // The head, comments, scripts and styles go first, with dotall so they can span lines,
        // then every remaining tag. &amp; is decoded last so that &amp;lt; stays as the text &lt;.
        // Whitespace runs then collapse to one space.
        return html.replaceAll("(?is)<!--.*?-->|<head.*?</head>|<script.*?</script>|<style.*?</style>", " ")
                .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** The duration of an MP4 file (ISO base media: moov/mvhd), or -1 when the data is not one. */
    private static long mp4DurationMillis(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int end = data.length;
        // Each box starts with a 4-byte big-endian size that includes its 8-byte header, followed
        // by a 4-character type.
        while (buffer.position() + 8 <= end) {
            int start = buffer.position();
            long size = buffer.getInt() & 0xFFFFFFFFL;
            String type = new String(data, start + 4, 4, StandardCharsets.ISO_8859_1);
            // A size below 8 (including 0 and the 64-bit size marker 1), or a box that runs past
            // its parent, ends the search with -1.
            if (size < 8 || start + size > end)
                return -1;
            if (type.equals("moov")) {
                // Into the movie box: its first boxes hold the movie header.
                buffer.position(start + 8);
                // From here the search is bounded by the end of the moov box, so mvhd must be
                // found inside it.
                end = (int) (start + size);
                continue;
            }
            if (type.equals("mvhd")) {
                int version = data[start + 8];
                // Skips the version and flags (4 bytes) and the creation and modification times (8
                // bytes each in version 1, 4 each in version 0) to reach the timescale.
                buffer.position(start + 12 + (version == 1 ? 16 : 8));
                long timescale = buffer.getInt() & 0xFFFFFFFFL;
                long duration = (version == 1) ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL;
                // Converts duration from timescale units to milliseconds. For example, timescale
                // 600 with duration 18000 gives 30000 ms; a zero timescale counts as no file.
                return (timescale == 0) ? -1 : duration * 1000 / timescale;
            }
            // Any other box is skipped whole by jumping to its end.
            buffer.position((int) (start + size));
        }
        return -1;
    }
}
