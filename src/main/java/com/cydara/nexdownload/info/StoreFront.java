/*
 * Turns a store front key string into one of three enum constants by exact, case-sensitive
 * comparison with the private key strings.
 */
package com.cydara.nexdownload.info;

/**
 * Simple store front enum.
 */
public enum StoreFront {
    MYTV_SUPER,

    MYTV4_0,

    GOTV;

    private static final String _SUPER = "mytv_super";

    private static final String _4_0 = "mytv4_0";

    private static final String _GOTV = "gotv";

    // Unknown or null keys fall back to MYTV_SUPER.
    public static StoreFront getStoreFront(String key){
        if(key == null){
            return MYTV_SUPER;
        }else{
            // Starts at MYTV_SUPER so any key matching none of the three strings, such as "GOTV"
            // in upper case, keeps that value.
            StoreFront storeFront = MYTV_SUPER;

            if(_SUPER.equals(key)){
                storeFront = MYTV_SUPER;
            }else if(_4_0.equals(key)){
                storeFront = MYTV4_0;
            }else if(_GOTV.equals(key)){
                storeFront = GOTV;
            }

            return storeFront;
        }
    }
}
