package com.cydara.media.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.cydara.backend.BackendServer;
import com.cydara.media.api.MediaAPI;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.ott.overseas.global.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The playback library's jobs, through VideoPlayerFactory and NativePlayerFragment in a plain host
 * activity, against the backend stand-in (its ad server and subtitle files); MediaPlayer is
 * Robolectric's, given each URL's length here.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerFragmentTest {

    private static final int EPISODE_MS = 120_000;
    private static final int AD_MS = 8_000;

    private BackendServer backend;
    private String base;
    private ActivityController<PlayerHostActivity> activity;
    private PlayerHostActivity host;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        base = backend.getBaseUrl();
        MediaAPI.init(false, base);
        VideoPlayerFactory.init(VideoPlayerFactory.DeviceType.MOBILE);
        for (String video : new String[]{"media/5011/high.mp4", "media/5011/low.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + video), new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
        }
        for (String ad : new String[]{"harbour-ferries-8s.mp4", "tea-house-6s.mp4", "night-market-6s.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/ads/" + ad), new ShadowMediaPlayer.MediaInfo(AD_MS, 0));
        }
        activity = Robolectric.buildActivity(PlayerHostActivity.class).setup();
        host = activity.get();
    }

    @After
    public void tearDown() {
        if (host.player != null && host.player.isAdded()) {
            host.getSupportFragmentManager().beginTransaction().remove(host.player).commitNow();
        }
        backend.stop();
    }

    private Bundle episode() {
        Bundle args = new Bundle();
        args.putString("video_path", base + "media/5011/high.mp4");
        args.putString("videoId", "5011");
        args.putString("programmeId", "101");
        args.putString("audio_language", "yue");
        args.putString("subtitle_language", "eng");
        args.putString("subtitle", base + "media/5011/eng.vtt");
        args.putString("default_quality", "high");
        args.putString("next_episode_name", "Harbour Lights 2");
        return args;
    }

    private void preRoll(Bundle args, String slot) {
        AdBundle ad = new AdBundle();
        ad.setAdNature(AdNature.InStreamAd);
        ad.setAdUnit("harbour/preroll");
        ad.setAdTagPrefix(base + "ads/vast?slot=" + slot);
        ArrayList<AdBundle> ads = new ArrayList<>();
        ads.add(ad);
        args.putParcelableArrayList("adbundles", ads);
    }

    /** Idles the main looper, the clock standing, until the condition holds (10 s real time at most). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    /** Lets ms of playback time pass, in steps, with real time for the player's position poll. */
    private static void play(long ms, long realMsPerStep) {
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(realMsPerStep);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private MediaPlayer mediaPlayer() {
        return (MediaPlayer) host.player.getPlayer().getBasePlayer();
    }

    private boolean playing(String path) {
        return mediaPlayer() != null && DataSource.toDataSource(base + path).equals(shadowOf(mediaPlayer()).getDataSource());
    }

    @Test
    public void playsAnEpisode() {
        host.play(episode());
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));

        assertTrue(playing("media/5011/high.mp4"));
        assertTrue(mediaPlayer().isPlaying());
        play(5_000, 0);
        assertTrue(host.player.getPosition() >= 5_000);
    }
}
