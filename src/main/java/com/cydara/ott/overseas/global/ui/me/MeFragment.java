/*
 * Hosts the tablet Me tab as two child panes in its own child fragment manager: the menu, and a
 * content pane that showContentFragment swaps.
 */
package com.cydara.ott.overseas.global.ui.me;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.subscription.SubscriptionFragment;

/**
 * The Me tab on tablets: the Me menu beside a pane that shows the screen of the chosen row,
 * Subscription at first.
 */
public class MeFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh start. After recreation the child fragment manager restores both panes,
        // and adding them again would replace the restored ones.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.me_menu, new MeMenuFragment()).commit();
            showContentFragment(new SubscriptionFragment(), getString(R.string.me_subscription));
        }
    }

    /**
     * Replaces the pane and skips the back stack, so back does not return to the previous pane.
     * The tag lets the pane be found by name.
     */
    public void showContentFragment(Fragment fragment, String tag) {
        getChildFragmentManager().beginTransaction().replace(R.id.me_content, fragment, tag).commit();
    }
}
