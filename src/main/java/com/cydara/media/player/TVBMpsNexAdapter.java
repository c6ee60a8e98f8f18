/*
 * Forwards MPS DRM license callbacks to an optional PreViewListener. A successful license that
 * carries a preview duration starts a preview, a failed or null result is reported as an error,
 * and the end of a preview is reported with its duration. release() drops the listener, and every
 * callback after that is ignored.
 */
package com.cydara.media.player;

import android.content.Context;
import android.util.Log;

import com.cydara.drm.mps.MpsLicenseShadow;
import com.cydara.drm.mps.MpsNexAdapter;
import com.cydara.drm.mps.MpsResult;

public class TVBMpsNexAdapter implements MpsNexAdapter {
    private PreViewListener mPreViewListener;
    private Context ctx;

    public TVBMpsNexAdapter(Context ctx) {
        // Keeps the application context, not the passed context.
        this.ctx = ctx.getApplicationContext();
    }

    public void setPreViewListener(PreViewListener mPreViewListener) {
        this.mPreViewListener = mPreViewListener;
    }

    public void release() {
        this.mPreViewListener = null;
    }

    @Override
    public void didReceiveLicenseResponse(MpsResult result, MpsLicenseShadow licenseShadow) {
        Log.i("TVBMpsNexAdapter", "license response: " + result);

        if (mPreViewListener == null)
            return;

        // A null result goes to onError as null; a successful license without a preview duration
        // notifies nothing.
        if (result != null && result.isOk()) {
            Long previewDuration = licenseShadow.previewDuration();
            Log.i("TVBMpsNexAdapter", "license preview duration: " + previewDuration);
            if (previewDuration != null) {
                mPreViewListener.onPreViewStart(previewDuration);
            }
        } else {
            mPreViewListener.onError(result);
        }
    }

    @Override
    public void willFinishPreviewing(long durationMs) {
        Log.i("TVBMpsNexAdapter", "Preview ended, durationMs = " + durationMs);

        if (mPreViewListener != null) {
            mPreViewListener.onPreViewStop(durationMs);
        }
    }

    public interface PreViewListener {
        void onPreViewStart(long previewDuration);

        void onPreViewStop(long stopDuration);

        void onError(MpsResult result);
    }

}
