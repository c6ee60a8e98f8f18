/*
 * Robolectric tests that start HomeActivity against a locally started backend, open the Me tab,
 * sign in and open the account screen, then drive its views and dialogs. Each test checks what the
 * screen shows and, through NetworkRepository calls, what the backend now holds. setUp must run
 * its steps in order: the server first, then the activity, then waiting for the user country, then
 * navigation, then waiting for the profile to load. The helpers read the fragment in
 * R.id.container, a text of the account view, and freshly fetched profile data.
 */
package com.cydara.ott.overseas.global.ui.profile;

import static com.cydara.ott.overseas.global.ui.me.MeMenuFragmentTest.idle;
import static com.cydara.ott.overseas.global.ui.me.MeMenuFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cydara.backend.BackendServer;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.Customer;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.me.MeMenuFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Account screen from the app's start: HomeActivity against the backend stand-in, the Me tab,
 * sign-in through its button, then the account row, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    private BackendServer server;
    private HomeActivity activity;
    /**
     * Root view of the ProfileFragment, captured in setUp; text() and most lookups search under
     * it.
     */
    private View account;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the activity's first network calls have a
        // server to reach.
        server = TestBackend.start();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The suppliers given to await return null while their condition is unmet; here the wait
        // ends once a user country is stored.
        TestBackend.await(() -> PreferencesController.getInstance().getUserCountry());
        View me = MeMenuFragmentTest.openMe(activity);
        MeMenuFragmentTest.signIn(me);
        tap(me, R.id.account);
        // Tapping the account row must have put ProfileFragment in the container, or
        // top().getView() below would return some other screen.
        assertTrue(top() instanceof ProfileFragment);
        account = top().getView();
        // The phone field stays empty until the profile arrives, so waiting for it keeps every
        // test from reading blank fields.
        TestBackend.await(() -> text(R.id.phone).isEmpty() ? null : true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheAccountDetails() {
        // The expected values match the profile served by TestBackend: an unset gender shows the
        // account_not_specified string, and the birth date is shown as zero-padded "MM / YYYY".
        assertEquals("Watching dramas", text(R.id.status));
        assertEquals(TestBackend.EMAIL, text(R.id.et_contact_email));
        assertEquals(View.VISIBLE, account.findViewById(R.id.contact_email_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.email).getVisibility());
        assertEquals("+65 5550 0101", text(R.id.phone));
        assertEquals(activity.getString(R.string.account_not_specified), text(R.id.gender));
        assertEquals("05 / 1990", text(R.id.birth));
        assertEquals("V.2.11.1.343 @SG", text(R.id.tv_app_version));
        // Builds "name: value" strings from the subscription children that have a name view; any
        // child without one is skipped.
        List<String> rows = new ArrayList<>();
        ViewGroup subscriptions = account.findViewById(R.id.subscriptions);
        for (int i = 0; i < subscriptions.getChildCount(); i++) {
            TextView name = subscriptions.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                rows.add(name.getText() + ": " + ((TextView) subscriptions.getChildAt(i).findViewById(R.id.value)).getText());
            }
        }
        assertEquals(Arrays.asList("Service: Drama Plus Monthly", "Start: 2026-01-01 00:00:00 HKT",
                "Expiry: 2027-01-01 00:00:00 HKT"), rows);
    }

    @Test
    public void editedStatusIsKeptOnTheBackend() {
        TextView status = account.findViewById(R.id.status);
        // The status is submitted through the editor's DONE action rather than through a button.
        status.requestFocus();
        status.setText("Binge watching");
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Polls the backend profile until the status matches, and returns the saved value so that
        // assertEquals compares what the backend holds.
        assertEquals("Binge watching", TestBackend.await(() -> {
            String saved = backendCustomer().getPersonalStatus();
            return "Binge watching".equals(saved) ? saved : null;
        }));
    }

    @Test
    public void contactEmailIsRejectedWhenInvalidAndKeptWhenValid() {
        // An invalid address must show the warning and leave the dialog open; a valid one must
        // close the dialog and update both the field and the backend.
        tap(account, R.id.changeContactEmail);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.contact_email);
        field.setText("not an address");
        dialog.findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warning).getVisibility());
        assertTrue(dialog.isShowing());

        field.setText("news@example.org");
        dialog.findViewById(R.id.confirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("news@example.org", text(R.id.et_contact_email));
        TestBackend.await(() -> "news@example.org".equals(backendCustomer().getContactEmail()) ? true : null);
    }

    @Test
    public void changesTheGender() {
        tap(account, R.id.gender);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.gender_list);
        // Position 2 in the gender list is the entry that the asserts below expect to show
        // account_male and to be stored as "male".
        shadowOf(list).performItemClick(2);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.account_male), text(R.id.gender));
        TestBackend.await(() -> "male".equals(backendCustomer().getGender()) ? true : null);
    }

    @Test
    public void changesTheBirthMonthAndYear() {
        tap(account, R.id.birth);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pickers open on the stored birth date 05/1990, which holds the values 5 and 1990.
        assertEquals(5, ((NumberPicker) dialog.findViewById(R.id.birth_month)).getValue());
        assertEquals(1990, ((NumberPicker) dialog.findViewById(R.id.birth_year)).getValue());
        // Closes this dialog without confirming; pickBirth opens a new one.
        dialog.dismiss();
        pickBirth(11, 1985);
        assertEquals("11 / 1985", text(R.id.birth));
        // The backend stores the month as a two-digit string ("11") and the year as a string
        // ("1985").
        TestBackend.await(() -> "11".equals(backendCustomer().getMonthOfBirth())
                && "1985".equals(backendCustomer().getYearOfBirth()) ? true : null);
    }

    /**
     * After saving 11/1985, reopening must start the month picker at 11. Setting 5/1990 back must
     * then show "05 / 1990" and store "05".
     */
    @Test
    public void aSecondBirthChangeStartsFromAndComparesWithTheFirst() {
        pickBirth(11, 1985);
        TestBackend.await(() -> "11".equals(backendCustomer().getMonthOfBirth()) ? true : null);
        idle();
        tap(account, R.id.birth);
        assertEquals(11, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.birth_month)).getValue());
        ShadowDialog.getLatestDialog().dismiss();

        pickBirth(5, 1990);
        assertEquals("05 / 1990", text(R.id.birth));
        TestBackend.await(() -> "05".equals(backendCustomer().getMonthOfBirth()) ? true : null);
    }

    /**
     * Opens the birth dialog, sets both pickers and confirms with birth_ok; callers read the
     * results after it returns.
     */
    private void pickBirth(int month, int year) {
        tap(account, R.id.birth);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.birth_month)).setValue(month);
        ((NumberPicker) dialog.findViewById(R.id.birth_year)).setValue(year);
        dialog.findViewById(R.id.birth_ok).performClick();
        idle();
    }

    @Test
    public void changesThePassword() {
        // A successful change returns the container to ProfileFragment, and the test then proves
        // the new password works by logging in with it.
        tap(account, R.id.changePassword);
        assertTrue(top() instanceof ChangePasswordFragment);
        View screen = top().getView();
        ((EditText) screen.findViewById(R.id.old_password)).setText(TestBackend.PASSWORD);
        ((EditText) screen.findViewById(R.id.new_password)).setText("lighthouse456");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("lighthouse456");
        tap(screen, R.id.btn_change_password);
        TestBackend.await(() -> top() instanceof ProfileFragment ? true : null);
        // Here await is given the login call's result directly, not a polling supplier.
        ObjectResponse login = TestBackend.await(NetworkRepository.getInstance().login(TestBackend.EMAIL, "lighthouse456"));
        assertEquals(NetworkStatus.SUCCESS, login.getNetworkStatus());
    }

    @Test
    public void restorePurchasesAnswersUnpaid() {
        // The progress view belongs to the activity, not to the account screen, so it is looked up
        // on the activity.
        View progress = activity.findViewById(R.id.progress);
        tap(account, R.id.btn_restore_purchase);
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        // Restoring adds no subscription: the profile still lists the single one it started with.
        assertEquals(1, backendUser().getSubscription().size());
    }

    /**
     * Returns the fragment that currently fills R.id.container.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Expects the id to name a TextView inside the account view.
     */
    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the profile from the backend on every call, so the two backendCustomer() calls in
     * one condition make two requests.
     */
    private static User backendUser() {
        return (User) TestBackend.await(NetworkRepository.getInstance().getUserProfile()).getObject();
    }

    private static Customer backendCustomer() {
        return backendUser().getCustomer();
    }

}
