/*
 * Shows the episode list in a vertical RecyclerView backed by the adapter the host PlayerActivity
 * owns. Each time the view is made, the same activity-held adapter is reattached.
 */
package com.cydara.ott.overseas.global.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.adapter.EpisodeAdapter;

/**
 * The player screen's episode list: shows the screen's EpisodeAdapter, which the screen fills.
 */
public class PlayerEpisodeListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_episode_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The host must be a PlayerActivity, or this cast throws.
        PlayerActivity activity = (PlayerActivity) requireActivity();
        EpisodeAdapter adapter = activity.getListAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.rv_episodes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Gives the adapter a reference to this RecyclerView after attaching it. After each view
        // rebuild the adapter points at the new view.
        adapter.setRecyclerView(recyclerView);
    }
}
