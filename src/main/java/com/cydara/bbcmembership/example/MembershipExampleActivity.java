package com.cydara.bbcmembership.example;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.layout.login.TVBID_V3MigrationTermsCheckingFragment;
import com.cydara.bbcmembership.layout.register.view.TVBID_RegisterEditTextWithHint;

/**
 * Example host of the membership library, doing an app's part: it shows the three register fields
 * and, on "Migrate account", pushes the migration terms screen with a ResolveCallback that shows
 * the verification result and closes the screen. The session token, migration check result and
 * region come in the intent, as an app has them from its login.
 */
public class MembershipExampleActivity extends AppCompatActivity {

    public static final String EXTRA_SESSION_TOKEN = "session_token";
    public static final String EXTRA_MIGRATION_CHECK_RESULT = "migration_check_result";
    public static final String EXTRA_IS_EU = "is_eu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvbid_example_activity);
        TVBID_RegisterEditTextWithHint emailField = findViewById(R.id.tvbid_exampleEmail);
        TextView resultView = findViewById(R.id.tvbid_exampleResult);
        findViewById(R.id.tvbid_exampleMigrateButton).setOnClickListener(v -> {
            String email = emailField.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailField.setError(getString(R.string.bbcl_register_error_email_format));
                return;
            }
            Intent intent = getIntent();
            TVBID_V3MigrationTermsCheckingFragment fragment = TVBID_V3MigrationTermsCheckingFragment.newInstance(email,
                    intent.getIntExtra(EXTRA_MIGRATION_CHECK_RESULT, 1), intent.getBooleanExtra(EXTRA_IS_EU, false),
                    intent.getStringExtra(EXTRA_SESSION_TOKEN), result -> {
                        resultView.setText(result);
                        getSupportFragmentManager().popBackStack();
                    });
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tvbid_exampleContainer, fragment)
                    .addToBackStack(null)
                    .commit();
        });
    }
}
