package com.cydara.ott.overseas.global;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.signin.SignIn;

import butterknife.ButterKnife;

/**
 * Base of the app's activities: sets the layout given by {@link #getLayoutId()}, binds its views,
 * shows or hides the shared progress indicator, shows backend errors and leads to sign-in.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
    }

    public void showProgress() {
        showProgressBar();
    }

    public void hideProgress() {
        hideProgressBar();
    }

    protected void showProgressBar() {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressBar() {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /** The observer that hands a screen's backend responses to {@link #onResponse}. */
    public Observer<ObjectResponse> getActivityObserver() {
        return this::onResponse;
    }

    /** A backend error ends the progress and is shown. */
    public void onResponse(ObjectResponse response) {
        if (response.getNetworkStatus() == NetworkStatus.ERROR) {
            hideProgress();
            showErrorDialog(response);
        }
    }

    public void showErrorDialog(ObjectResponse response) {
        showErrorDialog(response.getErrorMessage());
    }

    public void showErrorDialog(int messageId) {
        showErrorDialog(getString(messageId));
    }

    public void showErrorDialog(String message) {
        showErrorDialog(message, (dialog, which) -> dialog.dismiss());
    }

    public void showErrorDialog(String message, DialogInterface.OnClickListener onOk) {
        showErrorDialog(getString(R.string.ok), null, message, onOk, null);
    }

    public void showErrorDialog(String button, String message) {
        showErrorDialog(button, null, message, (dialog, which) -> dialog.dismiss(), null);
    }

    /** A dialog with the message, a positive button and, when negative is given, a negative one. */
    public void showErrorDialog(String positive, String negative, String message,
                                DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, onPositive);
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        builder.show();
    }

    public void showLoginDialog() {
        showLoginDialog((dialog, which) -> dialog.dismiss());
    }

    /**
     * Asks the user to sign in; "login" opens the sign-in, "cancel" runs onCancel. A sign-in reaches
     * {@link #onSessionUpdated} and then {@link #loginSuccess()}; a failed sign-in's error, or the
     * sign-in's cancel, brings this prompt back.
     */
    public void showLoginDialog(DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(this).setMessage(R.string.login_required).setCancelable(false)
                .setPositiveButton(R.string.login, (dialog, which) -> SignIn.show(this, response -> {
                    if (response.getNetworkStatus() == NetworkStatus.SUCCESS) {
                        onSessionUpdated((User) response.getObject(), true);
                        loginSuccess();
                    } else {
                        hideProgress();
                        showErrorDialog(response.getErrorMessage(), (error, button) -> showLoginDialog(onCancel));
                    }
                }, () -> showLoginDialog(onCancel)))
                .setNegativeButton(R.string.cancel, onCancel)
                .show();
    }

    /** Called when the user signs in or out; subclasses refresh what depends on the session. */
    public void onSessionUpdated(User user, boolean isLogin) {
    }

    /** Called after a sign-in that this activity asked for. */
    protected void loginSuccess() {
    }
}
