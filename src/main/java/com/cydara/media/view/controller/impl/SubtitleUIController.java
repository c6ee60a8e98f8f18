/*
 * Loads WebVTT-style cues from an http subtitle URL on a background thread and writes the cue for
 * the player's position into a bottom caption line. setSubtitlePath() clears the current cues at
 * once and swaps in the parsed ones only if the path has not changed in the meantime.
 * showCaptionString() starts a self-reposting tick every CHECK_MS that writes text only while
 * shown and while the player is in a playback state; clearCaptionString() stops it.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydara.media.player.AdaptivePlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The caption line under the video: it loads the subtitle file (WebVTT cues) of the player's
 * subtitle URL and, while shown, writes the cue of the player's position every CHECK_MS.
 */
public class SubtitleUIController {

    private static final long CHECK_MS = 250;
    /**
     * One static single thread serves every instance, so loads run one after another in the order
     * they were submitted.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final TextView caption;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdaptivePlayer player;
    /**
     * Parallel lists: entry i holds cue i's start and end in milliseconds and its text. They are
     * replaced as whole lists, never edited in place.
     */
    private List<long[]> cueTimes = new ArrayList<>();
    private List<String> cueTexts = new ArrayList<>();
    private String path;
    private boolean showing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (showing && player != null && player.isInPlaybackState()) {
                caption.setText(cueAt(player.getPosition()));
            }
            // Reposts itself each time, so after hideCaptionString() the tick keeps running but
            // writes nothing until shown again; only removeCallbacks stops it.
            handler.postDelayed(this, CHECK_MS);
        }
    };

    public SubtitleUIController(Activity activity, int style) {
        caption = new TextView(activity);
        caption.setTextColor(Color.WHITE);
        caption.setShadowLayer(2, 1, 1, Color.BLACK);
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        caption.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** With a T-commerce panel beside the video, the line sits higher. */
    public void setTcomm(boolean tcomm) {
        caption.setPadding(0, 0, 0, tcomm ? 120 : 24);
    }

    public void setAdaptivePlayer(AdaptivePlayer player) {
        this.player = player;
    }

    /** Loads the cues of url off the main thread; null or "off"-like values clear them. */
    public void setSubtitlePath(final String url) {
        path = url;
        cueTimes = new ArrayList<>();
        cueTexts = new ArrayList<>();
        caption.setText("");
        // Any value not starting with "http", null included, leaves the cues empty and the caption
        // blank.
        if (url == null || !url.startsWith("http")) {
            return;
        }
        LOADER.execute(() -> {
            List<long[]> times = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.contains("-->")) {
                            String[] range = line.split("-->");
                            StringBuilder text = new StringBuilder();
                            // The cue text is every following non-blank line, trimmed and joined
                            // with newlines; a blank line ends the cue.
                            while ((line = in.readLine()) != null && !line.trim().isEmpty()) {
                                text.append(text.length() > 0 ? "\n" : "").append(line.trim());
                            }
                            // For "00:00:01.000 --> 00:00:03.500 align:start", the end part is
                            // trimmed and cut at its first space, giving 1000 and 3500.
                            times.add(new long[]{millis(range[0]), millis(range[1].trim().split(" ")[0])});
                            texts.add(text.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // A failed download or an unparsable time keeps the cues that were already
                // cleared, so they stay empty.
                return;
            }
            handler.post(() -> {
                // A later setSubtitlePath call changes path, so the result of an older, slower
                // load is dropped here rather than overwriting the newer cues.
                if (url.equals(path)) {
                    cueTimes = times;
                    cueTexts = texts;
                }
            });
        });
    }

    public void showCaptionString() {
        showing = true;
        caption.setVisibility(View.VISIBLE);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void hideCaptionString() {
        showing = false;
        caption.setVisibility(View.GONE);
    }

    public void clearCaptionString() {
        caption.setText("");
        handler.removeCallbacks(tick);
        showing = false;
    }

    public View getContainerView() {
        return caption;
    }

    private String cueAt(int positionMs) {
        for (int i = 0; i < cueTimes.size(); i++) {
            // Start is inclusive and end exclusive, and the first matching cue wins: at 3500, a
            // cue of 1000..3500 no longer matches, so the result is empty unless another cue
            // covers that time.
            if (positionMs >= cueTimes.get(i)[0] && positionMs < cueTimes.get(i)[1]) {
                return cueTexts.get(i);
            }
        }
        return "";
    }

    /** "HH:MM:SS.mmm" or "MM:SS.mmm" in milliseconds. */
    private static long millis(String time) {
        double seconds = 0;
        for (String part : time.trim().split(":")) {
            // Each colon-separated part multiplies the running sum by 60: "00:01:02.500" gives 0,
            // then 1, then 62.5 seconds, returned as 62500.
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }
}
