package com.cydara.ott.overseas.global.ui.recently;

import com.cydara.go.bean.EpisodeHistory;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

/**
 * The episodes the user watched, the latest first, from the backend's watch history.
 */
public class RecentlyWatched extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.history;
    }

    @Override
    protected void loadRows() {
        showRowsOf(NetworkRepository.getInstance().getRecentlyWatched(), EpisodeHistory::getEpisodeName);
    }
}
