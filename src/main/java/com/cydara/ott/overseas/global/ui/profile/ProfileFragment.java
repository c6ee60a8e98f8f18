/*
 * Shows and edits the signed-in user's account screen: cover and avatar images, personal status,
 * contact email, gender, birth month and year, the list of subscriptions, and a restore-purchases
 * action. When the fragment's activity is attached, it either rebuilds a User from the profile
 * cached in PreferencesController (offline) or observes a network profile request (online), and
 * both routes end in setData, which fills the views and wires the editing listeners. Edits are
 * sent through ProfileViewModel; gender and birth updates are also routed back into onResponse, so
 * that UPDATE_USER_PROFILE re-runs setData with the saved user. Image changes run from a bottom
 * sheet through permission checks and camera or gallery intents to onActivityResult, which shows a
 * preview and uploads the image. Restoring purchases connects a BillingClient, reads the
 * subscription purchase history, posts it to the server, and reloads the profile when that
 * succeeds.
 */
package com.cydara.ott.overseas.global.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.SingleStore;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.db.DataRepository;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.ImageType;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.GooglePurchaseRecord;
import com.cydara.ott.overseas.global.network.model.Subscription;
import com.cydara.ott.overseas.global.network.model.SuccessResponse;
import com.cydara.ott.overseas.global.network.model.UserModel;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.me.MeFragment;
import com.cydara.ott.overseas.global.ui.profile.viewmodel.ProfileViewModel;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionActivity;
import com.cydara.ott.overseas.global.widget.BirthDialog;
import com.cydara.ott.overseas.global.widget.GenderDialog;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own touch listener, focus listener and gender and birth dialog listener, so
 * dialog results and focus loss come back into its own methods.
 */
public class ProfileFragment extends BaseFragment implements View.OnTouchListener, View.OnFocusChangeListener, GenderDialog.GenderDoneListener, BirthDialog.BirthDoneListener {
    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Activity request codes 1 to 4 pair the image source (gallery pick or camera capture) with
     * its target (cover or avatar), so onActivityResult knows which view to preview and which
     * update to send.
     */
    private static final int PICK_BACK_IMAGE_REQUEST_CODE = 1;
    private static final int PICK_AVATAR_IMAGE_REQUEST_CODE = 2;
    private static final int MAKE_AVATAR_IMAGE_REQUEST_CODE = 3;
    private static final int MAKE_BACK_IMAGE_REQUEST_CODE = 4;
    /**
     * Permission request codes 5 to 8 carry the image type through the permission prompt, so
     * onRequestPermissionsResult can resume the right camera or gallery flow once permission is
     * granted.
     */
    private static final int PERMISSION_REQUEST_CAMERA_FOR_BACK = 5;
    private static final int PERMISSION_REQUEST_CAMERA_FOR_AVATAR = 6;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_BACK = 7;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_AVATAR = 8;
    /**
     * Settings used by compressImage, which runs only for avatars: JPEG quality 70 and a box of
     * 320 by 240 pixels at most; cover images are uploaded at their original size.
     */
    private static final int REQUEST_IMAGE_QUALITY = 70;
    private static final int REQUEST_IMAGE_MAX_WIDTH = 320;
    private static final int REQUEST_IMAGE_MAX_HEIGHT = 240;
    // From Android 13 on, pictures are read with READ_MEDIA_IMAGES; READ_EXTERNAL_STORAGE is no longer granted.
    private static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Authority handed to FileProvider.getUriForFile for camera output files; it must match a
     * provider declared for the app, or getUriForFile throws IllegalArgumentException.
     */
    private static final String FILEPROVIDER = "com.cydara.ott.overseas.sg.fileprovider";


    @BindView(R.id.background)
    ImageView background;
    @BindView(R.id.profileImage)
    ImageView profileImage;
    @BindView(R.id.status)
    TextInputEditText status;
    @BindView(R.id.et_contact_email)
    AppCompatEditText etContactEmail;
    @BindView(R.id.contact_email_layout)
    TextInputLayout contactEmailLayout;
    @BindView(R.id.contactEmailTitle)
    TextView contactEmailTitle;

