/*
 * Lets an AdaptivePlayer report preparation, completion, seek, preview, surface and error events
 * to its owner. Methods about one player receive that player, so one listener can serve several
 * players.
 */
package com.cydara.media.player;

/** What an AdaptivePlayer reports to its owner. */
public interface OnMediaPlayerListener {
    void onPrepared(AdaptivePlayer player);

    void onCompletion(AdaptivePlayer player);

    /**
     * errorCode is passed separately from what and extra; NativePlayer passes what here again.
     */
    void onError(AdaptivePlayer player, int what, int extra, int errorCode);

    void onCodedError(AdaptivePlayer player, int what, int extra);

    void onDRMError(AdaptivePlayer player, int what, int extra);

    void onSeekStart(AdaptivePlayer player);

    void onSeekComplete(AdaptivePlayer player);

    void onSeekError(AdaptivePlayer player);

    void onPreViewStarted(AdaptivePlayer player, long elapsedTime);

    void onPreViewStopped(AdaptivePlayer player, long elapsedTime);

    void onSurfaceCreated();

    void onSizeChanged();

    void onVideoResume();

    void onVideoStart();
}
