/*
 * Plays programmes end to end under Robolectric. setUp records every created PlayerActivity,
 * starts the backend and fakes mounted storage, Wi-Fi, an 80 % battery and a bound
 * DownloadService. It also gives each stream URL a length so Robolectric's MediaPlayer can play
 * it. Each test signs in, reaches the player through searchAndTap and open, then drives it with
 * clicks, player actions and clock advances (idle, idleFor, await). It reads the MediaPlayer
 * through playerFragment and mediaPlayer, and the backend through history and favourites. Opened
 * controllers are kept so tearDown can close every screen before resetting downloads and stopping
 * the backend.
 */
package com.cydara.ott.overseas.global.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.backend.BackendServer;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.Programme;
import com.cydara.media.enums.VideoPlayerAction;
import com.cydara.media.fragment.BaseVideoPlayerFragment;
import com.cydara.nexdownload.DownloadManagerTest;
import com.cydara.nexdownload.server.DownloadService;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.download.DownloadUtils;
import com.cydara.ott.overseas.global.download.VideoDownloadListenerService;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.AddHistory;
import com.cydara.ott.overseas.global.ui.downloadlist.DownloadListActivity;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.player.viewmodel.PlayerViewModel;
import com.cydara.ott.overseas.global.ui.premium.PremiumPosterActivity;
import com.cydara.ott.overseas.global.ui.search.results.ProgrammeSearchResultsFragment;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The player screen from the app's start: HomeActivity against the backend stand-in, Search, a
 * tapped result, then PlayerActivity driven as a user would; Robolectric's MediaPlayer is given
 * each stream's length.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Length of every episode stream, 120 s; an episode resumed at 30 s therefore still plays
     * after 60 s more.
     */
    private static final int EPISODE_MS = 120_000;

    private BackendServer backend;
    private String base;
    private Application app;
    private PlayerActivity player;
    /**
     * Every controller that open built, in order; tests close or reconfigure them by index, and
     * tearDown closes all of them.
     */
    private final List<ActivityController<PlayerActivity>> controllers = new ArrayList<>();
    /**
     * Every PlayerActivity created, filled by the lifecycle callback, including instances the app
     * recreates itself, which no controller tracks.
     */
    private final List<PlayerActivity> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity starts, so each PlayerActivity instance is recorded from
        // onCreate on.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof PlayerActivity) {
                    created.add((PlayerActivity) activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        backend = TestBackend.start();
        base = backend.getBaseUrl();
        // The device has its shared storage mounted and is on Wi-Fi.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // Sent as sticky, so any receiver registered for battery changes at once gets level 80 of
        // scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Any bindService to the DownloadService component receives this real service's binder, so
        // downloads run within the test.
        IBinder binder = Robolectric.setupService(DownloadService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        // Each episode video id gets a 120 s MediaInfo in both high and low quality, because
        // Robolectric's MediaPlayer needs info for every data source it is given.
        for (int video : new int[]{5011, 5012, 5013, 5021, 5022, 5031}) {
            for (String quality : new String[]{"high", "low"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/" + video + "/" + quality + ".mp4"),
                        new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
            }
        }
        // The ad lasts 8 s, and its time passes before awaitPlaying sees an episode's stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/ads/harbour-ferries-8s.mp4"),
                new ShadowMediaPlayer.MediaInfo(8_000, 0));
    }

    /** Ends the downloads and forgets the process's singletons, as a new process would. */
    @After
    public void tearDown() throws Exception {
        // Closes every screen first, so none is still running when the download data is reset and
        // the server stops.
        for (ActivityController<PlayerActivity> controller : controllers) {
            close(controller);
        }
        DownloadManagerTest.resetDownloadLibrary(app);
        backend.stop();
    }

    /**
     * Signs in directly through the repository, without the UI, and waits for the answer.
     */
    private void signIn() {
        TestBackend.await(NetworkRepository.getInstance().login(TestBackend.EMAIL, TestBackend.PASSWORD));
    }

    /** Home, the Search tab, a submitted keyword, a tapped result: the intent the results send. */
    private Intent searchAndTap(String keyword, String programme) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first screen (Me, once the device's country is known) shows before the tab is tapped.
        TestBackend.await(() -> shown(home));
        home.findViewById(R.id.navigation_search).performClick();
        idle();
        View screen = shown(home).getView();
        AutoCompleteTextView field = screen.findViewById(R.id.search_src_text);
        // Focus and then the IME search action submit the keyword as the keyboard would.
        field.requestFocus();
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results come from the backend, so this polls until the results fragment replaces the
        // search screen.
        Fragment results = TestBackend.await(() ->
                shown(home) instanceof ProgrammeSearchResultsFragment ? shown(home) : null);
        RecyclerView list = results.getView().findViewById(R.id.search_results);
        // Lays out at a fixed 1080×1920 so the visible rows exist as children; each row is read as
        // a TextView holding a programme name.
        layout(list);
        // Clicks every row whose text matches exactly; the started intent is read once afterwards.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(programme)) {
                list.getChildAt(i).performClick();
            }
        }
        // Robolectric records the started activity rather than launching it, and the test opens it
        // itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * setup runs create, start and resume with the tapped intent; the new instance becomes the
     * player that every helper reads.
     */
    private PlayerActivity open(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controllers.add(controller);
        player = controller.get();
        return player;
    }

    /** The user leaves the screen. */
    private static void close(ActivityController<PlayerActivity> controller) {
        // Skips screens already destroyed, since a test may have closed one before tearDown.
        if (!controller.get().isDestroyed()) {
            // finish comes first so isFinishing is true through pause, stop and destroy, as when
            // the user leaves.
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * Null until a BaseVideoPlayerFragment sits in container_player.
     */
    private BaseVideoPlayerFragment playerFragment() {
        Fragment fragment = player.getSupportFragmentManager().findFragmentById(R.id.container_player);
        return fragment instanceof BaseVideoPlayerFragment ? (BaseVideoPlayerFragment) fragment : null;
    }

    /**
     * Null while the fragment or its player is missing, which await loops treat as not yet.
     */
    private MediaPlayer mediaPlayer() {
        BaseVideoPlayerFragment fragment = playerFragment();
        return fragment == null || fragment.getPlayer() == null ? null : (MediaPlayer) fragment.getPlayer().getBasePlayer();
    }

    /** Waits (through the pre-roll ad) until the MediaPlayer plays the stream (a path under the backend). */
    private void awaitPlaying(String path) {
        // The expected DataSource is built from the stream's Uri with this cookie map and compared
        // by equals with the source the MediaPlayer was given.
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("cookie", "edge=hk1;");
        DataSource stream = DataSource.toDataSource(app, Uri.parse(base + path), cookies);
        // Ads play first on their own source, so isPlaying alone would match the ad; the data
        // source must be the episode's.
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying()
                && stream.equals(shadowOf(mediaPlayer()).getDataSource()));
    }

    @Test
    public void playsATappedSearchResult() {
        signIn();
        Intent intent = searchAndTap("harbour", "Harbour Lights");
        // The search result targets PlayerActivity, and open starts it from that same intent.
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);

        awaitPlaying("media/5011/high.mp4");
        assertEquals("Harbour Lights", text(R.id.tv_programme_name));
        assertEquals("PG", text(R.id.tv_rating));
        assertEquals("Episode 1 - Harbour Lights 1", text(R.id.tv_episode_number));
        assertEquals("A ferry captain comes home.", text(R.id.tv_description));
    }

    @Test
    public void episodeListWithAdRowsAndTheFreeOnlyFilter() {
        signIn();
        open(searchAndTap("detectives", "Night Market Detectives"));
        awaitPlaying("media/5021/high.mp4");

        // Three rows: an ad row at index 0, then two episodes.
        List<View> rows = rows();
        assertEquals(3, rows.size());
        // The ad row before the episodes holds a banner once the main video plays.
        assertTrue(((ViewGroup) rows.get(0)).getChildAt(0) instanceof PublisherAdView);
        assertEquals("Night Market Detectives 1", rowText(rows.get(1), R.id.tv_name));
        // Episode 1 is marked as playing and has no VIP mark; episode 2 shows the VIP mark.
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.btn_now_playing).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.iv_vip).getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.iv_vip).getVisibility());

        // The free-only filter drops episode 2 but keeps the ad row, leaving 2 rows.
        player.findViewById(R.id.iv_free_episode).performClick();
        idle();
        rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Night Market Detectives 1", rowText(rows.get(1), R.id.tv_name));

        // The grid keeps the filter; back in the list, the filter is turned off.
        player.findViewById(R.id.iv_episode_mode).performClick();
        idle();
        // In grid mode the rv_episodes children are TextViews with episode labels; only Episode 1
        // shows, so the filter carried over.
        await(() -> Collections.singletonList("Episode 1").equals(texts(player.findViewById(R.id.rv_episodes))));
        player.findViewById(R.id.iv_episode_mode).performClick();
        idle();
        // Turning the filter off brings all three rows back.
        player.findViewById(R.id.iv_free_episode).performClick();
        idle();
        assertEquals(3, rows().size());
    }

    @Test
    public void subtitleAudioAndQualityChoices() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        // Player actions are sent directly, as the controls would send them; each opens a dialog
        // whose content is searched for the option's text.
        player.onTvbPlayerAction(VideoPlayerAction.SHOW_SUBTITLE_SELECTION);
        ViewGroup subtitles = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        clickText(subtitles, "Chinese");
        // The choice is stored as a language code, and the view model's subtitle index becomes 1.
        assertEquals("chi", PreferencesController.getInstance().getSub(player));
        assertEquals(Integer.valueOf(1), ViewModelProviders.of(player).get(PlayerViewModel.class).getSubtitle().getValue());

        player.onTvbPlayerAction(VideoPlayerAction.SHOW_VIDEO_CHANNEL_SELECTION);
        ViewGroup audio = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Laid out first so its options exist as views to search.
        layout(audio);
        clickText(audio, "Cantonese");
        assertEquals("yue", PreferencesController.getInstance().getAudio(player));
        assertEquals("yue", playerFragment().getCurrentAudioLanguage());

        // Choosing low stores quality 1 and switches the stream to the low file.
        player.onTvbPlayerAction(VideoPlayerAction.CHANGE_QUALITY, "low");
        assertEquals(1, PreferencesController.getInstance().getQuality());
        awaitPlaying("media/5011/low.mp4");
    }

    @Test
    public void favouriteIsKeptOnTheBackend() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        ImageView favourite = player.findViewById(R.id.iv_favorite);
        // Waits until the favourite button is enabled before reading its state.
        await(favourite::isEnabled);
        assertFalse(favourite.isSelected());

        favourite.performClick();
        // Each toggle shows a dialog with the outcome; the backend's list is then read afresh to
        // check the change was stored there.
        await(() -> player.getString(R.string.program_did_like).equals(dialogMessage()));
        assertTrue(favourite.isSelected());
        assertTrue(favourites().contains("Harbour Lights"));

        favourite.performClick();
        await(() -> player.getString(R.string.program_did_dislike).equals(dialogMessage()));
        assertFalse(favourite.isSelected());
        assertFalse(favourites().contains("Harbour Lights"));
    }

    @Test
    public void detailsPageOpensAndCloses() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        player.findViewById(R.id.iv_program_info).performClick();
        idle();
        View details = player.findViewById(R.id.container);
        assertEquals("Harbour Lights", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        player.onBackPressed();
        idle();
        // After back, the details view is gone but the player is not finishing, so back closed
        // only the page.
        assertNull(player.findViewById(R.id.details_name));
        assertFalse(player.isFinishing());
    }

    @Test
    public void theNextEpisodePlaysAtTheEndAndTheFinishedOneIsInTheHistory() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        // Waits through the end of episode 1: each await round moves the clock 100 ms and sleeps 5
        // ms, so the 10 s real limit allows up to roughly 2 000 rounds, about 200 s of player
        // time, enough for a 120 s episode.
        awaitPlaying("media/5012/high.mp4");
        assertEquals("Episode 2 - Harbour Lights 2", text(R.id.tv_episode_number));
        // history reads the backend, so this checks what the app sent for the finished episode.
        assertEquals(1500.0, history(101).get(1011), 0.0);
    }

    @Test
    public void watchHistoryIsKeptAndResumed() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        // Index 2 is episode 2, because index 0 is the ad row.
        rows().get(2).performClick();
        awaitPlaying("media/5012/high.mp4");
        // 30 s of playback in 500 ms steps; the pause then sends the watched time, and await waits
        // until the backend holds at least 30 s.
        idleFor(30_000);
        clickText((ViewGroup) playerFragment().getView(), player.getString(com.cydara.mediaplayer.R.string.player_pause));
        await(() -> history(101).getOrDefault(1012, 0.0) >= 30);
        // Closes this screen, so the next open builds a fresh screen that must resume from the
        // backend's history.
        close(controllers.get(controllers.size() - 1));

        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5012/high.mp4");
        // The message gives the actual position if the check fails.
        assertTrue("at " + mediaPlayer().getCurrentPosition(), mediaPlayer().getCurrentPosition() >= 30_000);
        assertEquals(View.VISIBLE, rows().get(2).findViewById(R.id.btn_now_playing).getVisibility());
    }

    @Test
    public void playingAgainAfterAPauseKeepsOnePeriodicHistoryTask() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");
        ViewGroup controls = (ViewGroup) playerFragment().getView();
        // Two pause and play cycles, each play able to schedule the periodic history task again.
        for (int i = 0; i < 2; i++) {
            clickText(controls, player.getString(com.cydara.mediaplayer.R.string.player_pause));
            clickText(controls, player.getString(com.cydara.mediaplayer.R.string.player_play));
        }
        // Reads the private executor by reflection; cancelled futures stay in its queue until
        // purged, so only uncancelled ones are counted, and exactly one must remain.
        ScheduledThreadPoolExecutor tasks = ReflectionHelpers.getField(player, "poolExecutor");
        assertEquals(1, tasks.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count());
    }

    @Test
    public void aWatchHistoryThatKeepsFailingIsAskedOnceAndTheFirstEpisodePlays() {
        signIn();
        AtomicInteger asked = new AtomicInteger();
        // Replaces the backend's /history handler: every request gets a 500 with an error body,
        // and only GETs are counted.
        backend.getHttpServer().createContext("/history", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                asked.incrementAndGet();
            }
            byte[] body = "{\"errorCode\":\"G_00000500\",\"errorMessage\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");
        // Only one GET despite the failures, and episode 1 still started playing.
        assertEquals(1, asked.get());
    }

    @Test
    public void aFailingHeartbeatStopsTheVideo() throws Exception {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        // The account signs out on another device: the session ends, and so does its heartbeat.
        new OkHttpClient().newCall(new Request.Builder().url(base + "logout").post(RequestBody.create(null, new byte[0]))
                .header("Authorization", "Bearer " + NetworkRepository.getInstance().getUser().getSessionToken())
                .build()).execute().close();
        // 20 s pass in 500 ms steps, giving the periodic heartbeat time to run against the ended
        // session.
        idleFor(20_000);
        await(() -> "Your session has expired. Please log in again.".equals(dialogMessage()));
        // Playback is stopped, or no MediaPlayer is left.
        assertFalse(mediaPlayer() != null && mediaPlayer().isPlaying());
    }

    @Test
    public void signedOutTheLoginDialogLeadsToPlaying() {
        open(searchAndTap("harbour", "Harbour Lights"));
        // Signed out, opening the player shows the login prompt first.
        assertEquals(player.getString(R.string.login_required), dialogMessage());
        signInThroughThePrompt(TestBackend.PASSWORD);
        await(() -> NetworkRepository.getInstance().isLogin());
        // The screen is recreated for the new session.
        idle();
        // The recreated instance has no controller, so it is taken from the created list.
        player = created.get(created.size() - 1);

        awaitPlaying("media/5011/high.mp4");
    }

    @Test
    public void aFailedOrCancelledSignInBringsThePromptBackAndItsCancelClosesThePlayer() {
        open(searchAndTap("harbour", "Harbour Lights"));
        signInThroughThePrompt("wrong");
        await(() -> "The email or the password is wrong.".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(player.getString(R.string.login_required), dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(player.getString(R.string.login_required), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
    }

    /** Taps Login on the shown prompt and submits the data file's user with the password in the sign-in form. */
    private static void signInThroughThePrompt(String password) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(TestBackend.EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        // No idle here: callers await the result, which arrives asynchronously.
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void turningThePhoneKeepsTheScreenPlayingInLandscape() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");
        // 30 s are watched first, so the position check after turning has a real position to
        // compare.
        idleFor(30_000);
        int watched = mediaPlayer().getCurrentPosition();
        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange hands the new orientation to the running activity; created staying a
        // single item shows no new instance was built.
        controllers.get(0).configurationChange(landscape);
        idle();

        assertEquals(Collections.singletonList(player), created);
        assertTrue(mediaPlayer().isPlaying());
        assertTrue("at " + mediaPlayer().getCurrentPosition(), mediaPlayer().getCurrentPosition() >= watched);
        // In landscape the manage panel is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.manage_panel).getVisibility());
    }

    /** The screen rebuilt while playing (as after a login or a purchase) plays on from where it was. */
    @Test
    public void aScreenRebuiltWhilePlayingGoesOnWhereItWas() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");
        idleFor(30_000);
        // recreate destroys the screen and builds a new one, and the controller then holds the new
        // instance.
        controllers.get(0).recreate();
        player = controllers.get(0).get();
        awaitPlaying("media/5011/high.mp4");
        assertTrue("at " + mediaPlayer().getCurrentPosition(), mediaPlayer().getCurrentPosition() >= 30_000);
    }

    @Test
    public void closingTheScreenLeavesNoOrientationListener() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An accelerometer must exist for the screen to register its orientation listener; closing
        // must leave the sensor manager with no listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        close(controllers.get(0));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void withoutTheLibraryThePlayerOffersTheSubscription() {
        signIn();
        // This programme needs a subscription; the dialog's positive button leads to the premium
        // poster.
        open(searchAndTap("express", "The Last Harbour Express"));
        await(() -> "This episode needs a subscription.".equals(dialogMessage()));
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent poster = shadowOf(player).getNextStartedActivity();
        assertEquals(PremiumPosterActivity.class.getName(), poster.getComponent().getClassName());

        // Row 1's download button asks for a subscription and leads to the subscription screen.
        rows().get(1).findViewById(R.id.download).performClick();
        await(() -> dialogMessage() != null && dialogMessage().startsWith("Subscribe to download"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent subscription = shadowOf(player).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
    }

    @Test
    public void downloadsAnEpisodeAndPlaysItOffline() {
        Intent play = downloadTheThirdEpisodeAndTapItInTheList();

        // The stored file is registered with Robolectric's MediaPlayer before opening, and the
        // active network is dropped so the player must use the stored copy.
        DataSource stored = storedFile(5013);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(play);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && stored.equals(shadowOf(mediaPlayer()).getDataSource()));
        assertEquals("Episode 3 - Harbour Lights 3", text(R.id.tv_episode_number));
    }

    @Test
    public void anEpisodeOpenedFromTheDownloadsStaysChosenOverTheWatchHistory() {
        Intent play = downloadTheThirdEpisodeAndTapItInTheList();

        // Online, the watch history (episode 1 watched last) arrives too; the chosen episode keeps playing.
        DataSource stored = storedFile(5013);
        open(play);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying() && stored.equals(shadowOf(mediaPlayer()).getDataSource()));
        // About 2 s of looper time, mixed with 1 s of real sleep, gives the background history
        // request time to answer and be applied before the checks.
        for (int i = 0; i < 20; i++) {
            idleFor(100);
            sleep(50);
        }
        assertEquals("Episode 3 - Harbour Lights 3", text(R.id.tv_episode_number));
        assertEquals(stored, shadowOf(mediaPlayer()).getDataSource());
    }

    /** Plays Harbour Lights, downloads its third episode from the list and taps it in the downloads. */
    private Intent downloadTheThirdEpisodeAndTapItInTheList() {
        signIn();
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");
        // Starts the download relay by hand, since Robolectric only records the start request.
        startDownloadRelay();

        // Row 3 is episode 3, video 5013.
        rows().get(3).findViewById(R.id.download).performClick();
        // Progress strictly between 0 and 100 shows the row reports partial progress, not only the
        // final state.
        await(() -> progress(rows().get(3)) > 0 && progress(rows().get(3)) < 100);
        await(() -> DownloadUtils.isDownloadedVideoComplete(player, 5013));
        ImageView icon = rows().get(3).findViewById(R.id.img_download);
        // Once the file is complete, the row's icon is the saved drawable.
        assertEquals(R.drawable.btn_download_episode_saved, shadowOf(icon.getDrawable()).getCreatedFromResId());
        close(controllers.get(controllers.size() - 1));

        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        RecyclerView downloads = list.findViewById(R.id.rv_downloads);
        layout(downloads);
        assertEquals(1, downloads.getChildCount());
        // The downloads screen lists one item with programme, episode and percentage.
        assertEquals("Harbour Lights Harbour Lights 3 (100%)", ((TextView) downloads.getChildAt(0)).getText().toString());
        downloads.getChildAt(0).performClick();
        // Tapping the item starts the player; its intent is returned for the caller to open.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Starts the app's download relay that the screen asked for, as the host would. */
    private void startDownloadRelay() {
        // Takes recorded service starts in order until the relay's; earlier starts of other
        // services are skipped.
        Intent listener = shadowOf(app).getNextStartedService();
        while (!VideoDownloadListenerService.class.getName().equals(listener.getComponent().getClassName())) {
            listener = shadowOf(app).getNextStartedService();
        }
        // create and then startCommand with flags 0 and start id 0, as after a startService.
        Robolectric.buildService(VideoDownloadListenerService.class, listener).create().startCommand(0, 0);
    }

    /** The video's stored file, given its length for Robolectric's MediaPlayer. */
    private DataSource storedFile(int videoId) {
        // The player reads high.mp4 under the episode's store path, and giving that file a length
        // lets Robolectric's MediaPlayer play it.
        DataSource stored = DataSource.toDataSource(
                new File(DownloadUtils.getDownloadedInfoByVideoId(videoId, app).getStorePath(), "high.mp4").getPath());
        ShadowMediaPlayer.addMediaInfo(stored, new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
        return stored;
    }

    @Test
    public void aDownloadEndingWhileTheScreenWaitsForLoginLeavesItStanding() {
        signIn();
        Intent intent = searchAndTap("harbour", "Harbour Lights");
        open(intent);
        awaitPlaying("media/5011/high.mp4");
        startDownloadRelay();
        // The backend answers the download's checkout; the screen starts the download once the
        // main thread runs again, by when the user has signed out and opened the programme anew.
        rows().get(3).findViewById(R.id.download).performClick();
        // Half a second of real time for the checkout answer to arrive before signing out.
        sleep(500);
        NetworkRepository.getInstance().logout();
        open(intent);
        assertEquals(player.getString(R.string.login_required), dialogMessage());
        // The download completes while the new screen shows the login prompt; the prompt must stay
        // and the screen must not finish.
        await(() -> DownloadUtils.isDownloadedVideoComplete(app, 5013));
        idle();
        assertEquals(player.getString(R.string.login_required), dialogMessage());
        assertFalse(player.isFinishing());
    }

    @Test
    public void switchingEpisodesKeepsWhereTheLeftOneWasWatched() {
        signIn();
        // Episode 2 was watched to 30 s, then episode 1 to 5 s.
        TestBackend.await(NetworkRepository.getInstance().addHistory(new AddHistory(101, 1012, 5012, 30)));
        TestBackend.await(NetworkRepository.getInstance().addHistory(new AddHistory(101, 1011, 5011, 5)));
        open(searchAndTap("harbour", "Harbour Lights"));
        awaitPlaying("media/5011/high.mp4");

        rows().get(2).performClick();
        awaitPlaying("media/5012/high.mp4");
        // Episode 2 resumes at 30 s, so after 60 s more it is at 90 s or later.
        idleFor(60_000);
        int watched = mediaPlayer().getCurrentPosition();
        assertTrue(watched >= 90_000);
        rows().get(1).performClick();
        awaitPlaying("media/5011/high.mp4");
        rows().get(2).performClick();
        awaitPlaying("media/5012/high.mp4");
        // The return to episode 2 must resume at least at the watched second, floored to whole
        // seconds: 91 234 ms gives 91 000.
        assertTrue("at " + mediaPlayer().getCurrentPosition(), mediaPlayer().getCurrentPosition() >= watched / 1000 * 1000);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The rows of the episode list, laid out. */
    private List<View> rows() {
        RecyclerView list = player.findViewById(R.id.rv_episodes);
        layout(list);
        List<View> rows = new ArrayList<>();
        // Walks the adapter rather than the children; findViewHolderForAdapterPosition answers
        // null for a row layout did not bind, so the list must fit 1080×1920.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /**
     * The row's download ring value, which the download test compares against 0 and 100.
     */
    private static float progress(View row) {
        return ((DonutProgress) row.findViewById(R.id.img_download_progress)).getProgress();
    }

    /**
     * Reads only the laid-out children, unlike rows, so it sees what is on screen.
     */
    private static List<String> texts(RecyclerView list) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks the view (under root) that shows the text. */
    private static void clickText(ViewGroup root, String text) {
        View view = find(root, text);
        assertNotNull("No view shows " + text, view);
        view.performClick();
        idle();
    }

    /**
     * Depth-first search by exact text; the first match wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the dialog shown last, or null. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing counts as none, so a closed dialog does not
        // look shown.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Reads the favourites afresh from the backend, in English.
     */
    private List<String> favourites() {
        List<String> names = new ArrayList<>();
        for (Programme programme : (List<Programme>) TestBackend.await(
                NetworkRepository.getInstance().getFavorites("en")).getObject()) {
            names.add(programme.getProgrammeName());
        }
        return names;
    }

    /** The backend's watch history of the programme: seconds watched by episode id. */
    private Map<Integer, Double> history(int programmeId) {
        Map<Integer, Double> seen = new HashMap<>();
        for (EpisodeHistory entry : (List<EpisodeHistory>) TestBackend.await(
                NetworkRepository.getInstance().getEpisodeHistory(programmeId)).getObject()) {
            // If an episode id repeats, its last entry wins.
            seen.put(entry.getEpisodeId(), entry.getLastViewDuration());
        }
        return seen;
    }

    /** Lets ms of (player) time pass. */
    private static void idleFor(long ms) {
        // Moves in 500 ms steps, and a length that is not a multiple of 500 rounds up: 1 250 gives
        // three steps, 1 500 ms.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Exact phone-sized specs, 1080×1920 px, so layout gives every list the same space.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, the clock slowly going, until the condition holds (10 s real time at most). */
    private static void await(BooleanSupplier condition) {
        // A real-time deadline, so a condition that never holds fails with Timed out after 10 s
        // instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Each round moves the looper clock 100 ms and sleeps 5 ms of real time, so background
            // work such as HTTP calls and downloads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
    }

    /**
     * Wraps the checked InterruptedException, so helpers and lambdas can sleep without declaring
     * it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
