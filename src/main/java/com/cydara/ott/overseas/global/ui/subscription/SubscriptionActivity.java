package com.cydara.ott.overseas.global.ui.subscription;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;

/**
 * The subscription screen: subscriptions are bought through the app store, which answers unpaid
 * here, so it says none is bought and leaves the caller's result cancelled.
 */
public class SubscriptionActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscription;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.subscription_title)).setText(R.string.subscription_message);
    }
}
