/*
 * Describes one ad slot and turns it into ad requests. generateAdTag builds a tag URL from the
 * prefix, the ad unit and the merged custom parameters. The Bundle generators give the same
 * parameters for native ad requests. Parameters merge in a fixed order: common ones, then adtype,
 * then caller extras, so later sources win on equal keys. The parcel carries every field except
 * adEventPoints, which starts empty in a restored copy.
 */
package com.cydara.media.info;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydara.timelogmanager.info.AdEventPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad slot that the host hands the player ("adbundles"): its nature, ad unit, templates, the
 * ad tag prefix and the custom targeting parameters.
 */
public class AdBundle implements Parcelable {

    private AdNature adNature;
    private String adUnit;
    private String[] templateId;
    private String adTagPrefix;
    private String custParamAdtype;
    private HashMap<String, String> commonCustParams = new HashMap<>();
    private ArrayList<AdEventPoint> adEventPoints = new ArrayList<>();

    public AdBundle() {
    }

    public AdNature getAdNature() { return adNature; }
    public void setAdNature(AdNature adNature) { this.adNature = adNature; }
    public String getAdUnit() { return adUnit; }
    public void setAdUnit(String adUnit) { this.adUnit = adUnit; }
    public String[] getTemplateId() { return templateId; }
    public void setTemplateId(String[] templateId) { this.templateId = templateId; }
    public void setAdTagPrefix(String adTagPrefix) { this.adTagPrefix = adTagPrefix; }
    public void setCustParamAdtype(String adtype) { this.custParamAdtype = adtype; }
    public void setCommonCustParams(HashMap<String, String> params) { this.commonCustParams = params; }
    public ArrayList<AdEventPoint> getAdEventPoints() { return adEventPoints; }

    /** SpotX tags are those whose prefix names the SpotX host. */
    public boolean isSpotX() {
        // Case-sensitive substring test on the prefix; with no prefix the result is false.
        return adTagPrefix != null && adTagPrefix.contains("spotx");
    }

    /** The VAST/VMAP tag: the prefix with the ad unit and the encoded custom parameters. */
    public String generateAdTag(String programmeId, String episodeId, String videoId, HashMap<String, String> extra) {
        // Without a prefix the result is the empty string. programmeId, episodeId and videoId do
        // not enter the tag.
        if (adTagPrefix == null) {
            return "";
        }
        // Parameter order follows HashMap iteration, so it is not fixed. Uri.Builder encodes each
        // key and value, e.g. giving adtype=preroll.
        Uri.Builder cust = new Uri.Builder();
        for (Map.Entry<String, String> entry : custParams(extra).entrySet()) {
            cust.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String query = cust.build().getEncodedQuery();
        // The prefix must already hold a query, since the next parts start with '&'. Uri.encode
        // keeps '/' in the ad unit, so /123/app/video stays readable, and a null unit gives an
        // empty iu. The whole query is encoded again, giving adtype%3Dpreroll.
        return adTagPrefix + "&iu=" + Uri.encode(adUnit == null ? "" : adUnit, "/")
                + "&cust_params=" + Uri.encode(query == null ? "" : query);
    }

    public String generateAdTagForSpotX(String programmeId, String episodeId, String videoId, HashMap<String, String> extra) {
        // Returns exactly what generateAdTag returns for the same arguments.
        return generateAdTag(programmeId, episodeId, videoId, extra);
    }

    /** The targeting of a native (U-shape, key-up) ad request. */
    public Bundle generateCustParamsForUShapeAd() {
        // Uses the same merged parameters without caller extras, each stored as a Bundle string.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : custParams(null).entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public Bundle generateCustParamsForFlashSyncUwallAd(HashMap<String, String> flashSyncParams) {
        // Flash-sync values are put last, so they override any equal key from the common set or
        // adtype.
        Bundle bundle = generateCustParamsForUShapeAd();
        if (flashSyncParams != null) {
            for (Map.Entry<String, String> entry : flashSyncParams.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * For example, common {adtype: a, lang: en}, adtype b and extra {lang: zh} give {adtype: b,
     * lang: zh}. A null common map or null extra is simply skipped.
     */
    private HashMap<String, String> custParams(HashMap<String, String> extra) {
        HashMap<String, String> params = new HashMap<>();
        if (commonCustParams != null) {
            params.putAll(commonCustParams);
        }
        if (custParamAdtype != null) {
            params.put("adtype", custParamAdtype);
        }
        if (extra != null) {
            params.putAll(extra);
        }
        return params;
    }

    protected AdBundle(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so a change on one side
        // needs the same change on the other. A null nature stays null.
        String nature = in.readString();
        adNature = nature == null ? null : AdNature.valueOf(nature);
        adUnit = in.readString();
        templateId = in.createStringArray();
        adTagPrefix = in.readString();
        custParamAdtype = in.readString();
        // A null map written by writeSerializable reads back as null, which custParams tolerates.
        commonCustParams = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum travels by name, so the reading side must have a constant of that exact name or
        // valueOf throws.
        dest.writeString(adNature == null ? null : adNature.name());
        dest.writeString(adUnit);
        dest.writeStringArray(templateId);
        dest.writeString(adTagPrefix);
        dest.writeString(custParamAdtype);
        dest.writeSerializable(commonCustParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdBundle> CREATOR = new Creator<AdBundle>() {
        @Override
        public AdBundle createFromParcel(Parcel in) {
            return new AdBundle(in);
        }

        @Override
        public AdBundle[] newArray(int size) {
            return new AdBundle[size];
        }
    };
}
