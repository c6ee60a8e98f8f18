/*
 * Tells a caller when the connection to the download service is made or lost.
 */
package com.cydara.nexdownload.callbacks;

public interface ServiceCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
