/*
 * Carries one ad banner's buy flag, tracking ids, landing and click links and QR scan URL, all set
 * once by the constructor. Only the scan URL can change after that; every other field is
 * read-only.
 */
package com.cydara.media.info;

/** The ad banner a set-top box shows with the channel info: its ids, links and QR scan URL. */
public class BannerInfo {
    private boolean okBuy;
    /**
     * This is the one field that can change: setScanUrl replaces whatever value the constructor
     * stored.
     */
    private String scanUrl;
    private String orderId;
    private String advertiserId;
    private String lineItemId;
    private String creativeId;
    private String destUrl;
    private String clickUrl;

    public BannerInfo(boolean okBuy, String scanUrl, String orderId, String advertiserId, String lineItemId,
                      String creativeId, String destUrl, String clickUrl) {
        this.okBuy = okBuy;
        this.scanUrl = scanUrl;
        this.orderId = orderId;
        this.advertiserId = advertiserId;
        this.lineItemId = lineItemId;
        this.creativeId = creativeId;
        this.destUrl = destUrl;
        this.clickUrl = clickUrl;
    }

    public boolean isOKBuy() { return okBuy; }
    public String getScanUrl() { return scanUrl; }
    public void setScanUrl(String scanUrl) { this.scanUrl = scanUrl; }
    public String getOrderId() { return orderId; }
    public String getAdvertiserId() { return advertiserId; }
    public String getLineItemId() { return lineItemId; }
    public String getCreativeId() { return creativeId; }
    public String getDestUrl() { return destUrl; }
    public String getClickUrl() { return clickUrl; }
}
