package com.cydara.ott.overseas.global;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.logging.GtmLogging;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: inflates the layout given by {@link #getLayoutId()}, binds its views,
 * and reaches the host BaseActivity for errors, sign-in, progress and showing other screens.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /** The screen view to report when this screen shows, or null for none. */
    protected ScreenTracking getScreenTracking() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenTracking screenTracking = getScreenTracking();
        if (screenTracking != null) {
            GtmLogging.getInstance().screenEvent(screenTracking);
        }
    }

    /** An error goes to the host activity, which shows it. */
    protected void onResponse(ObjectResponse response) {
        if (response.getNetworkStatus() == NetworkStatus.ERROR && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onResponse(response);
        }
    }

    public void showLoginDialog() {
        ((BaseActivity) getActivity()).showLoginDialog();
    }

    protected void showProgressBar() {
        ((BaseActivity) getActivity()).showProgress();
    }

    protected void hideProgressBar() {
        ((BaseActivity) getActivity()).hideProgress();
    }

    public void showFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag, true, false);
    }

    /**
     * Shows the fragment in the host's container, on top of this one or in its place, and puts the
     * step on the back stack when asked.
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack, boolean replace) {
        FragmentTransaction transaction = requireFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(R.id.container, fragment, tag);
        } else {
            transaction.add(R.id.container, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void clearFocus(View view) {
        if (view != null) {
            view.clearFocus();
        }
    }
}
