/*
 * Runs the account menu screen. It shows the user's cover and avatar images and a version label,
 * and lists menu entries that each open a content fragment. On tablets that fragment goes into the
 * parent MeFragment's pane and the chosen entry is highlighted; on phones it is shown full screen.
 * Entries that need a session show the login dialog when no one is logged in, and some entries go
 * through HomeActivity's ad call first. Tapping the avatar or cover opens a bottom sheet for the
 * camera or gallery. The flow passes through runtime permission checks and onActivityResult, which
 * previews the image with Glide and gives the path to ProfileViewModel. User data reaches setData
 * through a LiveData from DataRepository, and setData runs again on each change.
 */
package com.cydara.ott.overseas.global.ui.me;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.db.DataRepository;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.ImageType;
import com.cydara.ott.overseas.global.enums.Language;
import com.cydara.ott.overseas.global.logging.GtmLogging;
import com.cydara.ott.overseas.global.logging.enums.ResCategory;
import com.cydara.ott.overseas.global.logging.enums.ResType;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.ott.overseas.global.ui.downloadlist.DownloadListProgrammeFragment;
import com.cydara.ott.overseas.global.ui.favorite.FavoriteFragment;
import com.cydara.ott.overseas.global.ui.help.HelpFragment;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.membership.MembershipFragment;
import com.cydara.ott.overseas.global.ui.preference.PrefFragment;
import com.cydara.ott.overseas.global.ui.profile.ProfileFragment;
import com.cydara.ott.overseas.global.ui.profile.viewmodel.ProfileViewModel;
import com.cydara.ott.overseas.global.ui.recently.RecentlyWatched;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionFragment;
import com.cydara.ott.overseas.global.ui.terms.TermsFragment;
import com.cydara.ott.overseas.global.ui.web.WebFragment;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class MeMenuFragment extends BaseFragment {

    private static final String TAG = MeMenuFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. Each code encodes both the source (gallery pick or
     * camera shot) and the target (cover or avatar), so onActivityResult knows where a returned
     * image belongs without keeping other state.
     */
    private static final int PICK_BACK_IMAGE_REQUEST_CODE = 1;
    private static final int PICK_AVATAR_IMAGE_REQUEST_CODE = 2;
    private static final int MAKE_AVATAR_IMAGE_REQUEST_CODE = 3;
    private static final int MAKE_BACK_IMAGE_REQUEST_CODE = 4;

    /**
     * Permission request codes that pair the permission kind with the image target, so
     * onRequestPermissionsResult can resume the matching camera or gallery flow after the user
     * answers. The values must stay distinct from one another.
     */
    private static final int PERMISSION_REQUEST_CAMERA_FOR_AVATAR=6;
    private static final int PERMISSION_REQUEST_CAMERA_FOR_BACK=5;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_AVATAR=8;
    private static final int PERMISSION_REQUEST_STORAGE_FOR_BACK=7;

    // From Android 13 on, pictures are read with READ_MEDIA_IMAGES; READ_EXTERNAL_STORAGE is no longer granted.
    private static final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Authority passed to FileProvider.getUriForFile. It must match a provider declared in the app
     * manifest, or getUriForFile throws IllegalArgumentException.
     */
    private static final String FILEPROVIDER = "com.cydara.ott.overseas.sg.fileprovider";
    /**
     * Limits passed to Compressor in compressImage: the avatar copy is bounded by 320 by 240 and
     * written as JPEG at quality 70.
     */
    private static final int REQUEST_IMAGE_MAX_WIDTH = 320;
    private static final int REQUEST_IMAGE_MAX_HEIGHT = 240;
    private static final int REQUEST_IMAGE_QUALITY = 70;

    /**
     * Bundle keys set by newInstance and read once in initData, which then clears the arguments.
     */
    private static final String KEY_PAGE = "key page";
    private static final String KEY_PARAM = "key param";

    @BindView(R.id.background)
    ImageView background;
    @BindView(R.id.profileImage)
    ImageView profileImage;
    @BindView(R.id.subscription)
    TextView subscription;

    @BindView(R.id.membership)
    TextView membership;

    @BindView(R.id.account)
    TextView account;

    @BindView(R.id.pair_with_tv_app)
    TextView pairWithTvApp;

    @BindView(R.id.favorite)
    TextView favorite;

    @BindView(R.id.download)
    TextView download;

    @BindView(R.id.recently_watched)
    TextView recentlyWatched;

    @BindView(R.id.settings)
    TextView settings;

    @BindView(R.id.help)
    TextView help;

    @BindView(R.id.terms)
    TextView terms;

    @BindView(R.id.btn_log_out)
    Button logout;

    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;

    /**
     * Builds the menu with an optional deep-link page and its parameter. initData handles the page
     * values "campaign", "membership", "favorite" and "history"; any other value, or null, opens
     * nothing.
     */
    public static MeMenuFragment newInstance(String page, String param) {
        MeMenuFragment frag;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PAGE, page);
        bundle.putString(KEY_PARAM, param);
        frag = new MeMenuFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Absolute path of the temp file given to the camera app. createImageFile sets it and
     * onActivityResult reads it after capture, because the photo comes back through this file and
     * not through the result intent.
     */
    private String currentPhotoPath;

    /**
     * Obtained in onCreateView so that it already exists when click, permission or result
     * callbacks need it for uploads.
     */
    private ProfileViewModel viewModel;

    /**
     * Latest user passed to setData by the repository observer or by onResponse.
     */
    private User user;

    /**
     * Maps each entry's localized title to its TextView. The same title strings are passed as
     * fragment tags, so setTextViewColor can find the entry to highlight from a tag alone.
     */
    private Map<String, TextView> tagTextViews = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to this fragment, so the same ProfileViewModel instance survives configuration
        // changes for as long as the fragment does.
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Orientation is fixed by device class: tablets lock to landscape and phones lock to
        // portrait.
        if (getActivity() != null) {
            if (PreferencesController.getInstance().isTablet())
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Runs after the host activity exists, because initData needs getString and may open child
        // screens.
        initData();

    }

    private void initData() {

        // Keys are localized resource strings. Each showFragmentForMe call passes one of these
        // same getString results as its tag, which keeps highlighting in step with the shown pane.
        tagTextViews.put(getString(R.string.me_subscription), subscription);
        tagTextViews.put(getString(R.string.membership), membership);
        tagTextViews.put(getString(R.string.account), account);
        tagTextViews.put(getString(R.string.me_pair_with_tv_app), pairWithTvApp);
        tagTextViews.put(getString(R.string.download_title), download);
        tagTextViews.put(getString(R.string.favorite), favorite);
        tagTextViews.put(getString(R.string.history), recentlyWatched);
        tagTextViews.put(getString(R.string.settings), settings);
        tagTextViews.put(getString(R.string.help), help);
        tagTextViews.put(getString(R.string.terms), terms);


        // On tablets the Subscription entry starts as the highlighted one, and every other entry
        // is grey.
        if (PreferencesController.getInstance().isTablet()) {
            for (TextView textView : tagTextViews.values()) {
                textView.setTextColor(Color.GRAY);
            }
            subscription.setTextColor(Color.WHITE);
        }


        // Page and parameter are read independently, and either may be null. A null page skips all
        // deep-link handling.
        String page = null;
        if (getArguments() != null) {
            page = getArguments().getString(KEY_PAGE, null);
        }

        String param = null;
        if (getArguments() != null) {
            param = getArguments().getString(KEY_PARAM, null);
        }

        // Example: page "membership" with param p opens MembershipFragment.newInstance(p) tagged
        // with the membership title, and on a tablet that entry turns white. For "favorite" and
        // "history" the parameter is ignored.
        if (page != null) {
            switch (page) {
                case "campaign":
                    showFragmentForMe(SubscriptionFragment.newInstance(param), getString(R.string.me_subscription));
                    break;
                case "membership":
                    showFragmentForMe(MembershipFragment.newInstance(param), getString(R.string.membership));
                    break;
                case "favorite":
                    showFragmentForMe(new FavoriteFragment(), getString(R.string.favorite));
                    break;
                case "history":
                    showFragmentForMe(new RecentlyWatched(), getString(R.string.history));
                    break;
            }

            // The arguments are cleared after use so that later initData calls, such as the one
            // from onLoginSuccess, do not open the same page again.
            if (getArguments() != null) {
                getArguments().clear();
            }
        }

        // The fragment is the lifecycle owner, so setData runs only while it is active and the
        // observer is removed automatically when it is destroyed.
        DataRepository.getInstance().getUser().observe(this, user -> setData(user));
    }


    @Override
    public void onResume() {
        super.onResume();

        // On phones the home toolbar is hidden while this menu shows. The bottom navigation is
        // turned back on because onPairTvAppClick hides it on phones.
        if (!PreferencesController.getInstance().isTablet())
            Utils.hideHomeToolBar();

        if (getActivity() != null && getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).showBottomNavigationView(true);
    }

    @Override
    protected ScreenTracking getScreenTracking() {
        return new ScreenTracking(getString(R.string.me_event));
    }

    private void setData(User user) {

        // Re-evaluated on every user update: the membership entry is hidden when the stored
        // country equals "MO", ignoring case, and shown otherwise.
        if ("MO".equalsIgnoreCase(PreferencesController.getInstance().getUserCountry())) {
            membership.setVisibility(View.GONE);
        } else {
            membership.setVisibility(View.VISIBLE);
        }


        // The label follows NetworkRepository's login flag, not the user argument, so it can read
        // logout even when user is null.
        if (NetworkRepository.getInstance().isLogin()) {
           logout.setText(getString(R.string.logout));
        } else {
            logout.setText(getString(R.string.login));
        }

        this.user = user;

        // set app version
        String appVersion = String.format("V.%1$s.%2$s @%3$s", "2.11.1", String.valueOf(343), PreferencesController.getInstance().getUserCountry());
        // The text is "V." followed by the version name, a dot, the number, then " @" and the
        // stored country code.
        tvAppVersion.setText(appVersion);

        // Images load only when there is a user with both a session token and customer data;
        // otherwise whatever the views already show is kept. The cover falls back to profile_cover
        // on error, while the avatar has no fallback.
        if (user != null && user.getSessionToken() != null && user.getCustomer() != null) {
            Glide.with(this)
                    .load(user.getCustomer().getProfileFullBackground())
                    .apply(new RequestOptions().error(R.drawable.profile_cover).centerCrop())
                    .transition(withCrossFade())
                    .into(background);


            Glide.with(this)
                    .load(user.getCustomer().getProfileThumbnailImage())
                    .apply(new RequestOptions().circleCrop())
                    .transition(withCrossFade())
                    .into(profileImage);
        }

    }

    /**
     * Shared by the avatar and the cover. Users who are not logged in get the login dialog instead
     * of the image picker, and the view id selects which image type the sheet will change.
     */
    @OnClick({R.id.profileImage, R.id.background})
    public void onClick(View v) {

        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            switch (v.getId()) {
                case R.id.profileImage:
                    openImageDialog(ImageType.Avatar);
                    break;
                case R.id.background:
                    openImageDialog(ImageType.Background);
                    break;
            }
        }
    }

    @OnClick(R.id.subscription)
    public void onSubscriptionClick() {
        // Opens without a login check and without a click log, unlike most other entries.
        showFragmentForMe(new SubscriptionFragment(), getString(R.string.me_subscription));
    }

    @OnClick(R.id.membership)
    public void onMembershipClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.membership.name(), null);
        showFragmentForMe(new MembershipFragment(), getString(R.string.membership));
    }

    @OnClick(R.id.account)
    public void onAccountClick() {
       // The click is logged before the login check, so it is recorded even when only the login
       // dialog appears.
       GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.account.name(), null);
        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            showFragmentForMe(new ProfileFragment(), getString(R.string.account));
        }
    }

    @OnClick(R.id.pair_with_tv_app)
    public void onPairTvAppClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.pairing.name(), null);
        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            // Only the identifiers "tc" and "sc" pass through; any other value, for example "ja",
            // becomes "en".
            String lang = "tc".equalsIgnoreCase(getLanguage()) || "sc".equalsIgnoreCase(getLanguage()) ? getLanguage() : "en";

            // The session token comes from NetworkRepository's user, not from this fragment's user
            // field, and is sent as a query parameter of the pairing page.
            String url = String.format("https://www.ottservice.example/%1$s/tvapp/enterpaircode?session_token=%2$s", lang, NetworkRepository.getInstance().getUser().getSessionToken());
            Log.d(TAG, "onPairTvAppClick: " + lang);

            // The web page needs the toolbar. Bottom navigation stays visible on tablets and is
            // hidden on phones until onResume shows it again.
            Utils.showHomeToolBar();

            if (getActivity()!=null && getActivity() instanceof HomeActivity)
                ((HomeActivity)getActivity()).showBottomNavigationView(PreferencesController.getInstance().isTablet());

            showFragmentForMe(WebFragment.newInstance(url, true), getString(R.string.me_pair_with_tv_app));
        }
    }

    /**
     * Turns the saved language preference into the short identifier used in the pairing URL.
     */
    private String getLanguage() {
        return Language.getLangIdentifier(getContext(), PreferencesController.getInstance().getLanguage());
    }


    @OnClick(R.id.download)
    public void onDownloadClick() {
        // Requires login and passes through the download ad page before the list opens. No click
        // event is logged for this entry.
        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            showFragmentWithAdForMe(AdPage.download, new DownloadListProgrammeFragment(), getString(R.string.download_title));
        }
    }

    @OnClick(R.id.favorite)
    public void onFavoriteClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.myfav.name(), null);
        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            showFragmentWithAdForMe(AdPage.myfavorite, new FavoriteFragment(), getString(R.string.favorite));
        }
    }

    @OnClick(R.id.recently_watched)
    public void onRecentlyWatchedClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.recentlywatched.name(), null);
        if (!NetworkRepository.getInstance().isLogin()) {
            showLoginDialog();
        } else {
            showFragmentWithAdForMe(AdPage.recentlywatched, new RecentlyWatched(),  getString(R.string.history));
        }
    }

    @OnClick(R.id.settings)
    public void onSettingsClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.setting.name(), null);
        showFragmentForMe(new PrefFragment(), getString(R.string.settings));
    }

    @OnClick(R.id.help)
    public void onHelpClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.help.name(), null);
        showFragmentForMe(new HelpFragment(), getString(R.string.help));
    }

    @OnClick(R.id.terms)
    public void onTermsClick() {
        GtmLogging.getInstance().btnClickEvent(getString(R.string.me_event), ResCategory.sidemenu, ResType.terms.name(), null);
        showFragmentForMe(new TermsFragment(), getString(R.string.terms));
    }

    /**
     * Tablet path: the entry is highlighted and the fragment is placed in MeFragment's content
     * pane, and if the parent is not a MeFragment nothing happens. Phone path: the base class's
     * showFragment is used with the tag.
     */
    private void showFragmentForMe(Fragment fragment, String tag) {

        if (PreferencesController.getInstance().isTablet()) {

            if (getParentFragment() instanceof MeFragment) {
                setTextViewColor(tag);
                ((MeFragment) getParentFragment()).showContentFragment(fragment, tag);
            }
        } else {
            showFragment(fragment, tag, true, false);
        }
    }

    /**
     * Works only inside HomeActivity; under any other host the click does nothing. On tablets the
     * ad call gets a callback that repeats the tablet pane logic, and on phones HomeActivity
     * receives the tag and fragment directly.
     */
    private void showFragmentWithAdForMe(AdPage adPage, Fragment fragment, String tag) {
        if (getActivity() != null && getActivity() instanceof HomeActivity) {

            if (PreferencesController.getInstance().isTablet()) {
                ((HomeActivity) getActivity()).callAd(adPage, () -> {

                    // The parent check runs when the callback fires, not when the ad call is made.
                    if (getParentFragment() instanceof MeFragment) {
                        setTextViewColor(tag);
                        ((MeFragment) getParentFragment()).showContentFragment(fragment, tag);
                    }
                });
            } else {
                ((HomeActivity) getActivity()).callAd(adPage, tag, fragment);
            }
        }
    }

    /**
     * A tag not in the map leaves all colours as they are. For a known tag every entry turns grey
     * and then the match turns white; for example, the favorite title leaves only Favorite white.
     */
    public void setTextViewColor(String tag) {

        if (tagTextViews.get(tag) != null) {
            for (TextView textView : tagTextViews.values()) {
                textView.setTextColor(Color.GRAY);
            }
            tagTextViews.get(tag).setTextColor(Color.WHITE);
        }
    }


    @OnClick(R.id.btn_log_out)
    public void onLogOutClick() {

        // HomeActivity receives the same call whether the button reads login or logout.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).signOutButtonCLick();
        }
    }

    /**
     * Re-runs initData after login. Its map entries are overwritten under the same keys, and the
     * cleared arguments stop any deep link from opening again.
     */
    public void onLoginSuccess() {
        initData();
    }

    @Override
    protected void onResponse(ObjectResponse objectResponse) {
        // Casts the host to BaseActivity to hide progress. Only GET_USER_PROFILE successes change
        // state: the user is saved first, and the repository LiveData is observed again once the
        // update finishes. Errors are only logged, and other response types are ignored.
        switch (objectResponse.getNetworkStatus()) {
            case SUCCESS:
                switch (objectResponse.getTypeResponse()) {
                    case GET_USER_PROFILE:
                        ((BaseActivity) getActivity()).hideProgress();

                        DataRepository.getInstance().updateUser((User) objectResponse.getObject(), () -> DataRepository.getInstance().getUser().observe(this, user -> setData(user)));
                        break;
                }

                break;

            case ERROR:
                ((BaseActivity) getActivity()).hideProgress();
                if (!TextUtils.isEmpty(objectResponse.getErrorCode())) {
                    Log.d(TAG, "errorCode: " + objectResponse.getErrorCode());
                }

                if (!TextUtils.isEmpty(objectResponse.getErrorMessage())) {
                    Log.d(TAG, "errorMessage: " + objectResponse.getErrorMessage());
                }
                break;

        }

    }

    private void openImageDialog(ImageType type) {
        // Inflated with no parent because the BottomSheetDialog supplies the container through
        // setContentView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_image, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(dialogView);

        TextView textView = dialogView.findViewById(R.id.changeImageTitle);
        textView.setText(type == ImageType.Background ? R.string.account_change_cover : R.string.account_change_profile);

        // Each option starts its flow and then closes the sheet; permission prompts or the chooser
        // appear over the fragment afterwards.
        dialogView.findViewById(R.id.cameraView).setOnClickListener(v -> {
            takePhotoFromCamera(type);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.galleryView).setOnClickListener(v -> {
            takePhotoFromGallery(type);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.chooseImageCancel).setOnClickListener(v -> dialog.dismiss());
        // The sheet is forced to the expanded state when shown, so all options are visible without
        // dragging. design_bottom_sheet is the Material library's container id for the sheet.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.show();
    }

    private void takePhotoFromCamera(ImageType type) {
        // Without the camera permission, a request goes out in either branch with the code for the
        // target image, and the flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, type == ImageType.Background ? PERMISSION_REQUEST_CAMERA_FOR_BACK : PERMISSION_REQUEST_CAMERA_FOR_AVATAR);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, type == ImageType.Background ? PERMISSION_REQUEST_CAMERA_FOR_BACK : PERMISSION_REQUEST_CAMERA_FOR_AVATAR);
            }
        } else {
            dispatchTakePictureIntent(type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, which happens when the request is interrupted, counts as a denial
        // and shows the settings dialog just as a refusal does.
        switch(requestCode){
            case PERMISSION_REQUEST_CAMERA_FOR_AVATAR:
                if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    dispatchTakePictureIntent(ImageType.Avatar);
                }else{
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_camera));
                }
                break;
            case PERMISSION_REQUEST_CAMERA_FOR_BACK:
                if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    dispatchTakePictureIntent(ImageType.Background);
                }else{
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_camera));
                }
                break;

            case PERMISSION_REQUEST_STORAGE_FOR_AVATAR:
                if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    openGallery(ImageType.Avatar);
                }else{
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_storage));
                }
                break;
            case PERMISSION_REQUEST_STORAGE_FOR_BACK:
                if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    openGallery(ImageType.Background);
                }else{
                    showGoToSettingsDialog(getString(R.string.account_permission_denied_storage));
                }
                break;
        }
    }

    private void takePhotoFromGallery(ImageType type) {
        // Same pattern as the camera flow, but using the API-level dependent image permission and
        // the storage request codes.
        if (ContextCompat.checkSelfPermission(getActivity(), STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(STORAGE_PERMISSION)) {
                requestPermissions(new String[]{STORAGE_PERMISSION}, type == ImageType.Background ? PERMISSION_REQUEST_STORAGE_FOR_BACK : PERMISSION_REQUEST_STORAGE_FOR_AVATAR);
            } else {
                requestPermissions(new String[]{STORAGE_PERMISSION}, type == ImageType.Background ? PERMISSION_REQUEST_STORAGE_FOR_BACK : PERMISSION_REQUEST_STORAGE_FOR_AVATAR);
            }
        } else {
            openGallery(type);
        }
    }

    private void openGallery(ImageType type){
        Intent innerIntent = new Intent();
        innerIntent.setType("image/*");
        innerIntent.setAction(Intent.ACTION_PICK);

        Intent wrapperIntent = Intent.createChooser(innerIntent, "");
        startActivityForResult(wrapperIntent, type == ImageType.Background ? PICK_BACK_IMAGE_REQUEST_CODE : PICK_AVATAR_IMAGE_REQUEST_CODE);
    }

    private void dispatchTakePictureIntent(ImageType type) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no activity can handle image capture, the method returns without any message.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile;
            // If the temp file cannot be created, the capture is dropped silently.
            try {
                photoFile = createImageFile();
                if (photoFile == null)
                    return;
            } catch (IOException ex) {
                return;
            }

            // Wraps the file in a content URI so that other apps can reach it through the
            // FileProvider.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), FILEPROVIDER, photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // Read and write access to the URI is granted to every activity that can handle the
            // capture intent, so whichever camera app the user picks can write the photo into the
            // file.
            List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The result intent carries no image; onActivityResult reads the file at
            // currentPhotoPath.
            startActivityForResult(takePictureIntent, type == ImageType.Background ? MAKE_BACK_IMAGE_REQUEST_CODE : MAKE_AVATAR_IMAGE_REQUEST_CODE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external pictures directory. If it is unavailable this returns null, and
        // createTempFile then falls back to the system temp directory.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique number between the prefix and ".jpg", so two shots taken
        // in the same second still get different files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Remember the path for use when the camera returns
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void showGoToSettingsDialog(String message){
        // Shown after a denied permission: OK opens this app's settings page and Cancel only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> goToSettings());
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    private void goToSettings(){
        Intent intent = new Intent();
        // Opens this package's app-details settings page, where the user can grant the permission
        // by hand. NEW_TASK starts it in its own task.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, and super still receives every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_BACK_IMAGE_REQUEST_CODE: {
                    // Starts empty so that a failed URI lookup, caught below, ends in the same
                    // break as an empty path.
                    String filePath = "";
                    try {
                        // If the URI cannot be resolved, nothing is shown or uploaded.
                        filePath = Utils.getFilePath(getActivity(), data.getData());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        break;
                    }

                    // The local preview is shown first, and then the upload LiveData is observed
                    // with the host activity's shared observer.
                    setBackImage(filePath);

                    viewModel.updateUserBackImage(filePath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
                }

                case PICK_AVATAR_IMAGE_REQUEST_CODE: {
                    String filePath = "";
                    try {
                        filePath = Utils.getFilePath(getActivity(), data.getData());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        break;
                    }

                    setAvatarImage(filePath);

                    // The avatar upload gets both the original path and a compressed copy, while
                    // cover uploads send only the original.
                    viewModel.updateUserProfileImage(filePath, compressImage(filePath)).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;
                }

                case MAKE_AVATAR_IMAGE_REQUEST_CODE:
                    // currentPhotoPath was set by createImageFile before the camera started. The
                    // compressed copy is made before the preview and upload.
                    String compressedImageFilePath = compressImage(currentPhotoPath);

                    setAvatarImage(currentPhotoPath);
                    viewModel.updateUserProfileImage(currentPhotoPath, compressedImageFilePath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;

                case MAKE_BACK_IMAGE_REQUEST_CODE:
                    setBackImage(currentPhotoPath);
                    viewModel.updateUserBackImage(currentPhotoPath).observe(getActivity(), ((BaseActivity) getActivity()).getActivityObserver());
                    break;

            }
        }

        // Called for every result, including request codes this fragment does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same circle crop as setData, so the preview matches how a loaded avatar looks.
     */
    private void setAvatarImage(String filePath){
        Glide.with(this).load(filePath).apply(new RequestOptions().circleCrop()).transition(withCrossFade()).into(profileImage);
    }

    /**
     * Uses the same centre crop and profile_cover error image as setData.
     */
    private void setBackImage(String filePath){
        Glide.with(this).load(filePath).apply(new RequestOptions().error(R.drawable.profile_cover).centerCrop()).transition(withCrossFade()).into(background);
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden before the base class tears down the fragment.
        hideKeyboard();
        super.onDestroy();
    }

    /**
     * Writes a JPEG copy into the app cache directory and returns the cache directory plus the
     * source file's name. For example, ".../Pictures/JPEG_a.jpg" becomes "<cache>/JPEG_a.jpg". If
     * any exception occurs, the original path is returned unchanged.
     */
    private String compressImage(String filePath){
        String finalPath = filePath;

        try {
            String compressedImageDirectoryPath = getActivity().getCacheDir().getAbsolutePath();
            new Compressor(getActivity())
                    .setMaxWidth(REQUEST_IMAGE_MAX_WIDTH)
                    .setMaxHeight(REQUEST_IMAGE_MAX_HEIGHT)
                    .setQuality(REQUEST_IMAGE_QUALITY)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(compressedImageDirectoryPath)
                    .compressToFile(new File(filePath));

            // The substring starts at the last slash, so the leading "/" is kept and the
            // concatenation needs no extra separator.
            finalPath = compressedImageDirectoryPath + filePath.substring(filePath.lastIndexOf("/"));
        }catch (Exception e){
            e.printStackTrace();
        }

        return finalPath;
    }

    /**
     * Exposes the compression height bound to other classes.
     */
    public static int getRequestImageMaxHeight() {
        return REQUEST_IMAGE_MAX_HEIGHT;
    }

}
