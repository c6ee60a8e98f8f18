/*
 * Fills the Favorite page from the backend favourites call, one row per programme name, in the
 * language the user picked.
 */
package com.cydara.ott.overseas.global.ui.favorite;

import com.cydara.go.bean.Programme;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.enums.Language;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.ui.me.MePageFragment;

/**
 * The user's favourite programmes, from the backend.
 */
public class FavoriteFragment extends MePageFragment {

    @Override
    protected int getTitleId() {
        return R.string.favorite;
    }

    @Override
    protected void loadRows() {
        // The saved language choice becomes the identifier that the backend request takes.
        String lang = Language.getLangIdentifier(getContext(), PreferencesController.getInstance().getLanguage());
        // showRowsOf casts the success object to a list, so this call's result must be a List of
        // Programme.
        showRowsOf(NetworkRepository.getInstance().getFavorites(lang), Programme::getProgrammeName);
    }
}
