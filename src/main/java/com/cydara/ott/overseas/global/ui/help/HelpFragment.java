/*
 * Shows the Help page as a single row holding the help text resource, with no network call.
 */
package com.cydara.ott.overseas.global.ui.help;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.Collections;

/**
 * The help page.
 */
public class HelpFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.help;
    }

    @Override
    protected void loadRows() {
        setRows(Collections.singletonList(getString(R.string.me_help_text)));
    }
}
