/*
 * Checks how DownloadService chooses between its cached copy and a new fetch for each
 * UpdateFrequency, and what it broadcasts when a fetch fails. Each test starts the test server and
 * a Device. A local receiver registered in setUp collects every ready or unavailable broadcast.
 * download() asks for one URI at a time and waits until exactly one answer has arrived.
 * Device.end() runs after each test.
 */
package com.brivalor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.device.Device;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.*;

/** The DownloadService's cache policies and answers, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @After
    public void endApp() {
        Device.end();
    }

    /**
     * Served by the test server from stubs/data; the first test reads the same path to get the
     * expected text.
     */
    private static final Uri FEED = Uri.parse("http://samplefm.example/news/rss.xml");
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp. download() clears it before each request, so after a
     * download index 0 holds that request's answer.
     */
    private final List<Intent> mAnswers = new ArrayList<>();
    private Device mDevice;

    @Before
    public void setUp() {
        Device.startServer();
        mDevice = new Device();
        // Both actions go to the same receiver, so a failed request is caught as well as a ready
        // file; any other broadcast is filtered out.
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_FILE_READY);
        filter.addAction(DownloadService.ACTION_FILE_UNAVAILABLE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAnswers.add(intent);
            }
        }, filter);
    }

    /** Asks for uri and returns the one answer, which names uri. */
    private Intent download(Uri uri, DownloadService.UpdateFrequency frequency) {
        // Clearing first means the wait below only sees this request's answer.
        mAnswers.clear();
        DownloadService.downloadAsset(mContext, uri, frequency);
        waitUntil(mDevice, () -> !mAnswers.isEmpty());
        // There must be exactly one answer at the moment the wait ends.
        assertEquals(1, mAnswers.size());
        assertEquals(uri, mAnswers.get(0).getParcelableExtra(DownloadService.EXTRA_URI));
        return mAnswers.get(0);
    }

    private String downloadText(DownloadService.UpdateFrequency frequency) throws IOException {
        Intent answer = download(FEED, frequency);
        assertEquals(DownloadService.ACTION_FILE_READY, answer.getAction());
        // The ready broadcast carries the DownloadItem, whose cache file holds the fetched or
        // reused bytes.
        DownloadItem item = (DownloadItem) answer.getSerializableExtra(DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM);
        return new String(Files.readAllBytes(item.getCacheFile().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void cachedCopyIsReusedWhileYoungEnoughForTheFrequency() throws IOException {
        String served = new String(Files.readAllBytes(Paths.get("stubs/data/samplefm.example/news/rss.xml")), StandardCharsets.UTF_8);
        assertEquals(served, downloadText(DownloadService.UpdateFrequency.ALWAYS));
        // mAnswers holds only the last answer, so this is the cache file of the ALWAYS fetch.
        // Later requests for FEED are expected to use this same file.
        File cacheFile = ((DownloadItem) mAnswers.get(0).getSerializableExtra(DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM)).getCacheFile();

        // The cached copy is marked: an answer with the mark comes from the cache
        Files.write(cacheFile.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        // DAILY reuses a copy written moments ago, so the marked text comes back instead of the
        // served feed.
        assertEquals("cached", downloadText(DownloadService.UpdateFrequency.DAILY));
        // Backdates the file by 25 hours (25 * 3600 * 1000 = 90,000,000 ms), one hour past a day.
        cacheFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // NEVER reuses the copy however old it is.
        assertEquals("cached", downloadText(DownloadService.UpdateFrequency.NEVER));
        // Older than a day: DAILY fetches again
        assertEquals(served, downloadText(DownloadService.UpdateFrequency.DAILY));

        // Marked again so the next assertion can tell whether ALWAYS used the cache. It must fetch
        // even though the copy is fresh.
        Files.write(cacheFile.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        assertEquals(served, downloadText(DownloadService.UpdateFrequency.ALWAYS));
    }

    @Test
    public void failedFetchLeavesNothingToReuse() {
        Uri missing = Uri.parse("http://samplefm.example/news/missing.xml");
        // Asked twice. The second request must also fail, which shows the failed first fetch left
        // no cache file that NEVER could reuse.
        for (int i = 0; i < 2; i++) {
            Intent answer = download(missing, DownloadService.UpdateFrequency.NEVER);
            assertEquals(DownloadService.ACTION_FILE_UNAVAILABLE, answer.getAction());
            // An unavailable answer carries no DownloadItem.
            assertNull(answer.getSerializableExtra(DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM));
        }
    }
}
