/*
 * Drives HomeActivity under Robolectric with native graphics against a backend started before each
 * test and stopped after it. One test checks the first screen and the Search tab's round trip. It
 * gathers the visible texts with collectTexts and writes a PNG of the window with saveScreenshot.
 * The other test opens the login flow through signOutButtonCLick and checks sign-in and sign-out
 * on NetworkRepository's singleton. After each click the main looper is idled so fragment
 * transactions and dialogs settle before anything is read.
 */
package com.cydara.ott.overseas.global.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydara.backend.BackendServer;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.me.MeMenuFragment;
import com.cydara.ott.overseas.global.ui.search.SearchFragment;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.network.NetworkRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: starts the backend stand-in and points the app at it, launches HomeActivity as the
 * launcher would, prints what its first screen shows, saves a screenshot to
 * target/screenshots/home.png (the README's start command runs this class), then signs the data
 * file's user in and out as the Me screen's button does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    /**
     * Set in startBackend before each test and stopped in stopBackend after each one.
     */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void startsOnMeWithSearchAboveIt() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Polls until the container holds a fragment; the finder answers null until then, and
        // setup alone is not relied on to have added it.
        TestBackend.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container));
        View navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MeMenuFragment);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("HomeActivity shows: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.search)));
        assertTrue(texts.contains(activity.getString(R.string.me)));
        saveScreenshot(activity.getWindow().getDecorView(), new File("target/screenshots/home.png"));

        // Opening Search hides the bottom bar, and back returns to Me with the bar shown again;
        // idling runs the queued fragment transaction before the container is read.
        activity.findViewById(R.id.navigation_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        assertEquals(View.GONE, navigation.getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MeMenuFragment);
        assertEquals(View.VISIBLE, navigation.getVisibility());
    }

    @Test
    public void signsInAndOutThroughTheBackend() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NetworkRepository network = NetworkRepository.getInstance();

        // While signed out, this call opens a prompt whose positive button leads to the sign-in
        // dialog; the same call made while signed in signs out with no dialog, as the last assert
        // shows.
        activity.signOutButtonCLick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(TestBackend.EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(TestBackend.PASSWORD);
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        // Login finishes asynchronously, so this polls, answering null until isLogin is true.
        TestBackend.await(() -> network.isLogin() ? true : null);
        System.out.println("Signed in as " + network.getUser().getCustomer().getEmail());

        activity.signOutButtonCLick();
        assertFalse(network.isLogin());
    }

    /**
     * Idling after the click runs the button's listener and shows any dialog it opens, so a
     * following getLatestDialog returns that new dialog.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that records each non-empty TextView text; a view that is not VISIBLE is
     * skipped together with its whole subtree, so hidden tabs or pages add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the root into an ARGB bitmap of its current size and writes it as PNG, creating the
     * parent directories first; the root must already be laid out, because createBitmap rejects a
     * width or height of 0.
     */
    static void saveScreenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
