package com.dc.angry.utils.common;

import java.io.File;
import java.util.List;

/**
 * File reading and writing (blankj utilcode underneath).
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
}
