package com.cydara.ott.overseas.global.network.model;

import java.io.Serializable;

/**
 * A subscription campaign offered on the premium poster.
 */
public class Campaign implements Serializable {

    private String campaignCode;
    private boolean duplicatedCampaign;

    public String getCampaignCode() {
        return campaignCode;
    }

    public boolean isDuplicatedCampaign() {
        return duplicatedCampaign;
    }
}
