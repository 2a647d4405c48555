/*
 * Drives the lifecycle of every asynchronous parse. parseAsync() chooses a source: the content
 * string goes straight to a new task, while a URI waits for the DownloadService broadcast of its
 * cache file. A parse has a single end point, onParseCompleted(), shared by the task, cancel() and
 * the download receiver. It syncs data and picks the listener callback. mParsing, mDownloadUri and
 * mParserTask together describe the one parse in flight. detach() clears the last two, so results
 * from a dropped parse can no longer arrive.
 */
package com.brivalor.parser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.util.Assert;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base of every parser. parseAsync() fetches getUri() through the DownloadService (or takes the
 * document given to setContentString()), parses it in the background in the ParserTask returned
 * by createParserAsyncTask(), hands the result to syncTaskData() and then tells the
 * ParserListener. All of this, listener calls included, happens on the main thread; only the
 * task's doInBackgroundParse() runs on a worker thread.
 * <p>
 * Results are pulled: on onParseSuccess() the listener reads them with the typed getters of the
 * concrete parser. A parser runs one parse at a time: parseAsync() while parsing restarts the
 * parse without any callback for the dropped one, cancel() ends it with onParseCancelled(), and
 * no callback follows release().
 */
public abstract class Parser {
    /** Key of the Result (Serializable) in the bundle returned by a ParserTask. */
    protected static final String KEY_ENUM_RESULT = "com.brivalor.parser.Parser.KEY_ENUM_RESULT";

    /**
     * Outcome of a parse.
     */
    public enum Result {
        /** Parsed; the results are available from the parser. */
        SUCCESS,
        /** Stopped by cancel(). */
        CANCELLED,
        /** The document could not be fetched (no URI, network or HTTP error). */
        ERROR_DOWNLOAD,
        /** The fetched document could not be read. */
        ERROR_IO,
        /** The document is malformed or does not have the expected content. */
        ERROR_PARSE
    }

    /**
     * Receives the outcome of a parse, on the main thread. Exactly one of these is called for
     * each parse that is not dropped by a new parseAsync() or by release().
     */
    public interface ParserListener {
        void onParseSuccess(Parser parser);

        void onParseFailed(Parser parser, Parser.Result result);

        void onParseCancelled(Parser parser);
    }

    /**
     * Each subclass gets its own simple class name, such as "VastParser", which the tasks reuse in
     * their logs.
     */
    protected final String TAG = getClass().getSimpleName();

    /** True from parseAsync() until the parse ends (onParseCompleted()). */
    protected boolean mParsing;

    /**
     * Nulled by release(); parseAsync() checks it to refuse work afterwards.
     */
    private Context mContext;
    private Uri mUri;
    private String mContentStr;
    private ParserListener mParserListener;
    /**
     * Identity of the current task. onPostExecute() compares against it, so a task replaced or
     * detached is ignored.
     */
    private ParserTask mParserTask;
    /** URI of the pending download; the download receiver is registered exactly when it is set. */
    private Uri mDownloadUri;

    /**
     * Receives the download broadcasts. It acts only while mDownloadUri is set, and it then turns
     * the cached file into a parse or into ERROR_DOWNLOAD.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every download of the application is broadcast: keep only the one requested.
            Uri uri = intent.getParcelableExtra(DownloadService.EXTRA_URI);
            if (mDownloadUri == null || !mDownloadUri.equals(uri)) {
                return;
            }
            // Unregistered before any further work, so a second broadcast for the same URI cannot
            // start another parse.
            unregisterDownloadReceiver();

            DownloadItem downloadItem = null;
            // ACTION_FILE_UNAVAILABLE leaves downloadItem null and so ends in ERROR_DOWNLOAD
            // below.
            if (DownloadService.ACTION_FILE_READY.equals(intent.getAction())) {
                downloadItem = (DownloadItem) intent.getSerializableExtra(DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM);
            }

            // A ready item without a cache file is treated as a failed download, not as an empty
            // document.
            if (downloadItem != null && downloadItem.getCacheFile() != null) {
                executeParserTask(downloadItem.getCacheFile());
            }
            else {
                Log.w(TAG, "Download failed: " + uri);
                onParseCompleted(Result.ERROR_DOWNLOAD, null);
            }
        }
    };


    protected Parser(Context context) {
        // Asserts on a null context; later calls such as registerReceiver depend on it.
        Assert.assertNotNull(TAG, context);
        mContext = context;
    }

    /**
     * Creates the task that parses one document. Called on the main thread for each parse.
     */
    protected abstract ParserTask createParserAsyncTask();

