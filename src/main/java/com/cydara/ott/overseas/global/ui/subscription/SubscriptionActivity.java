/*
 * Hosts a SubscriptionFragment in the container under a toolbar that acts as the action bar. The
 * toolbar starts with the subscription title, and any later title comes through setToolbarTitle.
 */
package com.cydara.ott.overseas.global.ui.subscription;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;

/**
 * Shows the user's subscriptions on their own, under a toolbar whose title the screen shown sets.
 */
public class SubscriptionActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscription;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setToolbarTitle uses this field, so it only works once onCreate has reached this line.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.me_subscription));
        // After recreation the fragment manager restores the fragment on its own, so adding it
        // only when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SubscriptionFragment()).commit();
        }
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }
}
