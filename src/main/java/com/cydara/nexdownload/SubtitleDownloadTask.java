/*
 * Downloads the subtitle files of one video on a background thread and records the outcome in
 * SubtitleHistory. onPreExecute reports the start. doInBackground walks the subtitle list,
 * fetching each URL with OkHttp under a tag built from the video id and writing the body into the
 * cache folder. onPostExecute reports an error code or completion. The cancel and finished flags
 * are checked between subtitles and between buffer writes so a cancel stops the work early, and
 * the shared tag lets both cancel methods abort the HTTP request in flight.
 */
package com.cydara.nexdownload;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydara.nexdownload.callbacks.DownloadCallbacks;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.okhttp.OkHttpUtils;
import com.cydara.nexdownload.sqlite.SubtitleHistory;
import com.cydara.nexdownload.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;

import okhttp3.Response;

public class SubtitleDownloadTask extends AsyncTask<Void, Integer, Integer> {

    private static final boolean DEBUG = true;

    private static final String TAG = "SubtitleDownloadTask";

    private static final int BUFFER_SIZE = 2048;

    private Context mContext;

    /**
     * Set only in onPostExecute; the background loops check it so no further work is done once the
     * result is posted.
     */
    public boolean mFinished = false;

    private String mCacheFolderPath;

    private String video_id;

    private List<NxbInfo.SubtitleInfo> mSubtitles;

    private DownloadCallbacks mDownloadCallbacks;

    private Object mLock = new Object();

    /**
     * Set by either cancel method. Once it is true, the remaining subtitles are skipped as
     * successes, copying stops at the next buffer, and neither completion nor the history update
     * happens.
     */
    private boolean mShouldBeCanceled = false;

    private long mStartTime;

    /**
     * History status for this video: 0 until the subtitles are fully stored, and 1 once
     * updateHistory records success. A stored 1 makes downloadSubtitle skip every download.
     */
    private int status = 0;

    public SubtitleDownloadTask( Context context, String mCacheFolderPath, String video_id ,List<NxbInfo.SubtitleInfo> subtitles , DownloadCallbacks callbacks ) {
        // The application context is the one the background network and database calls use.
        mContext = context.getApplicationContext();
        this.mCacheFolderPath = mCacheFolderPath;
        this.video_id = video_id;
        this.mSubtitles = subtitles;
        this.mDownloadCallbacks = callbacks;
    }

    public List<NxbInfo.SubtitleInfo> getSubtitleInfos(){
        return mSubtitles;
    }

    @Override
    protected void onPreExecute() {
        mStartTime = System.currentTimeMillis();
        if (mDownloadCallbacks != null)
            mDownloadCallbacks.onDownloadStart( this );
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return downloadSubtitle();
    }

    @Override
    protected void onPostExecute(Integer error_code) {
        mFinished = true;
        if ( error_code != DownloadError.ERROR_NO_ERROR ) {
                if ( mDownloadCallbacks != null )
                    mDownloadCallbacks.onDownloadError( this, error_code );
        }else {
            if(!mShouldBeCanceled)
                if ( mDownloadCallbacks != null )
                    mDownloadCallbacks.onDownloadComplete( this );
        }
    }

    @Override
    public void onCancelled() {
        mShouldBeCanceled = true;
        OkHttpUtils.getInstance().cancelTag( video_id + "subtitle" );

        super.onCancelled();
    }

    /**
     * Sets the same flag and aborts requests the same way as onCancelled, but the AsyncTask keeps
     * running and onPostExecute still fires.
     */
    public void onCancel() {
        mShouldBeCanceled = true;
        OkHttpUtils.getInstance().cancelTag( video_id + "subtitle" );
    }


    private int downloadSubtitle() {

        // Without a network, the history is neither read nor written.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return DownloadError.ERROR_NETWORK_NOT_AVAILABLE;
        }

        int error = DownloadError.ERROR_NO_ERROR;
        new DownloadConfig(mContext);

