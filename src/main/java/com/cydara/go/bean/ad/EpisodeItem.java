package com.cydara.go.bean.ad;

/**
 * A row of an episode list: an episode or an advert.
 */
public interface EpisodeItem {

    boolean isAdvert();
}
