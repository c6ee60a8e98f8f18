package com.cydara.ott.overseas.global.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose ad rows hold a banner: each ad row, once bound while ads may load, asks
 * the subclass for its banner (numbered by the row's place among the ad rows).
 */
public abstract class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int adMultiplicity;
    private boolean stopLoadAnyAdView;
    private boolean showInitialDefaultBanner;
    private String mainCatPath;
    private String libPath;
    private String attrPath;
    private String edPath;
    private final List<AdViewHolder> adViewHolders = new ArrayList<>();

    /** A banner for the ad row at adPosition (1 for the first ad row). */
    protected abstract PublisherAdView getAdRequest(Context context, int adPosition);

    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(FrameLayout view) {
            super(view);
        }
    }

    public RecyclerView.ViewHolder getAdViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AdViewHolder(frame);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            frame.removeAllViews();
            adViewHolders.remove(holder);
            if (!stopLoadAnyAdView) {
                int adPosition = 0;
                for (int i = 0; i <= position; i++) {
                    if (getItemViewType(i) == getItemViewType(position)) {
                        adPosition++;
                    }
                }
                frame.addView(getAdRequest(frame.getContext(), adPosition));
                adViewHolders.add((AdViewHolder) holder);
            }
        }
    }

    /** Takes the banners out of the ad rows that show one. */
    public void removeAllAdViews() {
        for (AdViewHolder holder : adViewHolders) {
            ((FrameLayout) holder.itemView).removeAllViews();
        }
        adViewHolders.clear();
    }

    /** While true no ad row loads a banner; set back to false, the ad rows are bound anew. */
    public void setStopLoadAnyAdView(boolean stopLoadAnyAdView) {
        boolean resumed = this.stopLoadAnyAdView && !stopLoadAnyAdView;
        this.stopLoadAnyAdView = stopLoadAnyAdView;
        if (resumed) {
            notifyDataSetChanged();
        }
    }

    public void setAdMultiplicity(int adMultiplicity) {
        this.adMultiplicity = adMultiplicity;
    }

    public void setShowInitialDefaultBanner(boolean showInitialDefaultBanner) {
        this.showInitialDefaultBanner = showInitialDefaultBanner;
    }

    public String getMainCatPath() {
        return mainCatPath;
    }

    public void setMainCatPath(String mainCatPath) {
        this.mainCatPath = mainCatPath;
    }

    public String getLibPath() {
        return libPath;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    public String getAttrPath() {
        return attrPath;
    }

    public void setAttrPath(String attrPath) {
        this.attrPath = attrPath;
    }

    public String getEdPath() {
        return edPath;
    }

    public void setEdPath(String edPath) {
        this.edPath = edPath;
    }
}
