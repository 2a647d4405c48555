/*
 * Turns each download request into a job on a worker pool, tracked by URI in a main-thread set so
 * that one fetch answers every duplicate request. A job either reuses the cache file when its
 * policy allows, or fetches it over HTTP through a temporary file, then posts its result back to
 * the main thread. There the URI leaves the pending set, the broadcast goes out, and the service
 * stops once the set is empty. On destroy, jobs still queued are drained and answered as
 * unavailable.
 */
package com.brivalor.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Started service that copies a URI into a file of the application cache directory and answers
 * every request with one local broadcast:
 * <ul>
 * <li>ACTION_FILE_READY, with EXTRA_URI (the requested Uri) and EXTRA_SERIALIZABLE_DOWNLOAD_ITEM
 * (a DownloadItem giving the cache file);</li>
 * <li>ACTION_FILE_UNAVAILABLE, with EXTRA_URI, when the content could not be fetched.</li>
 * </ul>
 * Every receiver gets every broadcast, so receivers compare EXTRA_URI with the URI they asked
 * for. A receiver must be registered before calling downloadAsset(): a cached file can be
 * answered right away.
 * <p>
 * A cached file is reused while it is younger than the UpdateFrequency of the request. Downloads
 * run on a small thread pool; the broadcasts are sent from the main thread. Requests for a URI
 * already being fetched are answered by the broadcast of that fetch. The service stops itself
 * when no request is pending. The URIs are http ones.
 */
public class DownloadService extends Service {
    public static final String ACTION_FILE_READY = "com.brivalor.net.DownloadService.action.FILE_READY";
    public static final String ACTION_FILE_UNAVAILABLE = "com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE";
    /** Parcelable Uri: the URI given to downloadAsset(). */
    public static final String EXTRA_URI = "com.brivalor.net.DownloadService.EXTRA_URI";
    /** Serializable DownloadItem, only in ACTION_FILE_READY. */
    public static final String EXTRA_SERIALIZABLE_DOWNLOAD_ITEM = "com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM";

    /**
     * Private action: onStartCommand ignores any other intent, apart from still checking whether
     * the service can stop.
     */
    private static final String ACTION_DOWNLOAD = "com.brivalor.net.DownloadService.action.DOWNLOAD";
    private static final String EXTRA_SERIALIZABLE_UPDATE_FREQUENCY = "com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_UPDATE_FREQUENCY";

    private static final String TAG = DownloadService.class.getSimpleName();
    private static final String CACHE_DIR_NAME = "DownloadService";
    /**
     * At most three fetches run at once; further jobs wait in the pool's queue, and those waiting
     * ones are what onDestroy answers as unavailable.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * A connect or read slower than these limits ends in an IOException, so the request is
     * answered with FILE_UNAVAILABLE.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * How long a cached copy is used before the URI is fetched again.
     */
    public enum UpdateFrequency {
        /** Fetch on every request. */
        ALWAYS(0L),
        /** Reuse the cached copy for 24 hours. */
        DAILY(24L * 3600L * 1000L),
        /** Reuse the cached copy as long as it exists. */
        NEVER(Long.MAX_VALUE);

        /**
         * Maximum age in milliseconds; for DAILY, 24 × 3600 × 1000 = 86,400,000.
         */
        private final long mMaxAgeMs;

        UpdateFrequency(long maxAgeMs) {
            mMaxAgeMs = maxAgeMs;
        }

        /** True if file exists and is young enough to be used without a new fetch. */
        boolean isUpToDate(File file) {
            // A missing file, or a directory at that path, always needs a fetch, whatever the
            // policy.
            if (!file.isFile()) {
                return false;
            }
            // NEVER skips the age check, so only the existence of the file counts.
            if (mMaxAgeMs == Long.MAX_VALUE) {
                return true;
            }
            // Example: DAILY with a file written 25 hours ago gives an age of 90,000,000 ms, not
            // below 86,400,000, so the URI is fetched again; ALWAYS has a limit of 0, so any age
            // of zero or more means a fetch.
            long ageMs = System.currentTimeMillis() - file.lastModified();
            return ageMs < mMaxAgeMs;
        }
    }

