/*
 * Keeps a user's subscription as read-only values with getters only. The period bounds stay
 * strings and are not parsed here.
 */
package com.cydara.ott.overseas.global.network.model;

import java.util.List;

/**
 * A user's subscription: its campaign, period, status and the libraries it opens.
 */
public class Subscription {

    private Integer subscriptionId;
    private Integer campaignId;
    private String campaignTitle;
    private String status;
    private String effectiveFrom;
    private String effectiveTo;
    /**
     * Identifiers of the libraries this subscription opens; null when never set.
     */
    private List<String> lib;

    public Integer getSubscriptionId() {
        return subscriptionId;
    }

    public Integer getCampaignId() {
        return campaignId;
    }

    public String getCampaignTitle() {
        return campaignTitle;
    }

    public String getStatus() {
        return status;
    }

    public String getEffectiveFrom() {
        return effectiveFrom;
    }

    public String getEffectiveTo() {
        return effectiveTo;
    }

    public List<String> getLib() {
        return lib;
    }
}
