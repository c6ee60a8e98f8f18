package com.cydara.nexdownload.info;

/**
 * The VAST description of a downloaded ad, held by AdsInfo. Nothing reads its content yet.
 */
public class VastInfo {
}
