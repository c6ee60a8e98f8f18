package com.cydara.media.youbora;

import android.media.MediaPlayer;

import com.npaw.youbora.plugins.PluginGeneric;

import java.util.Map;

/** The Youbora plugin for the MediaPlayer-based native player: it reports that player's join, end and errors. */
public class PluginNuplayer extends PluginGeneric {

    private Object player;
    private Double bitrate;

    public PluginNuplayer(Map<String, Object> options) {
        super(options);
    }

    public void setPlayer(Object player) {
        this.player = player;
    }

    public void setBitrate(Double bitrate) {
        this.bitrate = bitrate;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        send("join");
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        endedHandler();
    }

    /** Reports the error; false, as the player handles it itself. */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        errorHandler("MediaPlayer error " + what, String.valueOf(extra));
        return false;
    }
}
