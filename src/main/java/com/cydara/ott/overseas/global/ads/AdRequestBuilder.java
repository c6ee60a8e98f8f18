/*
 * Collects optional targeting values through chained setters, each returning the builder, and
 * turns them into a PublisherAdRequest in create. Every field starts null, and only the fields
 * that were set become custom-targeting keys, so one builder can make a bare request or a fully
 * targeted one. create reads the fields without clearing them, so it can be called again.
 */
package com.cydara.ott.overseas.global.ads;

import com.cydara.go.bean.Episode;
import com.cydara.go.bean.Programme;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Builds an ad request that targets the ad's type, the page it shows on and, when given, the
 * banner's position, the programme, the episode and the page's paths.
 */
public class AdRequestBuilder {

    private AdType adType;
    private AdPage pageName;
    private String ed;
    /**
     * Boxed so that an unset position (null) is told apart from position 0; the int setter boxes
     * its argument on assignment.
     */
    private Integer bannerNumber;
    private Programme programme;
    private Episode episode;
    private String mainCatPath;
    private String libPath;
    private String attr;

    public AdRequestBuilder setBannerNumber(int bannerNumber) {
        this.bannerNumber = bannerNumber;
        return this;
    }

    public AdRequestBuilder setProgramme(Programme programme) {
        this.programme = programme;
        return this;
    }

    public AdRequestBuilder setEpisode(Episode episode) {
        this.episode = episode;
        return this;
    }

    public AdRequestBuilder setMainCatPath(String mainCatPath) {
        this.mainCatPath = mainCatPath;
        return this;
    }

    public AdRequestBuilder setLibPath(String libPath) {
        this.libPath = libPath;
        return this;
    }

    public AdRequestBuilder setAttr(String attr) {
        this.attr = attr;
        return this;
    }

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

    /**
     * Adds one key per non-null field, enums by their constant name and numbers as decimal text;
     * for example an ad type plus banner number 2 gives only "type" set to the type's name and
     * "pos" set to "2".
     */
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
        if (bannerNumber != null) {
            builder.addCustomTargeting("pos", String.valueOf(bannerNumber));
        }
        if (programme != null) {
            // The programme is targeted by its path, not its id or name.
            builder.addCustomTargeting("programme", programme.getProgrammePath());
        }
        if (episode != null) {
            // The episode is targeted by its episode number as text.
            builder.addCustomTargeting("episode", String.valueOf(episode.getEpisodeNo()));
        }
        if (mainCatPath != null) {
            builder.addCustomTargeting("main", mainCatPath);
        }
        if (libPath != null) {
            builder.addCustomTargeting("lib", libPath);
        }
        if (attr != null) {
            builder.addCustomTargeting("attr", attr);
        }
        return builder.build();
    }
}
