package com.brivalor.net;

import java.io.File;
import java.io.Serializable;

/**
 * A file fetched by the DownloadService: the source URI and the local copy of its content.
 * It travels in the FILE_READY broadcast as a Serializable extra, so the URI is kept as a String
 * (android.net.Uri is not Serializable).
 */
public class DownloadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mUri;
    private final File mCacheFile;


    public DownloadItem(String uri, File cacheFile) {
        mUri = uri;
        mCacheFile = cacheFile;
    }


    /**
     * Local copy of the downloaded content. It stays in the application cache directory and can
     * be replaced by a later download of the same URI, so read it soon after FILE_READY.
     */
    public File getCacheFile() {
        return mCacheFile;
    }
}