    /**
     * Copies the parsed data (the bundle returned by the task, without KEY_ENUM_RESULT) into the
     * parser. Called on the main thread for successful parses only, just before onParseSuccess().
     */
    protected abstract void syncTaskData(Bundle parsedData);

    /**
     * Sets the URI of the document to parse. Plain setter: it affects the next parseAsync().
     * The URI goes through the DownloadService.
     */
    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Sets a document to parse instead of fetching getUri() (e.g. a VAST document carried in a
     * stream cue point). Null restores fetching the URI.
     */
    public void setContentString(String content) {
        mContentStr = content;
    }

    public String getContentString() {
        return mContentStr;
    }

    public void setParserListener(ParserListener parserListener) {
        mParserListener = parserListener;
    }

    /**
     * The context given to the constructor, or null after release().
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Cache policy of the downloads of this parser. The default fetches the document on every
     * parse.
     */
    protected DownloadService.UpdateFrequency getDownloadUpdateFrequency() {
        return DownloadService.UpdateFrequency.ALWAYS;
    }

    /**
     * Starts parsing the document: the content string if one is set, else getUri(). A parse
     * still running is dropped silently. A null URI fails (ERROR_DOWNLOAD) right away.
     */
    public void parseAsync() {
        // Clears any earlier receiver and task first, so the dropped parse cannot call back into
        // this new one.
        detach();

        if (mContext == null) {
            Assert.fail(TAG, "parseAsync() after release()");
            return;
        }

        // Set before every outcome below, including the immediate failure, so onParseCompleted()
        // always clears a state that was set.
        mParsing = true;

        if (mContentStr != null) {
            // A null file makes executeParserTask() hand the content string to the task.
            executeParserTask(null);
            return;
        }

        Uri uri = mUri;
        if (uri == null) {
            Log.w(TAG, "parseAsync() without URI");
            onParseCompleted(Result.ERROR_DOWNLOAD, null);
            return;
        }

        // The receiver is registered first: a cached file can be answered at once.
        mDownloadUri = uri;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_FILE_READY);
        filter.addAction(DownloadService.ACTION_FILE_UNAVAILABLE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadReceiver, filter);

