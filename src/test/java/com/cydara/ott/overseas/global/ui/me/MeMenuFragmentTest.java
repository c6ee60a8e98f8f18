/*
 * Tests the Me tab of HomeActivity against a backend started for each test. setUp waits until the
 * user's country is known, and tearDown resets the download library before stopping the server.
 * Tests reach the screen through openMe and sign in with signIn. open taps a row and returns the
 * fragment pushed over Me, and assertRows compares that page's page_rows texts and pops back to
 * Me. centre samples the middle pixel of a shown picture to check that the cover and avatar
 * loaded. The helpers are static and take the activity or a root view as argument.
 */
package com.cydara.ott.overseas.global.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cydara.backend.BackendServer;
import com.cydara.nexdownload.DownloadManagerTest;
import com.cydara.nexdownload.info.NxbInfo;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.nexdownload.sqlite.PlaybackHistory;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.AddHistory;
import com.cydara.ott.overseas.global.ui.downloadlist.DownloadListProgrammeFragment;
import com.cydara.ott.overseas.global.ui.favorite.FavoriteFragment;
import com.cydara.ott.overseas.global.ui.help.HelpFragment;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.membership.MembershipFragment;
import com.cydara.ott.overseas.global.ui.preference.PrefFragment;
import com.cydara.ott.overseas.global.ui.profile.ProfileFragment;
import com.cydara.ott.overseas.global.ui.recently.RecentlyWatched;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionFragment;
import com.cydara.ott.overseas.global.ui.terms.TermsFragment;
import com.cydara.ott.overseas.global.ui.web.WebFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Me screen from the app's start: HomeActivity against the backend stand-in, its Me tab, then
 * taps as a user gives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeMenuFragmentTest {

    /** The colours of the data file's cover and avatar pictures. */
    static final int COVER = 0xFFE08A1E;
    static final int AVATAR = 0xFF2E7D32;

    private BackendServer server;
    /**
     * Built and set up in setUp for each test; every helper works on this one instance.
     */
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // getUserCountry answers null until the country has arrived, so this polls; the version
        // label checked later ends with the country.
        TestBackend.await(() -> PreferencesController.getInstance().getUserCountry());
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server stops, clearing the application's stored download records.
        DownloadManagerTest.resetDownloadLibrary(activity.getApplication());
        server.stop();
    }

    @Test
    public void showsCoverAvatarAndVersion() {
        View me = openMe();
        assertEquals("V.2.11.1.343 @SG", text(me, R.id.tv_app_version));
        signIn(me);
        ImageView cover = me.findViewById(R.id.background);
        ImageView avatar = me.findViewById(R.id.profileImage);
        // Images load asynchronously, so this polls until both centre colours match; each centre
        // call first lets 20 ms of main-looper time pass.
        TestBackend.await(() -> centre(avatar) == AVATAR && centre(cover) == COVER ? true : null);
        assertEquals(COVER, centre(cover));
        assertEquals(AVATAR, centre(avatar));
    }

    @Test
    public void changesTheAvatarFromTheGallery() throws Exception {
        View me = openMe();
        signIn(me);
        // With the media-images permission granted up front, the gallery option opens the picker;
        // without it a permission request is made instead, which the next test checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(me, R.id.profileImage);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.account_change_profile), text(sheet.getWindow().getDecorView(), R.id.changeImageTitle));
        tap(sheet.getWindow().getDecorView(), R.id.galleryView);

        // The gallery option starts a chooser for result, and the chooser's EXTRA_INTENT wraps the
        // ACTION_PICK intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A 64×48 solid green PNG in the files dir is handed back as the chooser's result, as if
        // the user had picked it.
        File picked = new File(activity.getFilesDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The avatar URL before the upload; polling waits for the customer's thumbnail URL to
        // differ from it and idles each round so the upload's callbacks run.
        String before = server.getBaseUrl() + "image?id=1";
        String avatar = TestBackend.await(() -> {
            idle();
            String url = NetworkRepository.getInstance().getUser().getCustomer().getProfileThumbnailImage();
            return before.equals(url) ? null : url;
        });
        // The new URL still points at the backend's image endpoint, under a new id.
        assertTrue(avatar.startsWith(server.getBaseUrl() + "image?id="));
        ImageView view = me.findViewById(R.id.profileImage);
        // Near-green is accepted rather than exactly Color.GREEN: green above 0xF0 and red below
        // 0x10.
        TestBackend.await(() -> Color.green(centre(view)) > 0xF0 && Color.red(centre(view)) < 0x10 ? true : null);
    }

    @Test
    public void galleryAsksForThePicturePermissionThatTheSystemGrants() {
        View me = openMe();
        signIn(me);
        // This test grants no permission and taps the cover rather than the avatar; the gallery
        // option must then request READ_MEDIA_IMAGES.
        tap(me, R.id.background);
        tap(((BottomSheetDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), R.id.galleryView);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void opensEachRowsScreen() {
        View me = openMe();
        // While signed out, the account row pushes no screen and shows a dialog instead, which is
        // dismissed before signing in.
        assertEquals(null, open(me, R.id.account, null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        signIn(me);
        NetworkRepository network = NetworkRepository.getInstance();
        // Seeds the backend with one favourite and one watch-history entry, so the Favourite and
        // Recently watched pages each show a row.
        TestBackend.await(network.addToFavorites(102));
        TestBackend.await(network.addHistory(new AddHistory(101, 1011, 5011, 60)));

        assertRows(open(me, R.id.subscription, SubscriptionFragment.class), "Drama Plus Monthly\nUntil 2027-01-01 00:00:00");
        assertRows(open(me, R.id.membership, MembershipFragment.class), "Account ID: 700001", "Member stage: paid");
        assertRows(open(me, R.id.favorite, FavoriteFragment.class), "Night Market Detectives");
        assertRows(open(me, R.id.recently_watched, RecentlyWatched.class), "Harbour Lights 1");
        // No download is stored yet, so the downloads page shows the empty text as its only row.
        assertRows(open(me, R.id.download, DownloadListProgrammeFragment.class), activity.getString(R.string.me_empty));
        // Two stored episodes of one programme: the downloads list it once.
        for (String videoId : new String[]{"5011", "5012"}) {
            NxbOfflinePlaybackInfo download = new NxbOfflinePlaybackInfo(videoId, "101", "url", "episode", NxbInfo.TYPE_DEFAULT,
                    null, null, null, null, null, 0, 0, 0, activity.getCacheDir().getPath(), null, null, null, null, null);
            download.addExtra("{}");
            // Both records carry the same programmeName extra, and the list below expects that
            // name once.
            download.addExtra("{\"programmeName\":\"Harbour Lights\"}");
            PlaybackHistory.addHistory(activity, download);
        }
        assertRows(open(me, R.id.download, DownloadListProgrammeFragment.class), "Harbour Lights");
        assertRows(open(me, R.id.settings, PrefFragment.class), "Language: en", "Play the next episode: On", "Play over mobile data: On");
        assertRows(open(me, R.id.help, HelpFragment.class), activity.getString(R.string.me_help_text));
        assertRows(open(me, R.id.terms, TermsFragment.class), activity.getString(R.string.me_terms_text));
        // Signed in, the account row opens the profile screen; this open does not pop, so the
        // toolbar can be checked before going back by hand.
        open(me, R.id.account, ProfileFragment.class);
        // Account shows the home toolbar; back on Me it is hidden again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        activity.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // The pair-with-TV page loads a URL that carries the signed-in user's session token.
        WebView web = open(me, R.id.pair_with_tv_app, WebFragment.class).getView().findViewById(R.id.web_view);
        assertEquals("https://www.ottservice.example/en/tvapp/enterpaircode?session_token=" + network.getUser().getSessionToken(),
                shadowOf(web).getLastLoadedUrl());
    }

    /** Taps the row and answers the screen it opened on top of Me (null when it opened none), then goes back. */
    private Fragment open(View me, int row, Class<?> expected) {
        tap(me, row);
        idle();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // If the container still holds Me, the tap pushed nothing, so null is answered.
        Fragment shown = top instanceof MeMenuFragment ? null : top;
        if (expected != null) {
            // Passing null for expected skips the class check.
            assertEquals(expected, shown.getClass());
        }
        // These two pages fill their rows from the backend, so wait until at least one row exists
        // before returning.
        if (shown instanceof FavoriteFragment || shown instanceof RecentlyWatched) {
            TestBackend.await(() -> rows(shown).isEmpty() ? null : true);
        }
        return shown;
    }

    /**
     * Compares the page's row texts in order, then pops the page and idles so Me is on top again
     * for the next open.
     */
    private void assertRows(Fragment page, String... rows) {
        assertEquals(Arrays.asList(rows), rows(page));
        activity.getSupportFragmentManager().popBackStack();
        idle();
    }

    /**
     * Reads each direct child of page_rows as a TextView; the cast requires every row to be one.
     */
    private static List<String> rows(Fragment page) {
        List<String> texts = new ArrayList<>();
        ViewGroup rows = page.getView().findViewById(R.id.page_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The colour at the centre of the picture the view shows (0 for none), after a frame is drawn. */
    static int centre(ImageView view) {
        // Lets 20 ms of main-looper time pass first, so pending image callbacks can set their
        // drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Drawable drawable = view.getDrawable();
        // A crossfade leaves a TransitionDrawable, and its layer 1 is the incoming picture.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // A placeholder or an empty view gives 0, which never equals the opaque COVER or AVATAR,
        // so callers keep polling.
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void logsInAndOutThroughTheButton() {
        View me = openMe();
        // One button serves both login and logout, and its label follows the login state.
        assertEquals(activity.getString(R.string.login), text(me, R.id.btn_log_out));
        signIn(me);
        assertEquals(activity.getString(R.string.logout), text(me, R.id.btn_log_out));
        tap(me, R.id.btn_log_out);
        // Signing out through the button needs no confirmation: the state is false right after the
        // tap.
        assertEquals(false, NetworkRepository.getInstance().isLogin());
        assertEquals(activity.getString(R.string.login), text(me, R.id.btn_log_out));
    }

    private View openMe() {
        return openMe(activity);
    }

    /** Taps the Me tab and answers the Me screen's view. */
    public static View openMe(HomeActivity activity) {
        // Selecting the item through the view runs the same listener as a tap; idling then runs
        // the fragment transaction.
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.navigation_me);
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof MeMenuFragment);
        return fragment.getView();
    }

    /** Signs the data file's user in through the Me screen's login button. */
    public static void signIn(View me) {
        // While signed out, the button opens a prompt whose positive button opens the sign-in
        // form, which is filled with the data file's credentials.
        tap(me, R.id.btn_log_out);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(TestBackend.EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(TestBackend.PASSWORD);
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        // Login completes asynchronously; the final idle lets Me refresh for the new state before
        // callers read it.
        TestBackend.await(() -> NetworkRepository.getInstance().isLogin() ? true : null);
        idle();
    }

    /**
     * Finds the view by id under root and idles afterwards, so whatever the click posted has run
     * when tap returns.
     */
    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
