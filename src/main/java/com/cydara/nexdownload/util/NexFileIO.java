package com.cydara.nexdownload.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the download folders.
 */
public class NexFileIO {

    /**
     * Deletes the folder with everything in it; false when something stays.
     */
    public static boolean deleteFolder(String path) {
        return !TextUtils.isEmpty(path) && deleteFileSafely(new File(path));
    }

    /**
     * Deletes a file or a folder tree. Each one is renamed first, so a new file under the old
     * name is never caught by a late delete.
     */
    public static boolean deleteFileSafely(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File target = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        if (!file.renameTo(target)) {
            target = file;
        }
        return delete(target);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean writeFile(File file, byte[] data) {
        if (data == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the folder holds any stored file.
     */
    public static boolean isCacheExist(String folder) {
        if (TextUtils.isEmpty(folder)) {
            return false;
        }
        String[] names = new File(folder).list();
        return names != null && names.length > 0;
    }

    /**
     * The folder name under parent, ending in "/".
     */
    public static String getCacheFolderPath(String parent, String name) {
        if (parent == null) {
            parent = "";
        }
        if (!parent.isEmpty() && !parent.endsWith(File.separator)) {
            parent += File.separator;
        }
        return parent + name + File.separator;
    }
}
