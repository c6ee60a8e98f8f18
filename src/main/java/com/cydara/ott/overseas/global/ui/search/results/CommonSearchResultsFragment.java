package com.cydara.ott.overseas.global.ui.search.results;

import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;

/**
 * Shown when a search finds no programme.
 */
public class CommonSearchResultsFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_search_results;
    }
}
