package com.cydara.signin;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.util.function.Consumer;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: a plain dialog that asks for an
 * email and a password and signs that account in through the backend (NetworkRepository.login),
 * which keeps the session token. The backend stand-in's data file holds the account.
 */
public class SignIn {

    /** Shows the dialog; the sign-in's SUCCESS or ERROR response reaches onResult, Cancel runs onCancel. */
    public static void show(AppCompatActivity activity, Consumer<ObjectResponse> onResult, Runnable onCancel) {
        EditText email = new EditText(activity);
        email.setId(R.id.sign_in_email);
        email.setHint(R.string.sign_in_email);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = new EditText(activity);
        password.setId(R.id.sign_in_password);
        password.setHint(R.string.sign_in_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(password);
        new AlertDialog.Builder(activity).setTitle(R.string.login).setView(fields)
                .setPositiveButton(R.string.login, (dialog, which) -> NetworkRepository.getInstance()
                        .login(email.getText().toString(), password.getText().toString())
                        .observe(activity, response -> {
                            if (response.getNetworkStatus() != NetworkStatus.LOADING) {
                                onResult.accept(response);
                            }
                        }))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel.run())
                .show();
    }
}
