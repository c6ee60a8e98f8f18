package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * an ad request with its custom targeting, publisher-provided id and network extras.
 */
public final class PublisherAdRequest {

    private final Map<String, String> customTargeting;
    private final String publisherProvidedId;
    private final Bundle extras;

    private PublisherAdRequest(Builder builder) {
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
        publisherProvidedId = builder.publisherProvidedId;
        extras = builder.extras;
    }

    @Override
    public String toString() {
        return customTargeting + " ppid=" + publisherProvidedId + " extras=" + extras;
    }

    public static final class Builder {

        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private String publisherProvidedId;
        private final Bundle extras = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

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