        if ( !mShouldBeCanceled && !mFinished ) {
            // A first run adds the history and keeps status at 0, so the download goes ahead; a
            // later run reads the stored status instead. For example, a video already recorded
            // with status 1 downloads nothing, returns ERROR_NO_ERROR and is reported as complete.
            if (!SubtitleHistory.isExist(mContext, video_id)) {
                System.err.println("subtitle addHistory" + video_id);
                SubtitleHistory.addHistory(mContext, video_id, mSubtitles);
            }else{
                System.err.println("subtitle getStatus" + video_id);
                status = SubtitleHistory.getStatus(mContext, video_id);
            }
            if(status==0) {
                // error keeps the first failure among the subtitles attempted. A thrown exception
                // leaves it unchanged and moves on to the next subtitle.
                for (NxbInfo.SubtitleInfo subtitleInfo : mSubtitles) {
                    try {
                        System.err.println("subtitle info" + subtitleInfo.toString());
                        // After a cancel, the remaining subtitles count as ERROR_NO_ERROR without
                        // any request being made.
                        int result = (!mShouldBeCanceled && !mFinished) ? download(subtitleInfo) : DownloadError.ERROR_NO_ERROR;
                        if (error == DownloadError.ERROR_NO_ERROR)
                            error = result;

                        System.err.println("subtitle info" + subtitleInfo.toString() + " error " + error);
                    } catch (Exception e) {
                        continue;
                    }
                }
                // The history is marked complete (status 1) only when every subtitle gave
                // ERROR_NO_ERROR and no cancel cut the work short.
                if (error == DownloadError.ERROR_NO_ERROR && !mShouldBeCanceled) {
                    System.err.println("subtitle updateHistory" + video_id);
                    status = 1;
                    SubtitleHistory.updateHistory(mContext, video_id, mSubtitles, status);
                }
            }
        }

        return error;
    }


    /**
     * Checks the network again for each subtitle, so a connection lost partway through the list
     * fails the rest with ERROR_NETWORK_NOT_AVAILABLE.
     */
    private int download( NxbInfo.SubtitleInfo info ) {

        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return DownloadError.ERROR_NETWORK_NOT_AVAILABLE;
        }

        if ( info == null || TextUtils.isEmpty( info.getPath() ) ) {
            // A missing info or an empty URL never reaches OkHttp.
            return DownloadError.ERROR_FETCH_FILE_LENGTH_FAIL;
        }

        Response response;
        try {
             OkHttpUtils.getInstance();
             response = OkHttpUtils
                    .get()
                    .tag( video_id + "subtitle" )
                    .url( info.getPath() )
                    .build()
                    .execute();
        } catch ( InterruptedIOException e ) {
            // InterruptedIOException, which includes socket timeouts, must be caught before
            // IOException because it is a subclass; Java rejects the reverse order.
            return DownloadError.ERROR_NETWORK_TIME_OUT;
        } catch (IOException e) {
            e.printStackTrace();
            return DownloadError.ERROR_IO;
        }

        // Any status outside the 2xx range is reported the same way as a missing URL.
        if ( response == null || !response.isSuccessful() ) {
            return DownloadError.ERROR_FETCH_FILE_LENGTH_FAIL;
        }

        return copy( info, response );
    }

    private int copy( NxbInfo.SubtitleInfo info, Response response ) {
        FileOutputStream fos = null;
        InputStream is = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            is = response.body().byteStream();
            response.body().contentLength();
            int len = 0;
            File folder = new File( mCacheFolderPath );
            if ( !folder.exists() ) {
                folder.mkdirs();
            }
            // The file name joins the video id and the subtitle name, so two videos with
            // same-named subtitles do not overwrite each other's files.
            File file = new File( folder,  video_id + "_" +info.getName() );
            // A name that resolves outside the cache folder is refused before any file is opened.
            if ( !isInsideFolder( folder, file ) ) {
                return DownloadError.ERROR_CREATE_FILE_FAIL;
            }

            // The path is recorded on the info before writing, so it is set even if the write then
            // fails.
            info.setDic( file.getAbsolutePath() );

            fos = new FileOutputStream( file );
            // A cancel partway through a file stops writing but still falls through to
            // ERROR_NO_ERROR. downloadSubtitle then skips the history update because the cancel
            // flag is set.
            while ((len = is.read(buffer)) != -1 && !mShouldBeCanceled && !mFinished) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (InterruptedIOException e) {
            return DownloadError.ERROR_NETWORK_TIME_OUT;
        } catch( Exception e ) {
            e.printStackTrace();
            return DownloadError.ERROR_IO;
        } finally {
            // Close failures are ignored so they never replace the result already chosen.
            try { response.body().close(); if (is != null) is.close(); } catch (IOException e) {}
            if ( fos != null) try {fos.close(); } catch (IOException e) {}
        }

        return DownloadError.ERROR_NO_ERROR;
    }

    /**
     * Compares canonical paths, which resolve .. segments and links, and the trailing separator
     * keeps a sibling folder from matching. With folder /a/b and video id v1, the name /../../x
     * gives /a/b/v1_/../../x, which resolves to /a/x and fails the /a/b/ prefix, and /a/bc/x fails
     * too. An IOException from canonicalization reaches copy's catch and becomes ERROR_IO.
     */
    private static boolean isInsideFolder( File folder, File file ) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
        return path.startsWith( prefix );
    }

}
