// Stand-in for the maker's download library (com.dc.ee.okdownloader): really downloads a URL to a file
// over HTTP(S) with HttpURLConnection.
package com.dc.ee.okdownloader;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to savePath/fileName on its own thread, reporting progress, then calls exactly one of
 * onDownloadSuccess (the file's path) or onDownloadFailed (DOWNLOAD_CANCELLED after cancel()).
 */
public class OkDownloader {

    public interface OnDownloadCancel {
        void cancel();
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(long current, long total);

        void onDownloadFailed(DownloadEx ex);
    }

    public static class DownloadEx extends Exception {

        private static final long serialVersionUID = 1L;

        public enum FailedReason {
            PARAM_ERROR,
            HTTP_ERROR,
            IO_ERROR,
            DOWNLOAD_CANCELLED
        }

        private final FailedReason reason;

        public DownloadEx(FailedReason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public FailedReason getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "DownloadEx(" + reason + "): " + getMessage();
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final long PROGRESS_EVERY_MS = 100;

    private static final OkDownloader INSTANCE = new OkDownloader();

    public static OkDownloader get() {
        return INSTANCE;
    }

    public OnDownloadCancel download(String savePath, String fileName, String url, int bufferSize,
                                     OnDownloadListener listener) {
        Job job = new Job(savePath, fileName, url, Math.max(bufferSize, 1024), listener);
        Thread thread = new Thread(job, "OkDownloader");
        thread.setDaemon(true);
        thread.start();
        return job::cancel;
    }

    private static final class Job implements Runnable {
        private final String savePath;
        private final String fileName;
        private final String url;
        private final int bufferSize;
        private final OnDownloadListener listener;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Job(String savePath, String fileName, String url, int bufferSize, OnDownloadListener listener) {
            this.savePath = savePath;
            this.fileName = fileName;
            this.url = url;
            this.bufferSize = bufferSize;
            this.listener = listener;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(url)) {
                listener.onDownloadFailed(new DownloadEx(DownloadEx.FailedReason.PARAM_ERROR,
                        "savePath, fileName and url are needed", null));
                return;
            }
            File dir = new File(savePath);
            File target = new File(dir, fileName);
            File part = new File(dir, fileName + ".part");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't make " + dir);
                }
                fetch(part);
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("can't move the download to " + target);
                }
            } catch (DownloadEx e) {
                part.delete();
                listener.onDownloadFailed(e);
                return;
            } catch (IOException | RuntimeException e) {
                part.delete();
                listener.onDownloadFailed(cancelled
                        ? new DownloadEx(DownloadEx.FailedReason.DOWNLOAD_CANCELLED, "download cancelled", e)
                        : new DownloadEx(DownloadEx.FailedReason.IO_ERROR, String.valueOf(e.getMessage()), e));
                return;
            }
            listener.onDownloadSuccess(target.getAbsolutePath());
        }

        private void fetch(File part) throws IOException, DownloadEx {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new DownloadEx(DownloadEx.FailedReason.HTTP_ERROR, "HTTP " + code + " for " + url, null);
                }
                long total = c.getContentLengthLong();
                long current = 0;
                long lastReport = 0;
                byte[] buffer = new byte[bufferSize];
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_EVERY_MS) {
                            lastReport = now;
                            listener.onDownloading(current, total);
                        }
                    }
                }
                if (!cancelled) {
                    listener.onDownloading(current, total < 0 ? current : total);
                }
            } finally {
                c.disconnect();
                connection = null;
            }
        }
    }
}
