/*
 * Reads and writes files, mostly through blankj utilcode, and packs an image file into JPEG bytes
 * under a size cap by lowering the quality first and halving the pixels after that.
 */
package com.dc.angry.utils.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Reading and writing files (blankj utilcode underneath).
 */
public class FileIOUtils {

    /**
     * The file's lines, or null when it can't be read.
     */
    public static List<String> readFile2List(File file) {
        return com.blankj.utilcode.util.FileIOUtils.readFile2List(file);
    }

    public static boolean createOrExistsFile(String filePath) {
        return com.blankj.utilcode.util.FileUtils.createOrExistsFile(filePath);
    }

    /**
     * The image at path, decoded and packed as JPEG of at most maxKb kilobytes (the quality is
     * lowered, then the size halved, until it fits), or null where the file is no image.
     */
    public static byte[] decodeBitmapBytesFromPath(String path, int maxKb) {
        // decodeFile gives null for a missing or undecodable file.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // The product is taken as a long so that a large maxKb cannot overflow int.
        long limit = maxKb * 1024L;
        int quality = 90;
        byte[] bytes = compress(bitmap, quality);
        // Stops once the bytes fit, or when a side reaches one pixel, which can leave the result
        // above the limit.
        while (bytes.length > limit && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            // Quality goes 90, 70, 50, 30; from 30 on, each round halves the width and height
            // instead.
            if (quality > 30) {
                quality -= 20;
            } else {
                // Integer halving of a side above 1 never gives 0.
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                // The old bitmap is freed only after the smaller copy exists.
                bitmap.recycle();
                bitmap = smaller;
            }
            bytes = compress(bitmap, quality);
        }
        // The last bitmap is freed here; only its JPEG bytes are returned.
        bitmap.recycle();
        return bytes;
    }

    private static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Writes the bytes to the file (its folders made), replacing it; false where that failed.
     */
    public static boolean writeFileFromBytesByStream(String filePath, byte[] bytes) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromBytesByStream(filePath, bytes);
    }

    /**
     * Everything the stream holds, which it then closes; null where reading failed.
     */
    public static byte[] readInputStreamToBytes(InputStream in) {
        return com.blankj.utilcode.util.ConvertUtils.inputStream2Bytes(in);
    }
}
