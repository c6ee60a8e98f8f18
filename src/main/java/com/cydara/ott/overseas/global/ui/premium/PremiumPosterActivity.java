/*
 * Lists the given campaigns' codes as tappable rows under a fixed premium poster title. getIntent
 * packs the campaigns into the intent; onCreate reads them back and adds one TextView per
 * campaign. Every row opens SubscriptionActivity.
 */
package com.cydara.ott.overseas.global.ui.premium;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.network.model.Campaign;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium poster: the campaigns that unlock a programme; a tapped one leads to the
 * subscription screen.
 */
public class PremiumPosterActivity extends BaseActivity {

    private static final String CAMPAIGNS = "campaigns";
    private static final String TITLE = "title";

    public static Intent getIntent(Context context, List<Campaign> campaigns, String title) {
        return new Intent(context, PremiumPosterActivity.class)
                .putExtra(CAMPAIGNS, new ArrayList<>(campaigns)).putExtra(TITLE, title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_premium_poster;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.subscription_title)).setText(R.string.premium_poster_title);
        LinearLayout items = findViewById(R.id.subscription_items);
        // The unchecked cast expects the extra that getIntent put in. Started any other way, the
        // extra is null and the loop throws.
        for (Campaign campaign : (List<Campaign>) getIntent().getSerializableExtra(CAMPAIGNS)) {
            TextView item = new TextView(this);
            // The padding is 16 raw pixels above and below each row.
            item.setPadding(0, 16, 0, 16);
            item.setText(campaign.getCampaignCode());
            // The campaign is not passed on, so every row opens the same subscription screen.
            item.setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
            items.addView(item);
        }
    }
}
