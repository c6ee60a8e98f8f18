package com.cydara.ott.overseas.global.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.backend.BackendServer;
import com.cydara.media.fragment.BaseVideoPlayerFragment;
import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.server.DownloadService;
import com.cydara.nexdownload.server.DownloadServiceImpl;
import com.cydara.nexdownload.sqlite.DBOpenHelper;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.search.results.ProgrammeSearchResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The player screen from the app's start: HomeActivity against the backend stand-in, Search, a
 * tapped result, then PlayerActivity driven as a user would; Robolectric's MediaPlayer is given
 * each stream's length.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final int EPISODE_MS = 120_000;

    private BackendServer backend;
    private String base;
    private Application app;
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = TestBackend.start();
        base = backend.getBaseUrl();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        IBinder binder = Robolectric.setupService(DownloadService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        for (int video : new int[]{5011, 5012, 5013, 5021, 5022, 5031}) {
            for (String quality : new String[]{"high", "low"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/" + video + "/" + quality + ".mp4"),
                        new ShadowMediaPlayer.MediaInfo(EPISODE_MS, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/ads/harbour-ferries-8s.mp4"),
                new ShadowMediaPlayer.MediaInfo(8_000, 0));
    }

    /** Ends the downloads and forgets the process's singletons, as a new process would. */
    @After
    public void tearDown() throws Exception {
        if (player != null) {
            player.finish();
        }
        DownloadServiceImpl.getInstance(app).stopAllDownload(false);
        idle();
        DBOpenHelper.getInstance(app).close();
        for (Object[] field : new Object[][]{{DBOpenHelper.class, "mDBHelperInstance"}, {DBOpenHelper.class, "mDB"},
                {DownloadServiceImpl.class, "sInstance"}, {DownloadManager.class, "instance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        backend.stop();
    }

    private void signIn() {
        TestBackend.await(NetworkRepository.getInstance().login(TestBackend.EMAIL, TestBackend.PASSWORD));
    }

    /** Home, the Search tab, a submitted keyword, a tapped result: the intent the results send. */
    private Intent searchAndTap(String keyword, String programme) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.navigation_search).performClick();
        idle();
        View screen = shown(home).getView();
        AutoCompleteTextView field = screen.findViewById(R.id.search_src_text);
        field.requestFocus();
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Fragment results = TestBackend.await(() ->
                shown(home) instanceof ProgrammeSearchResultsFragment ? shown(home) : null);
        RecyclerView list = results.getView().findViewById(R.id.search_results);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(programme)) {
                list.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private PlayerActivity open(Intent intent) {
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        return player;
    }

    private BaseVideoPlayerFragment playerFragment() {
        Fragment fragment = player.getSupportFragmentManager().findFragmentById(R.id.container_player);
        return fragment instanceof BaseVideoPlayerFragment ? (BaseVideoPlayerFragment) fragment : null;
    }

    private MediaPlayer mediaPlayer() {
        BaseVideoPlayerFragment fragment = playerFragment();
        return fragment == null || fragment.getPlayer() == null ? null : (MediaPlayer) fragment.getPlayer().getBasePlayer();
    }

    /** Waits (through the pre-roll ad) until the MediaPlayer plays the stream (a path under the backend). */
    private void awaitPlaying(String path) {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("cookie", "edge=hk1;");
        DataSource stream = DataSource.toDataSource(app, Uri.parse(base + path), cookies);
        await(() -> mediaPlayer() != null && mediaPlayer().isPlaying()
                && stream.equals(shadowOf(mediaPlayer()).getDataSource()));
    }

    @Test
    public void playsATappedSearchResult() {
        signIn();
        Intent intent = searchAndTap("harbour", "Harbour Lights");
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);

        awaitPlaying("media/5011/high.mp4");
        assertEquals("Harbour Lights", ((TextView) player.findViewById(R.id.tv_programme_name)).getText().toString());
        assertEquals("PG", ((TextView) player.findViewById(R.id.tv_rating)).getText().toString());
    }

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
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
