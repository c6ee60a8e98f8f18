package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * Stand-in for Google Mobile Ads' old DFP ad request (not served by Maven Central): the
 * publisher-provided id and the targeting extras of one request.
 */
public final class PublisherAdRequest {
    private final String publisherProvidedId;
    private final Bundle extras;

    private PublisherAdRequest(Builder builder) {
        publisherProvidedId = builder.publisherProvidedId;
        extras = builder.extras;
    }

    public static final class Builder {
        private String publisherProvidedId;
        private final Bundle extras = new Bundle();

        public Builder setPublisherProvidedId(String id) {
            publisherProvidedId = id;
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras networkExtras) {
            extras.putAll(networkExtras.getExtras());
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
