package com.cydara.ott.overseas.global.network.model;

import java.util.List;

/**
 * The premium poster: the campaigns that unlock a programme's libraries.
 */
public class PosterModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Campaign> campaigns;

        public List<Campaign> getCampaigns() {
            return campaigns;
        }
    }
}
