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

import com.cydara.go.bean.Programme;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.adapter.EpisodeAdapter;

/**
 * The player screen's episode list: shows the screen's EpisodeAdapter and, scrolled to its end,
 * asks the screen for the programme's next page of episodes.
 */
public class PlayerEpisodeListFragment extends Fragment {

    private int requestedOffset;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_episode_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        PlayerActivity activity = (PlayerActivity) requireActivity();
        EpisodeAdapter adapter = activity.getListAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.rv_episodes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                Programme programme = activity.getProgramme();
                int loaded = adapter.getItemWithoutAdCount();
                if (!rv.canScrollVertically(1) && programme != null && programme.getNoOfEpisode() != null
                        && loaded < programme.getNoOfEpisode() && loaded > requestedOffset) {
                    requestedOffset = loaded;
                    activity.getEpisodeList(loaded);
                }
            }
        });
    }
}