        // The answer arrives only by broadcast to mDownloadReceiver, which is why the registration
        // comes first.
        DownloadService.downloadAsset(mContext, uri, getDownloadUpdateFrequency());
    }

    /**
     * Ends the current parse with onParseCancelled(). No other callback follows for that parse.
     * Does nothing when no parse runs.
     */
    public void cancel() {
        // Without this guard, cancel() on an idle parser would still call onParseCancelled().
        if (mParsing) {
            detach();
            onParseCompleted(Result.CANCELLED, null);
        }
    }

    /**
     * Stops any parse without calling the listener and detaches the parser from its listener and
     * context. Can be called more than once, and from a listener callback.
     */
    public void release() {
        // Cleared before cancel(), so the CANCELLED outcome reaches no one, as release() promises.
        mParserListener = null;
        // Runs while mContext is still set, so detach() can still reach LocalBroadcastManager to
        // unregister the receiver.
        cancel();
        mContentStr = null;
        mContext = null;
    }

    /**
     * Same as onParseCompleted(result, null): ends the parse without data to sync.
     */
    protected void onParseCompleted(Result result) {
        onParseCompleted(result, null);
    }

    /**
     * Ends the current parse: clears mParsing, syncs the data of a successful parse with
     * syncTaskData() and calls the listener. Called on the main thread by the task, by cancel()
     * and by parsers that complete without parsing.
     *
     * @param result     Outcome of the parse
     * @param parsedData Data returned by the task, or null
     */
    protected void onParseCompleted(Result result, Bundle parsedData) {
        // Cleared before the listener runs, so a callback may call parseAsync() again. detach()
        // also clears mParserTask, so this task's result cannot be delivered twice.
        mParsing = false;
        detach();

        // Defensive default: a missing outcome counts as a parse failure rather than a success.
        if (result == null) {
            result = Result.ERROR_PARSE;
        }

        // KEY_ENUM_RESULT is stripped first, so syncTaskData() sees only the parsed fields. A
        // failed parse never overwrites the previous results.
        if (result == Result.SUCCESS && parsedData != null) {
            parsedData.remove(KEY_ENUM_RESULT);
            syncTaskData(parsedData);
        }

        // Read once into a local, so a callback that calls release() does not change which
        // listener this switch uses.
        ParserListener listener = mParserListener;
        if (listener != null) {
            switch (result) {
                case SUCCESS:
                    listener.onParseSuccess(this);
                    break;
                case CANCELLED:
                    listener.onParseCancelled(this);
                    break;
                default:
                    listener.onParseFailed(this, result);
                    break;
            }
        }
    }

    private void executeParserTask(File contentFile) {
        // A new task for every parse, because an AsyncTask instance can be executed only once.
        ParserTask task = createParserAsyncTask();
        if (task == null) {
            Assert.fail(TAG, "createParserAsyncTask() returned null");
            onParseCompleted(Result.ERROR_PARSE, null);
            return;
        }

        task.mContentFile = contentFile;
        // Exactly one source is filled: the downloaded file, or else the parser's content string.
        task.mContentStr = (contentFile == null) ? mContentStr : null;
        mParserTask = task;

        // The serial executor: parsers share static state (RssParser.RSS_TAGS).
        task.execute();
    }

    /** Drops the pending download and the running task, without callback. */
    private void detach() {
        // Unregistering also clears mDownloadUri, so a broadcast that is already queued is ignored
        // by the receiver's check.
        unregisterDownloadReceiver();

        if (mParserTask != null) {
            ParserTask task = mParserTask;
            // Cleared before cancelling, so onPostExecute() no longer sees this task as the
            // current one.
            mParserTask = null;
            // cancel(false) does not interrupt the worker. doInBackgroundParse() has to poll
            // isCancelled() to stop early, and AsyncTask then skips onPostExecute().
            task.cancel(false);
        }
    }

    private void unregisterDownloadReceiver() {
        // mDownloadUri doubles as the "registered" flag, so repeated calls unregister only once.
        if (mDownloadUri != null) {
            mDownloadUri = null;
            if (mContext != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadReceiver);
            }
        }
    }


    /**
     * AsyncTask that parses one document in the background. The parser fills mContentFile or
     * mContentStr before executing it. The bundle returned by doInBackgroundParse() holds the
     * parsed data and the Result under KEY_ENUM_RESULT; it reaches the parser only if the task is
     * still the parser's current one.
     */
    protected abstract static class ParserTask extends AsyncTask<Object, Void, Bundle> {
        /**
         * Weak, so a running task does not keep a released or discarded parser alive;
         * onPostExecute() drops the result when it is gone.
         */
        private final WeakReference<Parser> mParserRef;
        private final String mTag;
        private final Context mContext;

        /** Document to parse, or null when mContentStr is used. */
        protected File mContentFile;
        /** Document to parse when mContentFile is null. */
        protected String mContentStr;

        public ParserTask(Parser parser) {
            mParserRef = new WeakReference<Parser>(parser);
            // Copied now because doInBackgroundParse() runs on a worker thread and must not touch
            // the parser.
            mTag = parser.TAG;

            Context context = parser.getContext();
            Context appContext = (context == null) ? null : context.getApplicationContext();
            // Prefers the application context so the task holds no Activity; it falls back to the
            // given context, or null after release().
            mContext = (appContext != null) ? appContext : context;
        }

        /**
         * Parses mContentFile or mContentStr. Runs on a worker thread; should return early when
         * isCancelled(). The result holds KEY_ENUM_RESULT.
         */
        protected abstract Bundle doInBackgroundParse(Object... arg);

        @Override
        protected final Bundle doInBackground(Object... arg) {
            // Final, so subclasses implement doInBackgroundParse() and the AsyncTask entry point
            // stays a single forwarding call.
            return doInBackgroundParse(arg);
        }

        /** Tag of the parser, for logs and asserts. */
        protected String getTag() {
            return mTag;
        }

        /** Application context, usable on the worker thread. */
        protected Context getContext() {
            return mContext;
        }

        /**
         * Logs e and returns the failure bundle: ERROR_IO for an IOException, ERROR_PARSE for
         * anything else.
         */
        protected Bundle onException(Exception e) {
            Log.w(getTag(), "Parse failed: " + e);

            Bundle bundle = new Bundle();
            // Example: a FileNotFoundException is an IOException and gives ERROR_IO; a
            // JSONException gives ERROR_PARSE.
            bundle.putSerializable(KEY_ENUM_RESULT, (e instanceof IOException) ? Result.ERROR_IO : Result.ERROR_PARSE);
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle parsedData) {
            Parser parser = mParserRef.get();

            // A task dropped by cancel(), release() or a new parse is ignored.
            if (parser != null && parser.mParserTask == this) {
                Result result = null;
                // A null bundle or a bundle without KEY_ENUM_RESULT counts as ERROR_PARSE, so a
                // subclass must set the key to report success.
                if (parsedData != null) {
                    result = (Result) parsedData.getSerializable(KEY_ENUM_RESULT);
                }
                if (result == null) {
                    result = Result.ERROR_PARSE;
                }
                parser.onParseCompleted(result, parsedData);
            }
        }
    }
}
