// Stand-in for com.tencent.download.core.DownloadResult (cloud downloader, no package served).
package com.tencent.download.core;

/**
 * The outcome of one download: the local file it was saved to, or null when it failed.
 */
public class DownloadResult {
    private final String mPath;

    public DownloadResult(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
