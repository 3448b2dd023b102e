// Stand-in for the maker's native file logger (com.dc.ee.mtaihang): appends each line straight to
// <logDir>/<tag>-yyyy_MM_dd (today's date), the file FileLogRepository reads back.
package com.dc.ee.mtaihang;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TaiHangLog {

    private static final TaiHangLog INSTANCE = new TaiHangLog();

    private File logDir;
    private boolean initOk;

    private TaiHangLog() {
    }

    public static TaiHangLog getInstance() {
        return INSTANCE;
    }

    /** True once init has succeeded. */
    public synchronized boolean isInitNativeLibOk() {
        return initOk;
    }

    /** Makes both folders; 0 when they exist, -1 for a bad argument, -2 when a folder can't be made. */
    public synchronized int init(String logDir, String cacheDir, long size) {
        if (TextUtils.isEmpty(logDir) || TextUtils.isEmpty(cacheDir) || size <= 0) {
            return -1;
        }
        File dir = new File(logDir);
        File cache = new File(cacheDir);
        if (!(dir.isDirectory() || dir.mkdirs()) || !(cache.isDirectory() || cache.mkdirs())) {
            return -2;
        }
        this.logDir = dir;
        initOk = true;
        return 0;
    }

    /** Appends text (as given, UTF-8) to today's file of tag; nothing is written before init. */
    public synchronized void write(String tag, String text) {
        if (!initOk || tag == null || text == null) {
            return;
        }
        String day = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
        File file = new File(logDir, tag + "-" + day);
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            throw new UncheckedIOException(new IOException("can't make " + logDir));
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each write goes to the file at once, so there is nothing held back to flush. */
    public synchronized void flush() {
    }
}
