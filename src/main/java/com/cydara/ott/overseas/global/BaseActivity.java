package com.cydara.ott.overseas.global;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base of the app's activities: sets the layout given by {@link #getLayoutId()}, binds its views
 * and shows or hides the shared progress indicator.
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
}
