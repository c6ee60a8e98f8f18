/*
 * Drives the media library end to end in Robolectric through PlayerHostActivity, which plays a
 * Bundle of playback arguments in a NativePlayerFragment. The host records the statuses, the
 * actions with their arguments, and the errors the player reports. setUp starts a local backend
 * serving ads, subtitles and videos, points MediaAPI at it, and gives ShadowMediaPlayer a length
 * for every video and ad URL. Each test then advances the main looper in timed steps, with short
 * real sleeps for background work, and checks the recorded lists, the MediaPlayer's data source
 * and the views the fragment shows.
 */
package com.cydara.media.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.cydara.backend.BackendServer;
import com.cydara.media.api.MediaAPI;
import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.extension.ima.IMAManager;
import com.cydara.media.extension.ima.agent.TVBMobileVideoAdAgent;
import com.cydara.media.info.AdBundle;
import com.cydara.media.info.AdNature;
import com.cydara.media.info.BannerInfo;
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

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cydara.media.manager.TVBKeyUpManager;
import com.cydara.media.view.controller.impl.STBPlayerUIController;
import com.cydara.mediaplayer.R;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.npaw.youbora.plugins.PluginGeneric;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The playback library's jobs, through VideoPlayerFactory and NativePlayerFragment in a plain host
 * activity, against the backend stand-in (its ad server and subtitle files); MediaPlayer is
 * Robolectric's, given each URL's length here.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerFragmentTest {

    /**
     * Both quality URLs get this length, so a quality switch keeps the same timeline; the
     * end-of-episode offsets are computed from it.
     */
    private static final int EPISODE_MS = 120_000;
    /**
     * Every ad URL gets this length; tests play AD_MS plus one more second so the ad is surely
     * over.
     */
    private static final int AD_MS = 8_000;

    private BackendServer backend;
    private String base;
    private ActivityController<PlayerHostActivity> activity;
    private PlayerHostActivity host;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        base = backend.getBaseUrl();
        // MediaAPI is pointed at the local server before any player exists, so every request the
        // player makes goes there.
        MediaAPI.init(false, base);
        VideoPlayerFactory.init(VideoPlayerFactory.DeviceType.MOBILE);
        for (String video : new String[]{"media/5011/high.mp4", "media/5011/low.mp4"}) {
            // The second MediaInfo argument is the preparation delay, so with 0 a prepare finishes
            // without any looper time passing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + video), new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
        }
        for (String ad : new String[]{"harbour-ferries-8s.mp4", "tea-house-6s.mp4", "night-market-6s.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/ads/" + ad), new ShadowMediaPlayer.MediaInfo(AD_MS, 0));
        }
        // setup() brings the host activity to resumed before any test calls play.
        activity = Robolectric.buildActivity(PlayerHostActivity.class).setup();
        host = activity.get();
    }

    @After
    public void tearDown() {
        // A test can end with no player added, for example the ad agent test, which never plays,
        // so the removal is guarded. commitNow runs the fragment's teardown before the backend
        // stops.
        if (host.player != null && host.player.isAdded()) {
            host.getSupportFragmentManager().beginTransaction().remove(host.player).commitNow();
        }
        backend.stop();
    }

    /**
     * Arguments for one episode: the high-quality URL and quality name, English subtitles from the
     * server, and a next-episode name that the near-the-end test looks for.
     */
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

    /**
     * Attaches a single in-stream ad whose tag URL names an ad-server slot. Tests pass "preroll",
     * "tcomm" or an unknown slot name to choose what the ad request returns.
     */
    private void preRoll(Bundle args, String slot) {
        AdBundle ad = new AdBundle();
        ad.setAdNature(AdNature.InStreamAd);
        ad.setAdUnit("harbour/preroll");
        ad.setAdTagPrefix(base + "ads/vast?slot=" + slot);
        ArrayList<AdBundle> ads = new ArrayList<>();
        ads.add(ad);
        args.putParcelableArrayList("adbundles", ads);
    }

    /** Idles the main looper, the clock slowly going, until the condition holds (10 s real time at most). */
    private static void await(BooleanSupplier condition) {
        // Gives up through fail after 10 s of real time. Each round advances the looper clock by
        // 20 ms, then sleeps 5 ms so that threads such as network callbacks can post their results
        // to the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(5);
        }
    }

    /** Lets ms of playback time pass, in steps, with real time for the player's position poll. */
    private static void play(long ms, long realMsPerStep) {
        // Each step advances the looper clock by 500 ms. For example, play(5_000, 0) runs 10 steps
        // and play(AD_MS + 1_000, 0) runs 18. A length that is not a multiple of 500 rounds up to
        // the next step.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(realMsPerStep);
        }
    }

    /**
     * Wraps the checked InterruptedException so the helpers and the lambdas that call them need no
     * throws clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cast relies on the MOBILE device type set in setUp. The base player is null while no
     * video is loaded (see the heartbeat test), so callers check for null.
     */
    private MediaPlayer mediaPlayer() {
        return (MediaPlayer) host.player.getPlayer().getBasePlayer();
    }

    private boolean playing(String path) {
        // Compares the shadow's recorded data source with one built from the same URL string,
        // which must be equal for the same video.
        return mediaPlayer() != null && DataSource.toDataSource(base + path).equals(shadowOf(mediaPlayer()).getDataSource());
    }

    @Test
    public void playsAnEpisode() {
        host.play(episode());
        // Waiting on the recorded status, not on a fixed time, lets the backend calls finish at
        // their own pace.
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));

        assertTrue(playing("media/5011/high.mp4"));
        assertTrue(mediaPlayer().isPlaying());
        play(5_000, 0);
        // Ten 500 ms steps move the shadow player's clock by 5,000 ms, so the position is at least
        // that.
        assertTrue(host.player.getPosition() >= 5_000);
    }

    @Test
    public void playsThePreRollAdThenTheEpisode() {
        Bundle args = episode();
        preRoll(args, "preroll");
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.IN_STREAM_AD_START));
        // The ad-start status can arrive before the MediaPlayer is playing, so the test waits for
        // both.
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying());
        assertTrue(playing("media/ads/harbour-ferries-8s.mp4"));
        assertTrue(host.actions.contains(VideoPlayerAction.SHOW_ADS_SKIP_UI));
        int response = host.actions.indexOf(VideoPlayerAction.INSTREAM_ADS_RESPONSE);
        // The arguments of INSTREAM_ADS_RESPONSE are compared whole and in order; 8.0 is AD_MS in
        // seconds.
        assertEquals(Arrays.asList(true, 1, 1, 0, 8.0, null, "88001", "3301", "4401"), host.actionArgs.get(response));

        // 9,000 ms of clock passes the 8,000 ms ad, so its completion hands over to the episode.
        play(AD_MS + 1_000, 0);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertTrue(playing("media/5011/high.mp4"));
        // The ad must end before the main video starts.
        assertTrue(host.statuses.indexOf(BaseVideoPlayerFragment.PlayerStatus.IN_STREAM_AD_END)
                < host.statuses.indexOf(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START));
    }

    @Test
    public void anAdAgentTornDownWithItsScreenKeptPlaysANewRequest() {
        IMAManager ima = new IMAManager(host);
        TVBMobileVideoAdAgent agent = new TVBMobileVideoAdAgent(host, ima, null, null);
        // The agent is torn down with both flags false and then given a new listener and loader.
        // The check is that a request made after this still loads an ad.
        agent.destory(false, false);
        agent.setVideoAdListener(ima);
        agent.initAdsLoader();
        agent.requestVideoAdByAdTagURL(base + "ads/vast?slot=preroll", "preroll");
        await(() -> agent.getAdsManager() != null && agent.getAdsManager().getCurrentAd() != null);
    }

    @Test
    public void subtitleAndQualityChoices() {
        host.play(episode());
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        // Waits for the English cue from the subtitle file to appear in a view.
        TextView caption = findText("The ferry leaves at dawn.");

        host.player.changeSubtitle("chi", base + "media/5011/chi.vtt");
        // The Chinese cue appears in the same TextView object, so changing subtitles reuses the
        // caption view.
        assertEquals(caption, findText("渡輪清晨開出。"));

        play(20_000, 0);
        int position = host.player.getPosition();
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("cookie", "edge=hk1;");
        // The switch comes after 20 s of play so the test can check that the new source resumes
        // from at least that position.
        host.player.changeQuality("low", base + "media/5011/low.mp4", cookies);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying());
        // The expected data source is built with the same headers map, so the player must pass the
        // cookie header through to MediaPlayer.
        assertEquals(DataSource.toDataSource(host, Uri.parse(base + "media/5011/low.mp4"), cookies),
                shadowOf(mediaPlayer()).getDataSource());
        assertTrue(host.player.getPosition() >= position);

        // The settings dialog's OK button is found in the fragment's own view and reports
        // SETTING_DONE_BUTTON_CLICKED.
        host.player.getView().findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(host.actions.contains(VideoPlayerAction.SETTING_DONE_BUTTON_CLICKED));
    }

    /** Plays on, about as fast as real time, until a view shows text (15 s real time at most). */
    private TextView findText(String text) {
        // Each round advances the clock 50 ms and sleeps 50 ms, so playback runs about as fast as
        // real time. Because fail throws, the final return only satisfies the compiler.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            View view = shown(text);
            if (view != null) {
                return (TextView) view;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        fail("Not shown: " + text);
        return null;
    }

    private View shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the
        // first match is used.
        host.player.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void offersTheNextEpisodeNearTheEnd() {
        Bundle args = episode();
        // Starts at 120,000 − 12,000 = 108,000 ms. The prompt is not shown at start, and when it
        // appears the position is at least 110,000, that is 10 s before the end.
        args.putInt("start_time", EPISODE_MS - 12_000);
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertNull(shown("Next: Harbour Lights 2"));
        Button next = (Button) findText("Next: Harbour Lights 2");
        assertTrue(host.player.getPosition() >= EPISODE_MS - 10_000);
        next.performClick();
        assertTrue(host.actions.contains(VideoPlayerAction.NEXT_EPISODE_BUTTON_CLICKED));
    }

    @Test
    public void showsTheWatermarkAtTheFirstMinute() {
        Bundle args = episode();
        args.putBoolean("watermark_enable", true);
        args.putString("boss_id", "BOSS-700001");
        // Starts one second before the first minute. The id must be absent then and visible once
        // the position reaches 60,000.
        args.putInt("start_time", 59_000);
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertNull(shown("BOSS-700001"));
        findText("BOSS-700001");
        assertTrue(host.player.getPosition() >= 60_000);
        // Sixteen seconds of clock with no real wait later, the watermark is gone again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shown("BOSS-700001"));
    }

    @Test
    public void heartbeatLimitStopsPlayback() {
        User user = (User) TestBackend.await(NetworkRepository.getInstance().login(TestBackend.EMAIL, TestBackend.PASSWORD)).getObject();
        AtomicReference<MediaAPI.HeartBeatStatus> other = new AtomicReference<>();
        // Another device takes the member's single slot first, and its NORMAL reply confirms that
        // before the phone starts.
        MediaAPI.requestVideoHeartBeat(other::set, user.getSessionToken(), "living-room-tv", 300_000);
        assertEquals(MediaAPI.HeartBeatStatus.NORMAL, TestBackend.await(other::get));

        Bundle args = episode();
        // With the heartbeat on, the phone's beat is refused. The player then drops its base
        // player and hides the renderer.
        args.putBoolean("heartbeat_enable", true);
        args.putString("member_token", user.getSessionToken());
        args.putString("uuid", "phone");
        host.play(args);
        await(() -> host.actions.contains(VideoPlayerAction.HEART_BEAT_USAGE_EXCEED_LIMIT));
        await(() -> host.player.getPlayer().getBasePlayer() == null);
        assertEquals(View.GONE, host.player.getView().findViewById(R.id.video_renderer).getVisibility());
    }

    @Test
    public void showsTheKeyUpAdWithTheEpisode() {
        Bundle args = episode();
        AdBundle keyUp = new AdBundle();
        keyUp.setAdNature(AdNature.KeyUp);
        keyUp.setAdUnit("harbour/keyup");
        // The key-up ad is described only by its unit and template id; the test waits for its
        // image view in the ad placeholder.
        keyUp.setTemplateId(new String[]{"11801"});
        ArrayList<AdBundle> ads = new ArrayList<>();
        ads.add(keyUp);
        args.putParcelableArrayList("adbundles", ads);
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        ViewGroup placeHolder = host.player.getView().findViewById(R.id.fl_adplaceholder);
        await(() -> placeHolder.findViewById(R.id.contentad_image) != null);

        assertTrue(host.actions.contains(VideoPlayerAction.KEY_UP_START_LOAD));
        assertTrue(TVBKeyUpManager.getInstance(host).isShowing());
    }

    @Test
    public void remoteKeysPauseSeekAndStop() {
        host.play(episode());
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        play(20_000, 0);
        View view = host.player.getView();

        // The colour keys act on ACTION_DOWN: red pauses.
        host.player.onkeyevent(view, KeyEvent.KEYCODE_PROG_RED, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        assertFalse(mediaPlayer().isPlaying());
        assertTrue(host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PAUSE));

        int position = host.player.getPosition();
        host.player.onkeyevent(view, KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE));
        // While paused, blue seeks forward by exactly SEEK_STEP_MS. idle() runs the posted seek
        // before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position + STBPlayerUIController.SEEK_STEP_MS, host.player.getPosition());

        host.player.onkeyevent(view, KeyEvent.KEYCODE_PROG_GREEN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
        // Green stops playback, leaving the player out of its playback state.
        assertFalse(host.player.getPlayer().isInPlaybackState());
    }

    @Test
    public void reportsTheEpisodeToYoubora() {
        Bundle args = episode();
        args.putBoolean("enable_youbora", true);
        args.putString("youbora_customer_key", "cydara-test");
        // Reports are read through a static call and may include those of earlier tests, so only
        // the ones sent after this point are compared.
        int before = PluginGeneric.sentReports().size();
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        // 121,000 ms in 242 steps runs past the episode's end, which brings completion and the
        // stop report.
        play(EPISODE_MS + 1_000, 0);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_COMPLETION));
        List<String> sent = PluginGeneric.sentReports();
        assertEquals(Arrays.asList("start", "join", "stop"), sent.subList(before, sent.size()));
    }

    @Test
    public void adFailuresFallBackToTheEpisode() {
        Bundle args = episode();
        // An unknown slot gives no ad, so the episode plays with no ad-start status.
        preRoll(args, "no-such-slot");
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertFalse(host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.IN_STREAM_AD_START));
        assertTrue(playing("media/5011/high.mp4"));

        // Statuses are cleared so the order check below sees only the second play.
        host.statuses.clear();
        // The first ad's URL now throws on load, so the ad fails and play falls back to the
        // episode.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "media/ads/harbour-ferries-8s.mp4"), new IOException("gone"));
        preRoll(args, "preroll");
        host.play(args);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertTrue(host.statuses.indexOf(BaseVideoPlayerFragment.PlayerStatus.IN_STRRAM_AD_ERROR)
                < host.statuses.indexOf(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_START));
        assertTrue(playing("media/5011/high.mp4"));
    }

    @Test
    public void anEpisodeThatCannotPlayIsReported() {
        // Loading the episode's URL throws, and the host records exactly one error line with a
        // code and the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "media/5011/high.mp4"), new IOException("gone"));
        host.play(episode());
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_ERROR));
        assertEquals(Arrays.asList("MAIN_VIDEO_ERROR [-1004, " + base + "media/5011/high.mp4]"), host.errors);
    }

    @Test
    public void theRemoteSkipsASkippableAd() {
        Bundle args = episode();
        preRoll(args, "preroll");
        host.play(args);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && playing("media/ads/harbour-ferries-8s.mp4"));
        View view = host.player.getView();
        // DEL is acted on when the key is released and skips the ad.
        host.player.onkeyevent(view, KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));

        int skip = host.actions.indexOf(VideoPlayerAction.ADS_SKIP);
        // The first three arguments of ADS_SKIP match the last three of the earlier ad response.
        assertEquals(Arrays.asList("88001", "3301", "4401"), host.actionArgs.get(skip).subList(0, 3));
        assertTrue(playing("media/5011/high.mp4"));
    }

    @Test
    public void audioFocusPausesAndResumes() {
        host.play(episode());
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        // The listener from the player's latest audio focus request is called directly to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // A transient loss pauses playback, and a later gain resumes it and records
        // MAIN_VIDEO_PLAY last.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY, host.statuses.get(host.statuses.size() - 1));
    }

    /** Plays args after the pre-roll of the ad server's slot and waits until that ad plays. */
    private void playTheAd(Bundle args, String slot) {
        preRoll(args, slot);
        host.play(args);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && playing("media/ads/harbour-ferries-8s.mp4"));
    }

    /** Releases a remote key (the player acts on the release of all but the colour keys). */
    private void release(int keyCode) {
        // Sends only ACTION_UP, which is enough for every key except the colour keys.
        host.player.onkeyevent(host.player.getView(), keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The remote's OK and F7 keys on an in-stream ad and on a banner, with no boss or device id given. */
    @Test
    public void theRemoteLinksAnAdAndABannerWithoutBossOrDeviceId() {
        Bundle args = episode();
        // Placeholders in double brackets are filled in on OK and F7. With no boss or device id
        // given they become empty, orderId becomes "3301" and actionKey becomes "remoteLandFrom".
        args.putString("instream_qr_url", base + "qr?c=[[bossId]]&d=[[deviceId]]&o=[[orderId]]&k=[[actionKey]]");
        playTheAd(args, "preroll");
        release(KeyEvent.KEYCODE_DPAD_CENTER);
        // Idling between OK and F7 lets OK's posted work finish before F7 is handled.
        shadowOf(Looper.getMainLooper()).idle();
        release(KeyEvent.KEYCODE_F7);
        int link = host.actions.lastIndexOf(VideoPlayerAction.QRCODE_FROM_REMOTE);
        assertEquals(Arrays.asList(base + "qr?c=&d=&o=3301&k=remoteLandFrom"), host.actionArgs.get(link));

        play(AD_MS + 1_000, 0);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        // The banner is pushed straight through updateUI. F7 then fills the banner's URL, with
        // "STBTimeshift" as the action value.
        host.player.updateUI(VideoPlayerUIComponent.QRCODE_UICONTROLLER, DisplayStatus.BANNER_SHOW, new BannerInfo(false,
                base + "qr?c=[[bossId]]&d=[[deviceId]]&k=[[actionKey]]&v=[[actionValue]]", "3305", "4405", "6605", "88005", null, null));
        release(KeyEvent.KEYCODE_F7);
        link = host.actions.lastIndexOf(VideoPlayerAction.QRCODE_FROM_REMOTE);
        assertEquals(Arrays.asList(base + "qr?c=&d=&k=remoteLandFrom&v=STBTimeshift"), host.actionArgs.get(link));
    }

    /**
     * OK on an ad with no in-stream QR template, then DEL and F7 as the ad ends, before the episode
     * starts (the ad agent then holds no ad info): no link, no skip.
     */
    @Test
    public void theRemoteOnAnAdWithoutLinkOrInfoDoesNothing() {
        playTheAd(episode(), "preroll");
        release(KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        // Without instream_qr_url, OK hides the QR view instead of linking.
        assertTrue(host.actions.contains(VideoPlayerAction.QRCODE_HIDE));
        // Tasks are run one at a time so the test stops right at the ad's end, before the episode
        // starts and while the agent holds no ad info.
        while (!host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.IN_STREAM_AD_END)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        release(KeyEvent.KEYCODE_DEL);
        release(KeyEvent.KEYCODE_F7);
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_PLAY));
        assertFalse(host.actions.contains(VideoPlayerAction.ADS_SKIP));
        assertFalse(host.actions.contains(VideoPlayerAction.QRCODE_FROM_REMOTE));
    }

    /** A host that takes no statuses still gets the episode after the pre-roll. */
    @Test
    public void playsThePreRollThenTheEpisodeForAHostHearingNoStatus() {
        Bundle args = episode();
        preRoll(args, "preroll");
        // A null status listener leaves host.statuses empty, so progress is judged from the
        // MediaPlayer's data source.
        host.play(args, null);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && playing("media/ads/harbour-ferries-8s.mp4"));
        play(AD_MS + 1_000, 0);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && playing("media/5011/high.mp4"));
    }

    /** OK on a T-commerce ad that names no SKUs hands the purchase to the shop with none. */
    @Test
    public void aTcommAdWithoutSkusOpensTheShop() {
        playTheAd(episode(), "tcomm");
        release(KeyEvent.KEYCODE_DPAD_CENTER);
        int shop = host.actions.indexOf(VideoPlayerAction.TCOMM_SHOW);
        // The TCOMM_SHOW arguments are compared whole and in order, so any change in what they
        // carry fails here.
        assertEquals(Arrays.asList("instreamAd", "88004", "3304", "4404", "", "harbour", 7, ""), host.actionArgs.get(shop));
    }

    /** A player fragment made without arguments (no video, no ads) reports that nothing can play. */
    @Test
    public void aPlayerWithoutArgumentsReportsTheError() {
        // The fragment is made without a Bundle, so it has no video path; the error line then has
        // null where other tests have the URL.
        host.player = NativePlayerFragment.newInstance(host, host);
        host.getSupportFragmentManager().beginTransaction().replace(PlayerHostActivity.CONTAINER, host.player).commitNow();
        await(() -> host.statuses.contains(BaseVideoPlayerFragment.PlayerStatus.MAIN_VIDEO_ERROR));
        assertEquals(Arrays.asList("MAIN_VIDEO_ERROR [-1004, null]"), host.errors);
    }
}