    private ExecutorService mExecutor;
    /**
     * Bound to the main looper: jobs post their results through it, so mPendingUris and the
     * broadcasts stay on the thread where the service callbacks run.
     */
    private Handler mHandler;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Subdirectory of the application cache directory; fetch() creates it on first use.
     */
    private File mCacheDir;
    /** URIs with a job queued or running. Main thread only. */
    private final HashSet<Uri> mPendingUris = new HashSet<Uri>();
    /**
     * Start id of the newest onStartCommand; stopSelf with it stops the service only if no later
     * start has arrived since.
     */
    private int mLastStartId;
    /**
     * Set in onDestroy so that jobs completing afterwards do not call stopSelf again.
     */
    private boolean mDestroyed;


    /**
     * Asks for the content of uri. The answer is a FILE_READY or FILE_UNAVAILABLE local broadcast
     * holding the same uri, sent from the main thread.
     *
     * @param context   Any context
     * @param uri       URI to fetch (non-null)
     * @param frequency Cache policy; null means ALWAYS
     */
    public static void downloadAsset(Context context, Uri uri, UpdateFrequency frequency) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_URI, uri);
        // A null frequency is stored as is and replaced by ALWAYS in onStartCommand.
        intent.putExtra(EXTRA_SERIALIZABLE_UPDATE_FREQUENCY, frequency);
        context.startService(intent);
    }

    /**
     * Stops the service. Requests not started yet are answered with FILE_UNAVAILABLE; downloads
     * already running finish and are answered as usual.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        context.stopService(intent);
    }


    //---------------------------------------------------------------------------------------------
    // Service
    //---------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use downloadAsset() and the local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mCacheDir = new File(getCacheDir(), CACHE_DIR_NAME);

        // Numbers the pool threads from 1, giving names such as DownloadService-1; a priority one
        // below normal keeps downloads behind the UI thread.
        final AtomicInteger threadCount = new AtomicInteger();
        mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG + "-" + threadCount.incrementAndGet());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else, so every later stopSelfIfIdle uses the newest id,
        // including after requests that queue no job.
        mLastStartId = startId;

        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(EXTRA_URI);
            UpdateFrequency frequency = (UpdateFrequency) intent.getSerializableExtra(EXTRA_SERIALIZABLE_UPDATE_FREQUENCY);
            if (frequency == null) {
                frequency = UpdateFrequency.ALWAYS;
            }

            if (uri == null) {
                // Nobody can recognise an answer without a URI, so none is sent.
                Assert.fail(TAG, "downloadAsset() called without a URI");
            }
            else if (mPendingUris.add(uri)) {
                // add() is true only for a URI not already pending, so at most one job per URI
                // exists and two jobs never write the same cache file at once.
                mExecutor.execute(new DownloadJob(uri, frequency, getCacheFile(uri)));
            }
            // Otherwise the fetch already queued for this URI answers this request too.
        }

        // After a request that queued nothing, such as one without a URI, the service stops here
        // if no job is pending; a duplicate request leaves the set non-empty, so nothing stops.
        stopSelfIfIdle();

        // A killed process loses its receivers too: nobody would wait for a restarted request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first, so the onJobCompleted calls still posted by running jobs skip stopSelf.
        mDestroyed = true;

        // Jobs not started are answered now; running ones post their answer as usual.
        List<Runnable> notStarted = mExecutor.shutdownNow();
        // shutdownNow returned the queued jobs unrun, as the DownloadJob objects given to
        // execute(); any other Runnable kind is skipped by the instanceof check.
        for (Runnable runnable : notStarted) {
            if (runnable instanceof DownloadJob) {
                Uri uri = ((DownloadJob) runnable).mUri;
                // These jobs will never run, so their URIs leave the pending set here and get
                // their FILE_UNAVAILABLE now.
                mPendingUris.remove(uri);
                sendResult(uri, null);
            }
        }

        super.onDestroy();
    }


    //---------------------------------------------------------------------------------------------
    // Implementation
    //---------------------------------------------------------------------------------------------

    /** Main thread: called once per job, after the job ran. */
    private void onJobCompleted(Uri uri, DownloadItem downloadItem) {
        // Runs only on the main thread through mHandler, so it never races onStartCommand over
        // mPendingUris; after removal, a new request for this URI queues a fresh job.
        mPendingUris.remove(uri);
        sendResult(uri, downloadItem);
        stopSelfIfIdle();
    }

    private void sendResult(Uri uri, DownloadItem downloadItem) {
        // A null item means the job failed or never ran; it selects FILE_UNAVAILABLE, which
        // carries no item extra.
        Intent intent = new Intent(downloadItem != null ? ACTION_FILE_READY : ACTION_FILE_UNAVAILABLE);
        intent.putExtra(EXTRA_URI, uri);
        if (downloadItem != null) {
            intent.putExtra(EXTRA_SERIALIZABLE_DOWNLOAD_ITEM, downloadItem);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void stopSelfIfIdle() {
        // stopSelf(startId) is ignored if a newer request arrived meanwhile.
        if (!mDestroyed && mPendingUris.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    /** Name of the cache file: a hash of the URI, so one URI always maps to one file. */
    private File getCacheFile(Uri uri) {
        // The file name is the hash written by Long.toHexString: lowercase hexadecimal without
        // leading zeros.
        return new File(mCacheDir, Long.toHexString(StringUtil.hash(uri.toString())));
    }

    /**
     * Fetch of one URI, run on a worker thread. The answer is posted to the main thread.
     */
    private class DownloadJob implements Runnable {
        private final Uri mUri;
        private final UpdateFrequency mFrequency;
        private final File mCacheFile;

        DownloadJob(Uri uri, UpdateFrequency frequency, File cacheFile) {
            mUri = uri;
            mFrequency = frequency;
            mCacheFile = cacheFile;
        }

        @Override
        public void run() {
            // Stays null when the fetch throws, which turns into FILE_UNAVAILABLE.
            DownloadItem downloadItem = null;
            try {
                // An up-to-date cache file is answered without any network access.
                if (!mFrequency.isUpToDate(mCacheFile)) {
                    fetch(mUri, mCacheFile);
                }
                downloadItem = new DownloadItem(mCacheFile);
            }
            catch (IOException e) {
                Log.w(TAG, "Download failed: " + mUri + ": " + e);
            }
            catch (RuntimeException e) {
                // e.g. a malformed URI
                Log.w(TAG, "Download failed: " + mUri + ": " + e);
            }

            // A final copy, because the posted anonymous Runnable can capture only final locals.
            final DownloadItem result = downloadItem;
            // Posted even on failure, so every job ends in exactly one onJobCompleted and its URI
            // always leaves mPendingUris.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onJobCompleted(mUri, result);
                }
            });
        }
    }

    /**
     * Copies the content of uri to destination. The content is written to a temporary file
     * first and then renamed, so a reader never sees a partial file.
     */
    private void fetch(Uri uri, File destination) throws IOException {
        File dir = destination.getParentFile();
        // isDirectory is checked again after mkdirs fails, because another worker thread may have
        // created the same directory meanwhile; only if it is still missing does the fetch fail.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }

        // A unique name in the destination directory, so the rename stays within one file system
        // and concurrent jobs never share a temporary file.
        File tmpFile = File.createTempFile(destination.getName(), ".tmp", dir);
        try {
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                fetchHttp(new URL(uri.toString()), out);
            }
            finally {
                // Closed before the rename, and also when the HTTP fetch throws.
                out.close();
            }

            // rename() replaces the destination atomically where the file system allows it.
            if (!tmpFile.renameTo(destination)) {
                // Where renameTo does not overwrite an existing file, the stale copy is deleted
                // and the rename is tried once more.
                destination.delete();
                if (!tmpFile.renameTo(destination)) {
                    throw new IOException("Cannot rename " + tmpFile + " to " + destination);
                }
            }
        }
        finally {
            // After a successful rename the temporary path no longer exists; it remains only when
            // the fetch or the rename failed, and is removed then.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    private static void fetchHttp(URL url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // getResponseCode sends the request; HttpURLConnection follows same-protocol redirects
            // by default, so a 3xx still seen here fails like any other non-2xx code.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                copy(in, out);
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1 at end of stream; a short read writes only
        // count bytes.
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
