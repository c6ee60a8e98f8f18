package com.cydara.ott.overseas.global.ads;

import com.cydara.go.bean.ad.EpisodeItem;

/**
 * The item that stands for an ad banner in an episode list.
 */
public class EpisodeAd implements EpisodeItem {

    @Override
    public boolean isAdvert() {
        return true;
    }
}
