/*
 * Shows the whole terms text as the single row of a MePageFragment list titled with the terms
 * string.
 */
package com.cydara.ott.overseas.global.ui.terms;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.Collections;

/**
 * The terms of use.
 */
public class TermsFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.terms;
    }

    @Override
    protected void loadRows() {
        // singletonList gives a fixed one-element list: the full text is one row.
        setRows(Collections.singletonList(getString(R.string.me_terms_text)));
    }
}
