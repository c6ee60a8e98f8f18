package com.cydara.ott.overseas.global.ui.downloadlist;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

import java.util.Collections;

/**
 * The programmes with downloaded episodes. The downloads live in the download library, which is
 * not yet in the build; until it joins, the list is empty.
 */
public class DownloadListProgrammeFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.download_title;
    }

    @Override
    protected void loadRows() {
        setRows(Collections.emptyList());
    }
}