    @BindView(R.id.emailTitle)
    TextView emailTitle;
    @BindView(R.id.email)
    TextView email;
    @BindView(R.id.changeContactEmail)
    ImageView changeContactEmail;
    @BindView(R.id.phone)
    TextView phone;
    @BindView(R.id.subscriptions)
    LinearLayout subscriptions;
    @BindView(R.id.gender)
    TextView gender;
    @BindView(R.id.birth)
    TextView birth;
    @BindView(R.id.toolbar_back)
    ImageView mToolbarBack;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @BindView(R.id.btn_restore_purchase)
    AppCompatButton restorePurchase;
    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;
    @BindView(R.id.changePassword)
    View changePassword;

    /**
     * Localized gender labels, loaded in onCreateView; getCurrentGenderPosition and getGender
     * convert between server values and indices by comparing against these strings.
     */
    private String[] gendersList;
    /**
     * Absolute path of the last file from createImageFile; the camera branches of onActivityResult
     * read the photo from here, because the captured image is written to this file and not
     * returned in the result intent.
     */
    private String currentPhotoPath;
    private ProfileViewModel viewModel;
    /**
     * Subscriptions from the last setData call; restorePurchase reads this only to log ids.
     */
    private ArrayList<Subscription> subscriptionList;
    /**
     * A new client is built on every restorePurchase call and ended after the history response
     * arrives.
     */
    private BillingClient billingClient;
    private boolean userTouched;
    /**
     * The last User passed to setData; onBirthDone compares new values against it, so it must
     * reflect the most recently saved profile.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initToolbar and clearFocus touch bound views, so they rely on the view returned by the
        // superclass already being inflated from getLayoutId and bound.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initToolbar();
        clearFocus();
        gendersList = getResources().getStringArray(R.array.genders);
        // Scoped to this fragment, so the view model is shared across configuration changes of
        // this fragment only.
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        return v;
    }

    @Override
    protected ScreenTracking getScreenTracking() {
        return new ScreenTracking(getString(R.string.account_event));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait before any data is shown.
        if (getActivity() != null) {
            if (PreferencesController.getInstance().isTablet()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Without network access, or without an activity to check it with, the screen falls back
        // to the cached UserModel and copies its customer and subscriptions into a fresh User, so
        // setData works the same way for both sources.
        if (getActivity() == null || !Utils.hasNetworkAccess(getActivity())) {
            UserModel userModel = PreferencesController.getInstance().getProfile();
            User user = new User();
            user.setCustomer(userModel.getData().getCustomer());
            user.setSubscription(userModel.getData().getSubscriptions());
            setData(user);
        } else {
            // The online result arrives as GET_USER_PROFILE in onResponse, which stores the user
            // and then calls setData.
            NetworkRepository.getInstance().getUserProfile().observe(this, this::onResponse);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showHomeToolBar();
        if (getActivity() != null) {
            // Inside HomeActivity the bottom navigation is shown, with the tablet flag passed on;
            // inside SubscriptionActivity only the toolbar title is set.
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).showBottomNavigationView(PreferencesController.getInstance().isTablet());
            } else if (getActivity() instanceof SubscriptionActivity) {
                ((SubscriptionActivity) getActivity()).setToolbarTitle(getString(R.string.account));
            }
        }
    }

    /**
     * Keeps the layout's own title unless SingleStore holds a non-null toolbar title.
     */
    private void initToolbar() {
        SingleStore store = SingleStore.getInstance();
        if (store.getToolBarTitle() != null) {
            mToolbarTitle.setText(store.getToolBarTitle());
        }
    }

