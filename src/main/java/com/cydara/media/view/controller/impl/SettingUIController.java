package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.view.View;

import com.cydara.media.info.VideoSettingsInfo;
import com.cydara.media.player.AdaptivePlayer;
import com.cydara.mediaplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's settings panel (the quality, audio and subtitle lists of
 * AnyWhereSettingUIController). Its lists are the player's languages and the current quality;
 * on OK a changed audio or subtitle language is applied to the player, and each change is
 * reported as its view event (with the chosen value), then DONE.
 */
public class SettingUIController extends AnyWhereSettingUIController {

    public enum PlayerUIControllerViewEvent implements ViewEvent {
        DONE, QUALITY, AUDIO, SUBTITLE
    }

    private ViewEventListener listener;
    private AdaptivePlayer player;
    private String shownQuality;
    private String shownAudio;
    private String shownSubtitle;

    public SettingUIController(Activity activity) {
        super(activity, false);
        setSettingListener(this::onSettings);
    }

    public void setSettingValue(String quality, String dubbing, String subtitle) {
        setCurrentQuality(quality);
        setCurrentAudioLanguage(dubbing);
        setCurrentSubtitleLanguage(subtitle);
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
        this.player = player;
    }

    public void setQuality(String quality) {
        setCurrentQuality(quality);
    }

    public void setAudio(String audio) {
        setCurrentAudioLanguage(audio);
    }

    public void setSubtitle(String subtitle) {
        setCurrentSubtitleLanguage(subtitle);
    }

    /** The panel follows the view's size: nothing to lay out again. */
    public void onConfigurationChanged() {
    }

    /** Fills the lists from the player, then shows the panel. */
    @Override
    public void show() {
        if (player != null) {
            setAudioLanguageList(new ArrayList<>(player.getAudioLanguage()));
            List<VideoSettingsInfo.Subtitle> subtitles = new ArrayList<>();
            for (String language : player.getSubtitleLanguage()) {
                subtitles.add(new VideoSettingsInfo.Subtitle(language));
            }
            setSubtitleLanguageList(subtitles);
        }
        setQualitylist(getCurrentQuality() == null ? new ArrayList<>() : Collections.singletonList(getCurrentQuality()));
        shownQuality = getCurrentQuality();
        shownAudio = getCurrentAudioLanguage();
        shownSubtitle = getCurrentSubtitleLanguage();
        super.show();
    }

    private void onSettings(String quality, String audio, String subtitle) {
        if (quality != null && !quality.equals(shownQuality)) {
            report(PlayerUIControllerViewEvent.QUALITY, quality);
        }
        if (audio != null && !audio.equals(shownAudio)) {
            if (player != null) {
                player.setAudioLanguage(audio);
            }
            report(PlayerUIControllerViewEvent.AUDIO, audio);
        }
        if (subtitle != null && !subtitle.equals(shownSubtitle)) {
            if (player != null) {
                player.setSubtitleLanguage(subtitle);
            }
            report(PlayerUIControllerViewEvent.SUBTITLE, subtitle);
        }
        report(PlayerUIControllerViewEvent.DONE);
    }

    private void report(ViewEvent event, Object... args) {
        if (listener != null) {
            listener.onViewEvent(event, args);
        }
    }

    @Override
    public void setViewEventListener(ViewEventListener viewEventListener) {
        super.setViewEventListener(viewEventListener);
        this.listener = viewEventListener;
    }

    /** Hides or shows the list of one setting, or the OK button for DONE. */
    @Override
    public <E extends ViewEvent> void setViewVisibility(E event, int visible) {
        int id = event == PlayerUIControllerViewEvent.QUALITY ? R.id.quality_recyclerView
                : event == PlayerUIControllerViewEvent.AUDIO ? R.id.audio_recyclerView
                : event == PlayerUIControllerViewEvent.SUBTITLE ? R.id.subtitle_recyclerView
                : event == PlayerUIControllerViewEvent.DONE ? R.id.dialog_ok_button : View.NO_ID;
        View view = getContainerView().findViewById(id);
        if (view != null) {
            view.setVisibility(visible);
        }
    }
}
