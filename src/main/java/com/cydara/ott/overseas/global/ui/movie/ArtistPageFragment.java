/*
 * Shows one cast member's artist name as a single TextView over the player screen. The Cast lives
 * in a field that newInstance sets and updateContent replaces, and onCreateView reads it when the
 * view is built. Tearing the view down reports back to the hosting PlayerActivity.
 */
package com.cydara.ott.overseas.global.ui.movie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydara.go.bean.Cast;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.player.PlayerActivity;

/**
 * An artist of a programme, over the player screen; closing it tells the player screen.
 */
public class ArtistPageFragment extends Fragment {

    private Cast cast;

    public static ArtistPageFragment newInstance(Cast cast) {
        ArtistPageFragment fragment = new ArtistPageFragment();
        fragment.cast = cast;
        return fragment;
    }

    public void updateContent(Cast cast) {
        this.cast = cast;
        // Before onCreateView, or after the view is destroyed, only the field changes, and the
        // next onCreateView shows the new name.
        if (getView() != null) {
            ((TextView) getView()).setText(cast.getArtistName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout's root must be a TextView, because both this line and updateContent cast the
        // whole view to it.
        TextView view = (TextView) inflater.inflate(R.layout.fragment_artist_page, container, false);
        view.setText(cast.getArtistName());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((PlayerActivity) requireActivity()).onArtistDetailsPageClosed();
    }
}
