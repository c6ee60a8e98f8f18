/*
 * Lists the current settings as three text rows under the settings title, filling the title and
 * row hooks of MePageFragment. Each time loadRows runs, it reads fresh values from
 * PreferencesController.
 */
package com.cydara.ott.overseas.global.ui.preference;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.Arrays;

/**
 * The app's settings as they stand: language, playing the next episode, mobile data.
 */
public class PrefFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.settings;
    }

    @Override
    protected void loadRows() {
        PreferencesController prefs = PreferencesController.getInstance();
        // Rows go in the order language, play next, mobile data, and each string resource takes
        // the setting's value as its format argument.
        setRows(Arrays.asList(getString(R.string.pref_language, prefs.getLanguage()),
                getString(R.string.pref_play_next, onOff(prefs.isPlayNextAuto())),
                getString(R.string.pref_mobile_data, onOff(prefs.isUseMobileData()))));
    }

    private String onOff(boolean on) {
        // Turns a flag into the localized on or off word used in the rows.
        return getString(on ? R.string.pref_on : R.string.pref_off);
    }
}
