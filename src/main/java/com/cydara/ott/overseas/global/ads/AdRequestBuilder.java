package com.cydara.ott.overseas.global.ads;

import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Builds an ad request that targets the ad's type, the page it shows on and, when given, an extra
 * targeting value.
 */
public class AdRequestBuilder {

    private AdType adType;
    private AdPage pageName;
    private String ed;

    public AdRequestBuilder setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    public AdRequestBuilder setPageName(AdPage pageName) {
        this.pageName = pageName;
        return this;
    }

    public AdRequestBuilder setEd(String ed) {
        this.ed = ed;
        return this;
    }

    public PublisherAdRequest create() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        if (adType != null) {
            builder.addCustomTargeting("type", adType.name());
        }
        if (pageName != null) {
            builder.addCustomTargeting("page", pageName.name());
        }
        if (ed != null) {
            builder.addCustomTargeting("ed", ed);
        }
        return builder.build();
    }
}
