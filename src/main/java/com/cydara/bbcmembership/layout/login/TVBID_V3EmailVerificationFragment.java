/*
 * Checks that the email and its confirmation match a valid address, then posts email, session
 * token and consent JSON to "membership/email_verification". It uses the "api_host" setting or,
 * when that is unset, DEFAULT_API_HOST. The button stays disabled while the OkHttp call runs, and
 * both answers are posted back to the main thread. onVerified then either shows the error text and
 * keeps the screen, or hands the reply to the ResolveCallback.
 */
package com.cydara.bbcmembership.layout.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.apiUtil.ExceptionLogWrapper;
import com.cydara.bbcmembership.components.utils.ResolveCallback;
import com.cydara.bbcmembership.components.utils.Storer;
import com.cydara.bbcmembership.layout.register.view.TVBID_RegisterEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import me.yokeyword.fragmentation.SupportFragment;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Email verification step of the migration: the user confirms the account's email address, and
 * submit sends it with the session token and the consent JSON to the sign-in service at the
 * library's "api_host" setting (Storer). The service's answer (JSON text) is handed to the
 * callback; an error is shown in the bottom message and the screen stays.
 */
public class TVBID_V3EmailVerificationFragment extends SupportFragment {

    /**
     * Used only when Storer holds no "api_host" value.
     */
    static final String DEFAULT_API_HOST = "http://127.0.0.1:8642/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * These views are bound in onCreateView; onDestroyView's unbind clears them, and onVerified
     * relies on that.
     */
    ImageView tvbid_bgImageView;
    ImageView tvbid_logoImageView;
    TVBID_RegisterEditText tvbid_editTextEmail;
    TVBID_RegisterEditText tvbid_editTextConfirmEmail;
    Button tvbid_submitButton;
    TextView tvbid_tvQuery;
    TextView tvbid_textviewBottomMessage;

    /**
     * The consent JSON from the terms screen, sent as is under "consent".
     */
    private JSONObject submitParam;
    private String email = "";
    private String sessionToken = "";
    private ResolveCallback<String> resolveCallback;
    private Unbinder unbinder;

    /**
     * Stores all four values on the new fragment, where onCreateView and onSubmitClicked read
     * them.
     */
    public static TVBID_V3EmailVerificationFragment getInstance(JSONObject submitParam, String email, String sessionToken, ResolveCallback<String> resolveCallback) {
        TVBID_V3EmailVerificationFragment fragment = new TVBID_V3EmailVerificationFragment();
        fragment.submitParam = submitParam;
        fragment.email = email;
        fragment.sessionToken = sessionToken;
        fragment.resolveCallback = resolveCallback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tvbid_fragment_v3_email_verification, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Pre-fills only the first field, so the user still types the confirmation.
        tvbid_editTextEmail.setText(email);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    void onSubmitClicked() {
        String address = tvbid_editTextEmail.getText().toString().trim();
        // The format check runs before the match check, so a bad address reports the format error
        // even when both fields agree.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            tvbid_textviewBottomMessage.setText(R.string.bbcl_register_error_email_format);
            return;
        }
        if (!address.equals(tvbid_editTextConfirmEmail.getText().toString().trim())) {
            tvbid_textviewBottomMessage.setText(R.string.bbcl_register_error_email_not_match);
            return;
        }
        String apiHost = new Storer(requireContext()).get("api_host");
        JSONObject body = new JSONObject();
        try {
            body.put("email", address);
            body.put("session_token", sessionToken);
            body.put("consent", submitParam);
        } catch (JSONException e) {
            ExceptionLogWrapper.log(e);
            return;
        }
        Request request = new Request.Builder()
                .url((apiHost != null ? apiHost : DEFAULT_API_HOST) + "membership/email_verification")
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        // Blocks a second submit until onVerified re-enables the button, and clears the last error
        // message.
        tvbid_submitButton.setEnabled(false);
        tvbid_textviewBottomMessage.setText("");
        // OkHttp runs its callbacks on its own thread, so each result is posted here before views
        // are touched.
        Handler main = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ExceptionLogWrapper.log(e);
                main.post(() -> onVerified(false, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                boolean verified = response.isSuccessful();
                // On a failed reply, shows the JSON "error" field when it has one, else the raw
                // body. Body {"error":"x"} shows "x"; a body that is not JSON is logged and shown
                // as it is.
                if (!verified) {
                    try {
                        text = new JSONObject(text).optString("error", text);
                    } catch (JSONException e) {
                        ExceptionLogWrapper.log(e);
                    }
                }
                // A final copy, because text is reassigned above and the lambda needs an
                // effectively final value.
                String result = text;
                main.post(() -> onVerified(verified, result));
            }
        });
    }

    private void onVerified(boolean verified, String result) {
        // The view is gone when the reply arrives late, so the result is dropped.
        if (tvbid_submitButton == null) {
            return;
        }
        tvbid_submitButton.setEnabled(true);
        if (!verified) {
            tvbid_textviewBottomMessage.setText(result);
        } else if (resolveCallback != null) {
            // On success the raw reply text is passed on, and this screen does not close itself.
            resolveCallback.resolve(result);
        }
    }

    void onBackClicked() {
        pop();
    }
}
