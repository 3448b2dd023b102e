/*
 * Static helpers that show short toasts on an activity's UI thread and copy an image stream into a
 * named folder under the public Pictures directory. On Android Q and later the image is inserted
 * through MediaStore with a relative path. Older versions write the file directly and then
 * broadcast a media-scan intent so the gallery picks it up. Both paths share copy, which also
 * rejects a null output stream.
 */
package com.dc.plugin_s_dianchu.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Toasts and saving to the photo album.
 */
public class Notifier {

    public static void show(String text, Activity activity) {
        // Posting through runOnUiThread lets callers on background threads, such as share
        // callbacks, show a toast without touching views off the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    public static void show(int resId, Activity activity) {
        show(activity.getString(resId), activity);
    }

    /**
     * Copies the stream (then closed) into the album folder of the pictures, as
     * &lt;time&gt;&lt;fileName&gt;, so that "fileName" may be just the extension.
     */
    public static void saveToAlbum(InputStream in, Activity activity, String fileName, String album) throws IOException {
        // The timestamp keeps repeated saves apart. For example, time 123 with fileName ".png"
        // gives "123.png".
        String name = System.currentTimeMillis() + fileName;
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try (InputStream input = in) {
            // RELATIVE_PATH only exists from Q onward, and older versions instead need direct file
            // access to the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? "image/*" : mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
                ContentResolver resolver = activity.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert may return null when the provider refuses the row; that is turned into an
                // IOException instead of a NullPointerException later.
                if (uri == null) {
                    throw new IOException("the album refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(input, out);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
                // mkdirs runs only when the folder is missing, so an existing album folder is not
                // treated as a failure.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't make " + dir);
                }
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(input, out);
                }
                // Without this scan request, a file written directly may not appear in the gallery
                // until the next media scan.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // ContentResolver.openOutputStream can return null, which is reported as an IOException
        // here rather than failing inside the loop.
        if (out == null) {
            throw new IOException("no stream to the album");
        }
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, and n bytes (at most 8192) are written per round, so a
        // partial last chunk is not padded.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
