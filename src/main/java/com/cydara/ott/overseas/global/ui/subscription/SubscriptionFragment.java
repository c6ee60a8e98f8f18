/*
 * Turns the current user's subscriptions, as NetworkRepository holds them, into text rows for the
 * MePageFragment list, one row per plan.
 */
package com.cydara.ott.overseas.global.ui.subscription;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.model.Subscription;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's subscriptions: each plan's title and the date it runs until.
 */
public class SubscriptionFragment extends MePageFragment {

    public static SubscriptionFragment newInstance(String param) {
        return withParam(new SubscriptionFragment(), param);
    }

    @Override
    protected int getTitleId() {
        return R.string.me_subscription;
    }

    @Override
    protected void loadRows() {
        List<String> rows = new ArrayList<>();
        // getUser() must not be null here; a null subscription list is treated like an empty one.
        List<Subscription> subscriptions = NetworkRepository.getInstance().getUser().getSubscription();
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                // Each row is two lines: the campaign title, then the me_expiry text with the
                // effectiveTo value filled in, e.g. the title "Plan A" followed by that expiry
                // line.
                rows.add(subscription.getCampaignTitle() + "\n" + getString(R.string.me_expiry, subscription.getEffectiveTo()));
            }
        }
        // With no subscriptions this still passes an empty list, so an empty list is shown and not
        // the previous rows.
        setRows(rows);
    }
}
