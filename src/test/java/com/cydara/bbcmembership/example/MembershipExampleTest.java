/*
 * Robolectric tests that drive the example activity through the account migration flow against a
 * local BackendServer, started fresh for each test. setUp stores the server's URL as api_host.
 * openMigration launches the activity with the check result, EU flag and session token as extras,
 * types an email and opens the terms fragment. The tests tick consent boxes, submit, confirm the
 * email and parse the JSON that the host's callback writes into the result TextView. Helpers find
 * fragments, gather check boxes in layout order, run the main looper, poll with a timeout and save
 * PNG screenshots.
 */
package com.cydara.bbcmembership.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydara.backend.BackendServer;
import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.components.utils.Storer;
import com.cydara.bbcmembership.layout.login.TVBID_V3EmailVerificationFragment;
import com.cydara.bbcmembership.layout.login.TVBID_V3MigrationTermsCheckingFragment;
import com.cydara.bbcmembership.layout.register.view.TVBID_RegisterEditText;
import com.cydara.bbcmembership.layout.register.view.TVBID_RegisterEditTextWithHint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The membership library's example (the README's command for it runs this class): the host pushes
 * the migration terms screen, the user gives the consents, verifies the email against the sign-in
 * stand-in, and the host's callback gets the result. Screenshots go to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MembershipExampleTest {

    /**
     * A new server is started for each test and stopped in tearDown; a test that replaces it must
     * assign the field, so that tearDown stops the new one.
     */
    private BackendServer server;
    /**
     * openMigration sets this field, so find, screenshot and the result lookups only work after it
     * has run.
     */
    private MembershipExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // The host is stored before any activity is built, so the library reads this server's URL.
        new Storer(RuntimeEnvironment.getApplication()).put("api_host", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void submitWithoutRequiredConsentShowsAlertAndStays() {
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, false, "token-1");
        terms.requireView().findViewById(R.id.tvbid_submitButton).performClick();
        // The click only queues work on the main looper; idle runs that work before the
        // assertions.
        idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.bbcl_register_error_agree_terms_message), shadowOf(alert).getMessage().toString());
        assertNull(find(TVBID_V3EmailVerificationFragment.class));
        assertTrue(terms.isVisible());
    }

    @Test
    public void consentsGivenLeadToEmailVerification() {
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, false, "token-1");
        checkBoxes(terms.requireView()).get(0).performClick();
        terms.requireView().findViewById(R.id.tvbid_submitButton).performClick();
        idle();

        TVBID_V3EmailVerificationFragment verification = find(TVBID_V3EmailVerificationFragment.class);
        assertTrue(verification.isVisible());
        assertFalse(terms.isVisible());
        TVBID_RegisterEditText email = verification.requireView().findViewById(R.id.tvbid_editTextEmail);
        assertEquals("member@mail.example", email.getText().toString());
    }

    @Test
    public void verifyingHandsTheHostsCallbackItsResult() throws Exception {
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, false, "token-1");
        List<CheckBox> boxes = checkBoxes(terms.requireView());
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        screenshot("membership-terms.png");
        terms.requireView().findViewById(R.id.tvbid_submitButton).performClick();
        idle();
        TVBID_V3EmailVerificationFragment verification = find(TVBID_V3EmailVerificationFragment.class);
        View screen = verification.requireView();
        ((TVBID_RegisterEditText) screen.findViewById(R.id.tvbid_editTextConfirmEmail)).tvbid_contentEditText.setText("member@mail.example");
        screenshot("membership-verification.png");
        // There is no idle here: the reply comes from the server, so waitFor keeps running the
        // looper until the result text appears or 10 seconds pass.
        screen.findViewById(R.id.tvbid_submitButton).performClick();

        TextView result = activity.findViewById(R.id.tvbid_exampleResult);
        waitFor(() -> result.getText().length() > 0);
        System.out.println("The host's callback got: " + result.getText());
        JSONObject answer = new JSONObject(result.getText().toString());
        assertEquals("verified", answer.getString("status"));
        assertEquals("member@mail.example", answer.getString("email"));
        assertTrue(answer.getString("session_token").length() > 0);
        JSONObject consent = answer.getJSONObject("consent");
        // The consent flags follow the ticks: boxes 0 and 1 give tos and news true, and app news,
        // left unticked, is false.
        assertTrue(consent.getBoolean("acceptance_of_tos"));
        assertTrue(consent.getBoolean("acceptance_of_news"));
        assertFalse(consent.getBoolean("acceptance_of_app_news"));
        // After handing over the result, the flow has removed all of its fragments from the host's
        // manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        screenshot("membership-result.png");
    }

    @Test
    public void euChannelsCountOnlyWithTheirGroupTicked() throws Exception {
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, true, "token-1");
        // Main terms box, app group box with its three channels (ticked), member group box with its three.
        List<CheckBox> boxes = checkBoxes(terms.requireView());
        // 9 = 1 main box + (1 group + 3 channels) + (1 group + 3 channels).
        assertEquals(9, boxes.size());
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        // Index 3 is one of the app group's channels; after this click the assertions expect push
        // and SMS true and email false.
        boxes.get(3).performClick();
        JSONObject consent = submitAndVerify(terms).getJSONObject("consent");
        assertTrue(consent.getBoolean("acceptance_of_app_privacy_notice"));
        assertTrue(consent.getBoolean("app_push_notification"));
        assertTrue(consent.getBoolean("app_sms"));
        assertFalse(consent.getBoolean("app_email"));
        // The member group box (index 5) is never clicked, so its push channel must read false.
        assertFalse(consent.getBoolean("tvb_member_push_notification"));
    }

    @Test
    public void verificationErrorsKeepTheScreenAndTheCallbackWaits() {
        // An empty session token lets the flow reach verification, but the server then refuses the
        // migration.
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, false, "");
        checkBoxes(terms.requireView()).get(0).performClick();
        terms.requireView().findViewById(R.id.tvbid_submitButton).performClick();
        idle();
        TVBID_V3EmailVerificationFragment verification = find(TVBID_V3EmailVerificationFragment.class);
        View screen = verification.requireView();
        TextView message = screen.findViewById(R.id.tvbid_textviewBottomMessage);
        TVBID_RegisterEditText confirm = screen.findViewById(R.id.tvbid_editTextConfirmEmail);

        confirm.tvbid_contentEditText.setText("other@mail.example");
        screen.findViewById(R.id.tvbid_submitButton).performClick();
        idle();
        // The mismatch is caught on the device, so one idle is enough for the message to appear.
        assertEquals(activity.getString(R.string.bbcl_register_error_email_not_match), message.getText().toString());

        // The sign-in service refuses a migration without a session token.
        confirm.tvbid_contentEditText.setText("member@mail.example");
        screen.findViewById(R.id.tvbid_submitButton).performClick();
        // This message only arrives with the server's reply, so the test polls instead of idling
        // once.
        waitFor(() -> message.getText().length() > 0);
        assertEquals("no session token", message.getText().toString());
        assertTrue(verification.isVisible());
        // An empty result text shows that the host's callback never fired.
        assertEquals("", ((TextView) activity.findViewById(R.id.tvbid_exampleResult)).getText().toString());
    }

    @Test
    public void withoutTheSettingTheLibraryReachesTheBackendOnItsDefaultPort() throws Exception {
        // The server restarts on its default port with its default data, and the stored host is
        // cleared; the library must then find the server without any setting.
        server.stop();
        server = BackendServer.start(BackendServer.DEFAULT_PORT, Paths.get(BackendServer.DEFAULT_DATA));
        new Storer(RuntimeEnvironment.getApplication()).put("api_host", null);
        TVBID_V3MigrationTermsCheckingFragment terms = openMigration(1, false, "token-1");
        checkBoxes(terms.requireView()).get(0).performClick();
        assertEquals("verified", submitAndVerify(terms).getString("status"));
    }

    /** Submits the terms, confirms the email, verifies it and answers what the host's callback got. */
    private JSONObject submitAndVerify(TVBID_V3MigrationTermsCheckingFragment terms) throws Exception {
        terms.requireView().findViewById(R.id.tvbid_submitButton).performClick();
        idle();
        View screen = find(TVBID_V3EmailVerificationFragment.class).requireView();
        ((TVBID_RegisterEditText) screen.findViewById(R.id.tvbid_editTextConfirmEmail)).tvbid_contentEditText.setText("member@mail.example");
        screen.findViewById(R.id.tvbid_submitButton).performClick();
        TextView result = activity.findViewById(R.id.tvbid_exampleResult);
        waitFor(() -> result.getText().length() > 0);
        return new JSONObject(result.getText().toString());
    }

    private TVBID_V3MigrationTermsCheckingFragment openMigration(int migrationCheckResult, boolean isEU, String sessionToken) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembershipExampleActivity.class)
                .putExtra(MembershipExampleActivity.EXTRA_MIGRATION_CHECK_RESULT, migrationCheckResult)
                .putExtra(MembershipExampleActivity.EXTRA_IS_EU, isEU)
                .putExtra(MembershipExampleActivity.EXTRA_SESSION_TOKEN, sessionToken);
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out before the screenshot is drawn.
        activity = Robolectric.buildActivity(MembershipExampleActivity.class, intent).setup().get();
        TVBID_RegisterEditTextWithHint email = activity.findViewById(R.id.tvbid_exampleEmail);
        email.tvbid_contentEditText.setText("member@mail.example");
        screenshot("membership-example.png");
        activity.findViewById(R.id.tvbid_exampleMigrateButton).performClick();
        idle();
        return find(TVBID_V3MigrationTermsCheckingFragment.class);
    }

    /**
     * Looks only at fragments added directly to the activity's manager and returns the first one
     * of the given type, or null.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Walks depth-first in child order, so indices follow the layout: a group's boxes come before
     * those of any later sibling.
     */
    private static List<CheckBox> checkBoxes(View view) {
        List<CheckBox> boxes = new ArrayList<>();
        if (view instanceof CheckBox) {
            boxes.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                boxes.addAll(checkBoxes(((ViewGroup) view).getChildAt(i)));
            }
        }
        return boxes;
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including tasks posted for now by
        // those tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls by idling, then sleeping 20 ms, until the condition holds or 10,000 ms pass. On a
     * timeout it returns quietly, so the caller's next assertion reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs any work posted along with the change the condition saw.
        idle();
    }

    private void screenshot(String name) {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name);
        // mkdirs creates target/screenshots on first use; a failed write is rethrown as
        // IllegalStateException so that the test fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
