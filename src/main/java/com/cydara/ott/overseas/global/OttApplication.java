package com.cydara.ott.overseas.global;

import android.app.Application;

import com.cydara.go.Go;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.db.DataRepository;

/**
 * The app: sets up its settings, its local store and the content SDK, which reads the backend's
 * base URL from the settings.
 */
public class OttApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesController.init(this);
        DataRepository.init(this);
        Go.init(() -> PreferencesController.getInstance().getBaseUrl());
    }
}
