/*
 * Subclasses supply onError and onResponse. RequestCall calls saveFile on a background thread,
 * which copies the body to disk in chunks of 2048 bytes and posts a progress update to the main
 * thread after each chunk.
 */
package com.cydara.nexdownload.okhttp.callback;

import com.cydara.nexdownload.okhttp.utils.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Saves an answer's body as destFileName in destDir, reporting progress on the main thread.
 */
public abstract class FileCallBack {

    private final String mDestDir;
    private final String mDestFileName;

    public FileCallBack(String destDir, String destFileName) {
        mDestDir = destDir;
        mDestFileName = destFileName;
    }

    /**
     * progress runs from 0 to 1 over total bytes (-1 when unknown).
     */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, int status, int id);

    public abstract void onResponse(File response, int id);

    public File saveFile(Response response, final int id) throws IOException {
        File dir = new File(mDestDir);
        if (!dir.exists()) {
            // If the folder cannot be created, opening the FileOutputStream below fails and the
            // caller sees an IOException.
            dir.mkdirs();
        }
        File file = new File(dir, mDestFileName);
        // A body without a known length gives -1, so progress then stays at 0 until the end.
        final long total = response.body().contentLength();
        long sum = 0;
        byte[] buffer = new byte[2048];
        // Both streams close even when a read or write throws, and an existing file with the same
        // name is overwritten.
        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                sum += len;
                // For example, 4096 of 8192 bytes gives 0.5. The value is fixed per chunk because
                // the posted Runnable runs later.
                final float progress = total > 0 ? sum * 1.0f / total : 0;
                Platform.get().execute(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress, total, id);
                    }
                });
            }
        }
        return file;
    }
}
