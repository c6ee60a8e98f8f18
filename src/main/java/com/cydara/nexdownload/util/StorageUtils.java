package com.cydara.nexdownload.util;

import android.content.Context;
import android.os.Environment;

import com.cydara.nexdownload.DownloadConfig;

import java.io.File;

/**
 * Where downloads are stored and how much room is left there.
 */
public class StorageUtils {

    /**
     * The download cache folder, ending in "/": NexPlayerCache in the app's external files folder
     * when that one has sizeMB free, otherwise in its internal files folder.
     */
    public static String getStorage(Context context, int sizeMB) {
        File root = context.getExternalFilesDir(null);
        if (root == null || getStorageFreeSpace(root.getAbsolutePath()) < sizeMB) {
            root = context.getFilesDir();
        }
        return new File(root, DownloadConfig.NEXPLAYERCACHE).getAbsolutePath() + File.separator;
    }

    /**
     * Free MB at the path, or at its nearest existing parent; 0 for no path.
     */
    public static long getStorageFreeSpace(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace() / 1024 / 1024;
    }

    /**
     * Free bytes where downloads go first: the external storage when mounted, otherwise the data
     * partition.
     */
    public static long getAvailableStorage() {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return root.getUsableSpace();
    }
}
