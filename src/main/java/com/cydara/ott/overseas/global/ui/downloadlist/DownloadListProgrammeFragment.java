/*
 * Builds the Download page's rows from the download library: each stored episode is mapped to its
 * programme, and each programme name is collected once.
 */
package com.cydara.ott.overseas.global.ui.downloadlist;

import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.download.DownloadUtils;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The programmes with downloaded episodes, each once, from the download library's list.
 */
public class DownloadListProgrammeFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.download_title;
    }

    @Override
    protected void loadRows() {
        // LinkedHashSet drops repeats but keeps the first-seen order. Episodes of A, B, A give the
        // rows A, B, and two programmes that share a name merge into one row.
        Set<String> programmes = new LinkedHashSet<>();
        for (NxbOfflinePlaybackInfo info : DownloadManager.getInstance().getDownloadList(requireContext())) {
            programmes.add(DownloadUtils.getDataFromNxbOfflinePlaybackInfo(info).programme.getProgrammeName());
        }
        // An empty set still reaches setRows, which shows the empty-row text.
        setRows(new ArrayList<>(programmes));
    }
}
