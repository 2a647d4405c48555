/*
 * Carries only the File of a downloaded copy, so serialising it into a broadcast extra copies the
 * path, never the file content, which must still exist when the receiver reads it.
 */
package com.brivalor.net;

import java.io.File;
import java.io.Serializable;

/**
 * A file fetched by the DownloadService: the local copy of its content. It travels in the
 * FILE_READY broadcast as a Serializable extra.
 */
public class DownloadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File mCacheFile;


    public DownloadItem(File cacheFile) {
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
