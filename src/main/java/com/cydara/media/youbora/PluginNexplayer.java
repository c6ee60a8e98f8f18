package com.cydara.media.youbora;

import com.npaw.youbora.plugins.PluginGeneric;

import java.util.Map;

/** The Youbora plugin for the NexPlayer-based player: it is told the media's duration and playhead. */
public class PluginNexplayer extends PluginGeneric {

    private Object player;
    private Double duration;
    private Double playhead;

    public PluginNexplayer(Map<String, Object> options) {
        super(options);
    }

    public void setPlayer(Object player) {
        this.player = player;
    }

    public void setMediaDuration(Double duration) {
        this.duration = duration;
    }

    public void setPlayheadPosition(Double position) {
        this.playhead = position;
    }
}
