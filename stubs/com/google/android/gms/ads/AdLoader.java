/*
 * Answers every valid request locally, with no network call, and ignores the request's targeting,
 * where Google Mobile Ads asks its ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' ad loader (not served by Maven Central; ad services are not
 * rebuilt). A request for an ad unit with a registered template answers, on the main thread, with
 * a plain house ad of that template: a solid placeholder "Image" asset and a "Type" text; a
 * request without an ad unit or template fails with error code 1 (invalid request).
 */
public final class AdLoader {

    private final String adUnitId;
    private final AdListener adListener;
    private final Map<String, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener> templates;
    private final Map<String, NativeCustomTemplateAd.OnCustomClickListener> clickListeners;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        adListener = builder.adListener;
        templates = builder.templates;
        clickListeners = builder.clickListeners;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId) || templates.isEmpty()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(1);
                }
                return;
            }
            // Always serves the first registered template, since the LinkedHashMap keeps insertion
            // order. With Google Mobile Ads, the served ad decides which template's listener runs.
            String templateId = templates.keySet().iterator().next();
            templates.get(templateId).onCustomTemplateAdLoaded(new HouseAd(templateId, clickListeners.get(templateId)));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private AdListener adListener;
        private final Map<String, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener> templates = new LinkedHashMap<>();
        private final Map<String, NativeCustomTemplateAd.OnCustomClickListener> clickListeners = new LinkedHashMap<>();

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder forCustomTemplateAd(String templateId, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            templates.put(templateId, listener);
            clickListeners.put(templateId, clickListener);
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** The house ad: one solid image asset and the template's type. */
    private static final class HouseAd implements NativeCustomTemplateAd {
        private final String templateId;
        private final OnCustomClickListener clickListener;
        private final NativeAd.Image image = new NativeAd.Image() {
            private final Drawable drawable = new ColorDrawable(Color.rgb(0xF2, 0xA9, 0x00));

            @Override
            public Drawable getDrawable() {
                return drawable;
            }

            @Override
            public Uri getUri() {
                return Uri.parse("house-ad://image");
            }
        };

        HouseAd(String templateId, OnCustomClickListener clickListener) {
            this.templateId = templateId;
            this.clickListener = clickListener;
        }

        @Override
        public List<String> getAvailableAssetNames() {
            return new ArrayList<>(Arrays.asList("Image", "Type"));
        }

        @Override
        public NativeAd.Image getImage(String assetName) {
            return "Image".equals(assetName) ? image : null;
        }

        @Override
        public CharSequence getText(String assetName) {
            return "Type".equals(assetName) ? templateId : null;
        }

        @Override
        public void performClick(String assetName) {
            if (clickListener != null) {
                clickListener.onCustomClick(this, assetName);
            }
        }

        /**
         * Empty here, so no impression is counted, unlike Google Mobile Ads, which records one for
         * the ad.
         */
        @Override
        public void recordImpression() {
        }
    }
}
