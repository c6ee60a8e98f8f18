package com.cydara.ott.overseas.global.ui.home;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.SingleStore;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.ui.me.MeFragment;
import com.cydara.ott.overseas.global.ui.me.MeMenuFragment;
import com.cydara.ott.overseas.global.ui.search.SearchFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * The launcher: hosts the app's screens in its bottom navigation.
 */
public class HomeActivity extends BaseActivity {

    private BottomNavigationView bottomNavigationView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        SingleStore.getInstance().setHomeToolbar(toolbar);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> showTab(item.getItemId()));
        // Search hides the bottom navigation and goes on the back stack: back leads to Me and the navigation again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                bottomNavigationView.getMenu().findItem(R.id.navigation_me).setChecked(true);
                showBottomNavigationView(true);
                // Me hides the home toolbar on phones; a row screen closed above it may have shown it.
                if (!PreferencesController.getInstance().isTablet()) {
                    Utils.hideHomeToolBar();
                }
            }
        });
        // The user's country (shown on the Me and Account screens) comes from where the device is; the first
        // screen, Me, follows it.
        NetworkRepository.getInstance().getGeo().observe(this, response -> {
            if (response.getNetworkStatus() == NetworkStatus.SUCCESS) {
                Utils.processGeoCountry(response);
            }
            if (response.getNetworkStatus() != NetworkStatus.LOADING && savedInstanceState == null
                    && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
                bottomNavigationView.setSelectedItemId(R.id.navigation_me);
            }
        });
    }

    /** Shows the screen of a bottom-navigation tab in the container: Me in place of the one shown, Search above it. */
    private boolean showTab(int itemId) {
        switch (itemId) {
            case R.id.navigation_search:
                getSupportFragmentManager().beginTransaction().replace(R.id.container, SearchFragment.newInstance(null))
                        .addToBackStack(SearchFragment.TAG).commit();
                return true;
            case R.id.navigation_me:
                Fragment fragment = PreferencesController.getInstance().isTablet() ? new MeFragment() : new MeMenuFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                return true;
            default:
                return false;
        }
    }

    public void showBottomNavigationView(boolean show) {
        bottomNavigationView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows an interstitial ad for the page, then, once it is closed or fails to load, runs afterAd. */
    public void callAd(AdPage adPage, Runnable afterAd) {
        PublisherInterstitialAd ad = Utils.getSlashAd(this);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                afterAd.run();
            }

            @Override
            public void onAdClosed() {
                afterAd.run();
            }
        });
        Utils.loadSplashAd(this, adPage, ad);
    }

    /** Shows an interstitial ad for the page, then the fragment on top of the shown screen. */
    public void callAd(AdPage adPage, String tag, Fragment fragment) {
        callAd(adPage, () -> getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag).addToBackStack(tag).commit());
    }

    /** The Me screen's login/logout button: signs out when signed in, else leads to sign-in. */
    public void signOutButtonCLick() {
        if (NetworkRepository.getInstance().isLogin()) {
            NetworkRepository.getInstance().logout();
            onSessionUpdated(null, false);
        } else {
            showLoginDialog();
        }
    }
}
