/*
 * Base fragment that splits setup into two hooks. onCreateView inflates the layout id from
 * getContentView, then onViewCreated calls initialize, so subclasses can find their views there.
 * onAttach records the host in currentlyAssociatedActivity only when the context is an Activity;
 * otherwise the field keeps its earlier value.
 */
package com.cydara.media.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the player library's fragments: inflates getContentView() and calls initialize() once
 * the view exists; onAttachToContext keeps the host activity.
 */
public abstract class BaseMediaSupportFragment extends Fragment {

    public static final String TAG = "BaseMediaSupportFragment";

    protected Activity currentlyAssociatedActivity;

    protected abstract int getContentView();

    protected abstract void initialize();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        if (context instanceof Activity) {
            currentlyAssociatedActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize();
    }
}