    /**
     * Binds a User to every view; it is called again after profile reloads and saved edits, so
     * each step either overwrites its view or clears it first.
     */
    private void setData(User user) {
        this.user = user;
        // Positional specifiers give "V.<name>.<code> @<country>", with the country read from
        // preferences on each call.
        tvAppVersion.setText(String.format("V.%1$s.%2$s @%3$s", "2.11.1", String.valueOf(343),
                PreferencesController.getInstance().getUserCountry()));
        // Attached before the null check so that changing the password still works when the
        // customer data is missing; on tablets inside MeFragment the screen opens in the parent's
        // content pane instead of as a separate fragment.
        changePassword.setOnClickListener(v -> {
            if (PreferencesController.getInstance().isTablet() && getParentFragment() instanceof MeFragment) {
                ((MeFragment) getParentFragment()).showContentFragment(new ChangePasswordFragment(),
                        getString(R.string.change_password));
            } else {
                showFragment(new ChangePasswordFragment(), getString(R.string.change_password));
            }
        });
        // With no customer, the images, fields, subscriptions and the offline lock-down below are
        // all skipped.
        if (user == null || user.getCustomer() == null) {
            return;
        }
        // Cover loads the full-size background and falls back to the default cover drawable on
        // error; setBackImage uses the same options for local previews.
        Glide.with(this).load(user.getCustomer().getProfileFullBackground())
                .apply(new RequestOptions().error(R.drawable.profile_cover).centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(background);

        Glide.with(this).load(user.getCustomer().getProfileThumbnailImage())
                .apply(new RequestOptions().circleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profileImage);

        status.setText(user.getCustomer().getPersonalStatus());
        status.setOnFocusChangeListener(this);
        // Done clears focus, which makes onFocusChange send the status; returning false keeps the
        // default IME handling, such as hiding the keyboard.
        status.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    status.clearFocus();
                return false;
            }
        });

        // When a contact email exists, the editable contact block replaces the login email row;
        // otherwise only the login email is shown. The login email text is set in both cases.
        if (user.getCustomer().getContactEmail() != null) {
            etContactEmail.setText(user.getCustomer().getContactEmail());
            contactEmailTitle.setVisibility(View.VISIBLE);
            contactEmailLayout.setVisibility(View.VISIBLE);
            changeContactEmail.setVisibility(View.VISIBLE);
            emailTitle.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
        } else {
            contactEmailTitle.setVisibility(View.GONE);
            contactEmailLayout.setVisibility(View.GONE);
            changeContactEmail.setVisibility(View.GONE);
            emailTitle.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);
        }
        email.setText(user.getCustomer().getEmail());
        phone.setText(user.getCustomer().getMobileNumber());

        // Rows are cleared first so that repeated setData calls do not append duplicate
        // subscription blocks.
        subscriptions.removeAllViews();
        subscriptionList = (ArrayList<Subscription>) user.getSubscription();
        if (user.getSubscription() != null && user.getSubscription().size() > 0) {
            View v;

            // Each subscription adds a service row titled with its campaign, a start row, an
            // optional expiry row and a divider, in that order.
            for (Subscription subscription : user.getSubscription()) {
                v = generateLineView(getString(R.string.account_service), subscription.getCampaignTitle());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the service row gets explicit layout params; the start and expiry rows keep
                // whatever default the container gives children without params.
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.miniPadding), 0, 0);
                v.setLayoutParams(params);
                subscriptions.addView(v);

                Date expiresDate = Utils.getPlanDate(subscription.getEffectiveTo());
                Date startDate = Utils.getPlanDate(subscription.getEffectiveFrom());

                View startv = generateLineView(getString(R.string.account_start), Utils.getFormattedPlanDate(startDate, "yyyy-MM-dd HH:mm:ss"));
                subscriptions.addView(startv);

                // The expiry row is hidden when expiry lies two or more years ahead. For example,
                // an expiry one year out is shown, one five years out is hidden, and a past expiry
                // is shown.
                if (needToShowExpiryDate(expiresDate)) {
                    View expiryv = generateLineView(getString(R.string.account_expiry), Utils.getFormattedPlanDate(expiresDate, "yyyy-MM-dd HH:mm:ss"));
                    subscriptions.addView(expiryv);
                }

                if (getActivity() != null) {
                    // Divider is 1dp tall, gray at 20% alpha, and inset by bigPadding on both
                    // sides.
                    View divider = new FrameLayout(getActivity());
                    divider.setBackgroundColor(getResources().getColor(R.color.gray));
                    divider.setAlpha(0.2f);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(getActivity(), 1));
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.bigPadding),
                            getResources().getDimensionPixelSize(R.dimen.miniPadding),
                            getResources().getDimensionPixelSize(R.dimen.bigPadding),
                            0);
                    divider.setLayoutParams(params);
                    subscriptions.addView(divider);
                }
            }
        }
        // Shown even with no subscriptions, in which case the container is simply empty.
        subscriptions.setVisibility(View.VISIBLE);

        final List<String> list = Arrays.asList(gendersList);
        // The stored value is mapped to its localized label and then to that label's index; values
        // other than "male" and "female" show the not-specified label.
        gender.setText(gendersList[getCurrentGenderPosition(user.getCustomer().getGender())]);
        // Gender and birth become tappable only with network access, since their dialogs lead
        // straight to server updates.
        if (getActivity() != null && Utils.hasNetworkAccess(getActivity())) {
            gender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // The preselected index is computed again at tap time from the user field,
                        // so it follows the last saved profile.
                        new GenderDialog(getActivity(), list, getCurrentGenderPosition(user.getCustomer().getGender()),
                                ProfileFragment.this).show();
                    }
                }
            });
        }

        final String month = user.getCustomer().getMonthOfBirth();
        final String year = user.getCustomer().getYearOfBirth();
        // Shown as month, a spaced slash, then year, the same format onBirthDone writes.
        final String date = month + " / " + year;
        birth.setText(date);
        if (getActivity() != null && Utils.hasNetworkAccess(getActivity())) {
            birth.setOnClickListener(v -> {
                if (getActivity() != null) {
                    new BirthDialog(getActivity(),
                            user.getCustomer().getMonthOfBirth(),
                            user.getCustomer().getYearOfBirth(),
                            ProfileFragment.this)
                            .show();
                }
            });
        }

        // Offline, status editing is disabled, the contact email, password and restore actions are
        // hidden, and the row backgrounds are removed so gender and birth no longer look tappable.
        if (getActivity() != null && !Utils.hasNetworkAccess(getActivity())) {
            status.setEnabled(false);
            changeContactEmail.setVisibility(View.GONE);
            changePassword.setVisibility(View.GONE);
            restorePurchase.setVisibility(View.GONE);
            gender.setBackground(null);
            birth.setBackground(null);
        }
    }

    /**
     * Maps "female" and "male" to their localized labels and anything else, including null, to the
     * not-specified label, then returns that label's position in gendersList; this works only if
     * the string array contains those exact strings.
     */
    private int getCurrentGenderPosition(String gender) {
        String genderText = getString(R.string.account_not_specified);
        if ("female".equals(gender)) {
            genderText = getString(R.string.account_female);
        } else if ("male".equals(gender)) {
            genderText = getString(R.string.account_male);
        }
        return Arrays.asList(gendersList).indexOf(genderText);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile;
    }

    /**
     * Any touch clears focus from the status field, which commits it through onFocusChange;
     * returning false lets the touch continue to the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        clearFocus();
        return false;
    }

    private void clearFocus() {
        status.clearFocus();
    }

    /**
     * ButterKnife routes clicks on these four views to this method.
     */
    @OnClick({R.id.profileImage, R.id.background, R.id.btn_restore_purchase, R.id.changeContactEmail})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profileImage:
                openImageDialog(ImageType.Avatar);
                break;
            case R.id.background:
                openImageDialog(ImageType.Background);
                break;
            case R.id.btn_restore_purchase:
                restorePurchase();
                break;
            case R.id.changeContactEmail:
                showChangeContactEmailDialog();
                break;
        }
    }

    /**
     * Opens a dialog for a new contact email; an invalid address shows the warning and keeps the
     * dialog open.
     */
    private void showChangeContactEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_contact_email, null);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        EditText email = view.findViewById(R.id.contact_email);
        TextView warning = view.findViewById(R.id.warning);
        TextView confirm = view.findViewById(R.id.confirm);
        TextView cancel = view.findViewById(R.id.cancel);

        confirm.setOnClickListener((v) -> {

            // Patterns.EMAIL_ADDRESS only checks the format; the field is updated and the dialog
            // closed without waiting for the server's result, which goes to the activity's
            // observer.
            if (Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                viewModel.updateContactEmail(email.getText().toString()).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                etContactEmail.setText(email.getText().toString());
                alertDialog.dismiss();
            } else {
                warning.setVisibility(View.VISIBLE);
            }
        });
        cancel.setOnClickListener((v) -> {
            alertDialog.dismiss();
        });

        // Back can cancel the dialog but a touch outside cannot, so a half-typed address is not
        // lost by a stray tap.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Shows progress, logs the known subscriptions, then asks the billing library for this
     * account's subscription purchase history; progress is hidden once the history is empty or the
     * server round trip ends.
     */
    private void restorePurchase() {
        ((BaseActivity) getActivity()).showProgress();

        if (subscriptionList != null) {
            for (Subscription subscription : subscriptionList) {
                Log.d(TAG, "subscription.getSubscriptionId: " + subscription.getSubscriptionId());
                Log.d(TAG, "subscription.getCampaignId: " + subscription.getCampaignId());
                for (String lib : subscription.getLib()) {
                    Log.d(TAG, "subscription.getLib(): " + lib);
                }
            }
        }

        // The purchases-updated listener does nothing because this flow only reads history and
        // starts no purchase.
        billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        Log.d(TAG, "do nothing");
                    }
                }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The history query starts only after setup reports OK, since the client cannot be
                // queried before the connection is ready.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                Log.d(TAG, "purchasesList: " + list.size());
                                // A non-empty history is sent to the server and progress stays up;
                                // an empty one ends the flow here.
                                if (list.size() > 0) {
                                    callRestorePurchaseV2Api(list);
                                } else {
                                    ((BaseActivity) getActivity()).hideProgress();
                                }
                            }
                            // The connection is closed after every history response, whatever its
                            // result, because the client is rebuilt on the next restore.
                            billingClient.endConnection();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Converts each history record into a token and SKU pair for the restore endpoint; the
     * response comes back to onResponse as RESTORE_PURCHASE_V2.
     */
    private void callRestorePurchaseV2Api(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        ArrayList<GooglePurchaseRecord> googlePurchaseRecordList = new ArrayList<>();
        for (PurchaseHistoryRecord purchaseHistory : purchaseHistoryRecordList) {
            Log.d(TAG, "PurchaseHistory sku: " + purchaseHistory.getSku());
            googlePurchaseRecordList.add(new GooglePurchaseRecord(purchaseHistory.getPurchaseToken(), purchaseHistory.getSku()));
        }

        if (googlePurchaseRecordList.size() > 0) {
            NetworkRepository.getInstance().restorePurchaseV2(googlePurchaseRecordList).observe(this, this::onResponse);
        }
    }

    /**
     * Single sink for this fragment's network results, told apart by response type.
     */
    @Override
    protected void onResponse(ObjectResponse objectResponse) {
        switch (objectResponse.getNetworkStatus()) {
            case SUCCESS:
                switch (objectResponse.getTypeResponse()) {
                    case RESTORE_PURCHASE_V2:
                        SuccessResponse successResponse = (SuccessResponse) objectResponse.getObject();
                        // On a successful restore the profile is fetched again to show the
                        // restored subscriptions; progress stays until GET_USER_PROFILE hides it.
                        if (successResponse.getData().success) {
                            NetworkRepository.getInstance().getUserProfile().observe(this, this::onResponse);
                        } else {
                            ((BaseActivity) getActivity()).hideProgress();
                        }
                        break;
                    case UPDATE_USER_PROFILE:
                        // The saved profile is shown again, so the dialogs start from it and later
                        // edits compare with it.
                        setData((User) objectResponse.getObject());
                        break;
                    case GET_USER_PROFILE:
                        ((BaseActivity) getActivity()).hideProgress();
                        // The fetched user is saved locally before it is displayed.
                        DataRepository.getInstance().updateUser((User) objectResponse.getObject(), null);
                        setData((User) objectResponse.getObject());
                        break;
                    default:
                        break;
                }
                break;
            // Every error hides progress, so no failure leaves the spinner running; code and
            // message are only logged.
            case ERROR:
                ((BaseActivity) getActivity()).hideProgress();
                if (!TextUtils.isEmpty(objectResponse.getErrorCode()))
                    Log.d(TAG, "errorCode: " + objectResponse.getErrorCode());
                if (!TextUtils.isEmpty(objectResponse.getErrorMessage()))
                    Log.d(TAG, "errorMessage: " + objectResponse.getErrorMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Bottom sheet offering camera or gallery for the given image type; each choice starts its
     * flow and then dismisses the sheet.
     */
    private void openImageDialog(ImageType imageType) {
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_image, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(view);
        final TextView text = view.findViewById(R.id.changeImageTitle);
        // Title switches between cover and profile wording according to the image type.
        text.setText(imageType == ImageType.Background ? R.string.account_change_cover : R.string.account_change_profile);
        view.findViewById(R.id.cameraView).setOnClickListener(v -> {
            takePhotoFromCamera(imageType);
            dialog.dismiss();
        });
        view.findViewById(R.id.galleryView).setOnClickListener(v -> {
            takePhotoFromGallery(imageType);
            dialog.dismiss();
        });
        view.findViewById(R.id.chooseImageCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Both rationale branches send the same request; the request code records the image type so
     * the grant callback can open the camera for the right target.
     */
    private void takePhotoFromCamera(ImageType imageType) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, imageType == ImageType.Background ? PERMISSION_REQUEST_CAMERA_FOR_BACK : PERMISSION_REQUEST_CAMERA_FOR_AVATAR);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, imageType == ImageType.Background ? PERMISSION_REQUEST_CAMERA_FOR_BACK : PERMISSION_REQUEST_CAMERA_FOR_AVATAR);
            }
        } else {
            dispatchTakePictureIntent(imageType);
        }
    }

    /**
     * A grant resumes the flow the request code encodes; a denial, including an empty result from
     * an interrupted request, offers the app settings page, since after a permanent denial the
     * system returns denied without showing a prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_FOR_BACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchTakePictureIntent(ImageType.Background);
                else
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_camera));
                break;
            case PERMISSION_REQUEST_CAMERA_FOR_AVATAR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dispatchTakePictureIntent(ImageType.Avatar);
                else
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_camera));
                break;
            case PERMISSION_REQUEST_STORAGE_FOR_BACK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openGallery(ImageType.Background);
                else
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_storage));
                break;
            case PERMISSION_REQUEST_STORAGE_FOR_AVATAR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openGallery(ImageType.Avatar);
                else
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_storage));
                break;
        }
    }

    /**
     * Same pattern as the camera flow, using the version-dependent storage permission.
     */
    private void takePhotoFromGallery(ImageType imageType) {
        if (ContextCompat.checkSelfPermission(getActivity(), STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(STORAGE_PERMISSION)) {
                requestPermissions(new String[]{STORAGE_PERMISSION}, imageType == ImageType.Background ? PERMISSION_REQUEST_STORAGE_FOR_BACK : PERMISSION_REQUEST_STORAGE_FOR_AVATAR);
            } else {
                requestPermissions(new String[]{STORAGE_PERMISSION}, imageType == ImageType.Background ? PERMISSION_REQUEST_STORAGE_FOR_BACK : PERMISSION_REQUEST_STORAGE_FOR_AVATAR);
            }
        } else {
            openGallery(imageType);
        }
    }

    /**
     * ACTION_PICK on image types, wrapped in a chooser with an empty title; the result URI is
     * turned into a file path in onActivityResult.
     */
    private void openGallery(ImageType imageType) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, ""), imageType == ImageType.Background ? PICK_BACK_IMAGE_REQUEST_CODE : PICK_AVATAR_IMAGE_REQUEST_CODE);
    }

    /**
     * Starts the camera only if some app can handle image capture and the output file was created;
     * otherwise nothing happens.
     */
    private void dispatchTakePictureIntent(ImageType imageType) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                photoFile = null;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A content URI from FileProvider is passed as EXTRA_OUTPUT, so the camera writes
                // the full-size photo into the file created above.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        FILEPROVIDER, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                List<ResolveInfo> resInfoList =
                        getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Write and read access is granted to every package that can handle the intent,
                // since the chooser may pick any of them.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(takePictureIntent, imageType == ImageType.Background ? MAKE_BACK_IMAGE_REQUEST_CODE : MAKE_AVATAR_IMAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Creates an empty JPEG in the app-specific pictures directory, which needs no storage
     * permission; createTempFile adds random characters after the prefix so names stay unique
     * within one second.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Offers to open the app's settings after a denial; Cancel just closes the dialog.
     */
    private void showGoToSettingsDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> goToSettings());
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Opens this app's system details page; the package URI selects the app.
     */
    private void goToSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Handles only RESULT_OK; on cancel no preview or upload happens and any camera file that was
     * created stays on disk.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Starts empty so that a failed URI resolution counts as empty and stops the case
            // below.
            String path = "";
            String compressedPath;
            switch (requestCode) {
                case PICK_BACK_IMAGE_REQUEST_CODE:
                    try {
                        // If the URI cannot be resolved, nothing is displayed or uploaded.
                        path = Utils.getFilePath(getActivity(), data.getData());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(path)) {
                        break;
                    }
                    setBackImage(path);
                    viewModel.updateUserBackImage(path).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
                case PICK_AVATAR_IMAGE_REQUEST_CODE:
                    try {
                        path = Utils.getFilePath(getActivity(), data.getData());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(path)) {
                        break;
                    }
                    // Avatars are previewed from the original, then uploaded with both the
                    // original and a compressed copy.
                    setAvatarImage(path);
                    compressedPath = compressImage(path);
                    viewModel.updateUserProfileImage(path, compressedPath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
                // Camera results read the photo from currentPhotoPath, since the captured image
                // goes to the file and the result intent is not used.
                case MAKE_BACK_IMAGE_REQUEST_CODE:
                    setBackImage(currentPhotoPath);
                    viewModel.updateUserBackImage(currentPhotoPath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
                case MAKE_AVATAR_IMAGE_REQUEST_CODE:
                    // Compression reads the file before the preview loads, so it runs on the
                    // just-written photo.
                    compressedPath = compressImage(currentPhotoPath);
                    setAvatarImage(currentPhotoPath);
                    viewModel.updateUserProfileImage(currentPhotoPath, compressedPath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
            }
        }
        // Called after handling, whatever the request code or result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Local avatar preview with the same circle crop setData uses for the server thumbnail.
     */
    private void setAvatarImage(String path) {
        Glide.with(this).load(path)
                .apply(new RequestOptions().circleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profileImage);
    }

    private void setBackImage(String path) {
        Glide.with(this).load(path)
                .apply(new RequestOptions().error(R.drawable.profile_cover).centerCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(background);
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden before the superclass tears down, while the activity is still
        // around.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onGenderDone(int index) {
        // Sent on every confirmation, even when the current gender is chosen again; the label is
        // updated at once, and the user field is refreshed when UPDATE_USER_PROFILE reaches
        // onResponse.
        observeUpdate(viewModel.updateUserGender(getGender(index)));
        gender.setText(gendersList[index]);
    }

    @Override
    public void onBirthDone(String month, String year) {
        // Only sends an update when the month or year actually changed, compared
        // case-insensitively, from the user as the last saved edit left it. user and its customer are
        // non-null here, because the dialog listener is only attached after setData passed its null check.
        if (!month.equalsIgnoreCase(user.getCustomer().getMonthOfBirth()) || !year.equalsIgnoreCase(user.getCustomer().getYearOfBirth())) {
            // The label changes right away; the stored user is replaced only when the saved
            // profile comes back through onResponse.
            observeUpdate(viewModel.updateUserBirth(month, year));
            final String date = month + " / " + year;
            birth.setText(date);
        }
    }

    /**
     * Two observers share one update: the activity's observer follows the activity's lifecycle,
     * and onResponse follows the fragment's and re-runs setData with the saved user.
     */
    private void observeUpdate(LiveData<ObjectResponse> update) {
        update.observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
        update.observe(this, this::onResponse);
    }

    /**
     * Reverse of getCurrentGenderPosition: the male and female labels give "male" and "female",
     * and any other label, including not-specified, gives "other", which setData then shows as not
     * specified.
     */
    private String getGender(int genderId) {
        String genderText = gendersList[genderId];
        if (genderText.equals(getString(R.string.account_male))) {
            return "male";
        } else if (genderText.equals(getString(R.string.account_female))) {
            return "female";
        } else {
            return "other";
        }
    }

    /**
     * Compresses into the cache directory within 320 by 240 pixels at JPEG quality 70; on any
     * exception the original path is returned, so the upload gets the uncompressed file in both
     * slots.
     */
    private String compressImage(String imagePath) {
        String filePath = imagePath;

        try {
            String destinationDirectoryPath = getActivity().getCacheDir().getAbsolutePath();
            new Compressor(getActivity())
                    .setMaxWidth(REQUEST_IMAGE_MAX_WIDTH)
                    .setMaxHeight(getRequestImageMaxHeight())
                    .setQuality(REQUEST_IMAGE_QUALITY)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(destinationDirectoryPath)
                    .compressToFile(new File(filePath));

            // The result path is the cache directory plus the source's last path segment, for
            // example a source ending in "/JPEG_x.jpg" gives "<cache>/JPEG_x.jpg"; this names the
            // output only when the compressor keeps the source file name.
            filePath = destinationDirectoryPath + filePath.substring(filePath.lastIndexOf("/"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Exposes the 240 pixel height limit used by compressImage.
     */
    public static int getRequestImageMaxHeight() {
        return REQUEST_IMAGE_MAX_HEIGHT;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The status is saved each time its field loses focus, whether or not the text changed; in
        // setData only the status field gets this listener.
        if (!hasFocus && v.getId() == R.id.status) {
            viewModel.updateUserStatus(String.valueOf(status.getText())).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
        }
    }

    /**
     * Inflated without a parent, so the row's root layout params from XML are dropped and callers
     * that need margins must set params themselves.
     */
    private View generateLineView(String title, String value) {
        View view = getLayoutInflater().inflate(R.layout.profile_line_view, null);
        final TextView name = view.findViewById(R.id.name);
        name.setText(title);
        final TextView content = view.findViewById(R.id.value);
        content.setText(value);
        return view;
    }

    /**
     * True when expiry falls before now plus two years, measured in the device's default calendar
     * and time zone; a past expiry also gives true.
     */
    private boolean needToShowExpiryDate(Date expiryDate) {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, 2);
        return expiryDate.before(later.getTime());
    }
}
