// Stand-in for com.tencent.download.Downloader (cloud downloader, no package served).
package com.tencent.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.download.core.DownloadResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches URLs over HTTP on worker threads into files under the cache dir
 * ({@code <cacheDir>/<name>/<last path segment of the URL>}) and reports on the main thread.
 *
 * Test setting: when {@link #hostOverride} is set, or else the system property
 * "downloader.host", its value ("host" or "host:port", e.g. "127.0.0.1:8080") replaces the host
 * and port of every URL fetched, keeping scheme, path and query. This points the cloud URLs the
 * app builds at a local server without changing them.
 */
public class Downloader {
    public static volatile String hostOverride;

    private final File mDir;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mMaxConcurrent = 2;
    private boolean mHttpRange;
    private boolean mKeepAlive;
    private ExecutorService mExecutor;

    /**
     * appId names the cloud account the files belong to; plain HTTP needs no account, so only
     * name, the folder under the cache dir, is used.
     */
    public Downloader(Context context, String appId, String name) {
        mDir = new File(context.getCacheDir(), name);
    }

    /** How many downloads run at once; set it before the first download. */
    public void setMaxConcurrent(int maxConcurrent) {
        mMaxConcurrent = maxConcurrent;
    }

    /** When on, a partial file left by a broken download is resumed with a Range request. */
    public void enableHTTPRange(boolean enable) {
        mHttpRange = enable;
    }

    /** When on, connections are asked to stay open for the next request. */
    public void enableKeepAlive(boolean enable) {
        mKeepAlive = enable;
    }

    public synchronized void download(final String url, final DownloadListener listener) {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(mMaxConcurrent);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(url, listener);
            }
        });
    }

    private void fetch(final String url, final DownloadListener listener) {
        String segment = Uri.parse(url).getLastPathSegment();
        final File file = new File(mDir, segment == null ? Integer.toHexString(url.hashCode()) : segment);
        File part = new File(file.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            mDir.mkdirs();
            conn = (HttpURLConnection) target(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Connection", mKeepAlive ? "keep-alive" : "close");
            long offset = mHttpRange && part.exists() ? part.length() : 0;
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                part.delete();
                throw new IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            }
            long length = conn.getContentLength();
            final long total = length < 0 ? -1 : offset + length;
            long received = offset;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part, offset > 0);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    final int percent = total > 0 ? (int) (received * 100 / total) : -1;
                    if (percent >= 0 && percent != lastPercent) {
                        lastPercent = percent;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadProgress(url, total, percent);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadSucceed(url, new DownloadResult(file.getPath()));
                }
            });
        } catch (Exception e) {
            if (!mHttpRange) {
                part.delete();
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(url, new DownloadResult(null));
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The URL to fetch: url itself, or url with its host and port replaced by the test setting.
     */
    private static URL target(String url) throws IOException {
        String host = hostOverride != null ? hostOverride : System.getProperty("downloader.host");
        URL u = new URL(url);
        if (host == null || host.isEmpty()) {
            return u;
        }
        return new URL(u.getProtocol() + "://" + host + u.getFile());
    }

    /**
     * Reports of one download, all on the main thread. This stand-in has no way to cancel, so
     * onDownloadCanceled is never called.
     */
    public interface DownloadListener {
        void onDownloadSucceed(String url, DownloadResult result);

        void onDownloadFailed(String url, DownloadResult result);

        void onDownloadCanceled(String url);

        /**
         * totalSize is the file's length in bytes and percent how much of it has arrived (0 to
         * 100). Sent each time the whole percent changes, and not at all when the server gives no
         * length.
         */
        void onDownloadProgress(String url, long totalSize, float percent);
    }
}
