/*
 * Reads the current, new and confirmed passwords from three fields. It checks locally that the new
 * one is non-empty and matches the confirmation, then sends the current and new passwords to
 * NetworkRepository.changePassword. The reply is observed with the view's lifecycle and handled
 * first by BaseFragment's onResponse. On success the progress bar is hidden, a message is shown
 * and the fragment pops itself.
 */
package com.cydara.ott.overseas.global.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

/**
 * Changes the account's password: the current one and the new one twice. The backend checks the
 * current one; its error is shown by the host.
 */
public class ChangePasswordFragment extends BaseFragment {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_change_password;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        oldPassword = view.findViewById(R.id.old_password);
        newPassword = view.findViewById(R.id.new_password);
        confirmPassword = view.findViewById(R.id.confirm_password);
        view.findViewById(R.id.btn_change_password).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        String password = newPassword.getText().toString();
        // The only local checks: for example, a new password of "abc" with a confirmation of "abd"
        // sets the error and sends nothing. An empty current password is still sent.
        if (password.isEmpty() || !password.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(getString(R.string.change_password_mismatch));
            return;
        }
        // The progress bar is shown before the request. This class hides it only on success; other
        // statuses are left to the base class.
        showProgressBar();
        NetworkRepository.getInstance().changePassword(oldPassword.getText().toString(), password)
                .observe(getViewLifecycleOwner(), this::onResponse);
    }

    @Override
    protected void onResponse(ObjectResponse response) {
        super.onResponse(response);
        if (response.getNetworkStatus() == NetworkStatus.SUCCESS) {
            hideProgressBar();
            ((BaseActivity) requireActivity()).showErrorDialog(R.string.change_password_done);
            // Pops back after the dialog is requested, which returns to the previous page.
            requireFragmentManager().popBackStack();
        }
    }
}
