/*
 * Shows one page of a programme's episodes as a four-column grid, marking the one that is playing.
 * The host PlayerActivity is passed to the constructor. When the view is made, the fragment asks
 * the host for this page's episodes, and getAdapter exposes the adapter whose addItems takes them.
 * The adapter can hide non-free episodes. A tap passes the episode, its resume point from the
 * histories and the page number to the activity's onEpisodeClick.
 */
package com.cydara.ott.overseas.global.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.go.bean.Episode;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.Programme;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen's episode grid: a page of the programme's episodes by number, the playing one
 * marked; a tap plays the episode from where it was left.
 */
public class PlayerEpisodePagerFragment extends Fragment {

    private static final int COLUMNS = 4;

    /**
     * The playing episode, matched by episode id to mark its cell; null marks nothing.
     */
    private final Episode selected;
    private final int page;
    private final PlayerActivity activity;
    /**
     * Watch histories used for resume points; null counts as no history.
     */
    private final List<EpisodeHistory> histories;
    private final GridAdapter adapter = new GridAdapter();

    public PlayerEpisodePagerFragment(Episode selected, int page, Programme programme, PlayerActivity activity,
                                      boolean freeOnly, List<EpisodeHistory> histories) {
        this.selected = selected;
        this.page = page;
        this.activity = activity;
        this.histories = histories;
        // Set on the adapter before any view exists, so the first bind already filters.
        adapter.freeOnly = freeOnly;
    }

    public GridAdapter getAdapter() {
        return adapter;
    }

    public void showFreeItemsOnly(boolean freeOnly) {
        adapter.freeOnly = freeOnly;
        // Toggling the filter changes both the count and the positions, so the whole data set is
        // refreshed.
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_episode_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_episodes);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        recyclerView.setAdapter(adapter);
        // Asks the host to load this page each time the view is created.
        activity.getEpisodeListGrid(page);
    }

    /**
     * Resume point in the same unit as the history's last view duration. It takes the first
     * history whose episode id matches and returns its last view duration, except that an episode
     * watched to its full duration restarts at 0.0. For example, a duration of 1800 with a last
     * view of 1800 gives 0.0, while a last view of 600 gives 600. No match gives 0.0.
     */
    private double getHistoryDuration(Episode episode) {
        if (histories != null) {
            for (EpisodeHistory history : histories) {
                if (episode.getEpisodeId().equals(history.getEpisodeId())) {
                    return history.getLastViewDuration() == episode.getDuration() ? 0.0 : history.getLastViewDuration();
                }
            }
        }
        return 0.0;
    }

    /** The episodes of one page, all or only the free ones. */
    public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Episode> episodes = new ArrayList<>();
        private boolean freeOnly;

        public void addItems(List<Episode> list, int page) {
            // Appends to the episodes already held, in the order given, keeping any duplicates.
            episodes.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Builds a new filtered copy on every call, in stored order. getItemCount and
         * onBindViewHolder both use it, so adapter positions index this filtered list, not
         * episodes.
         */
        private List<Episode> shown() {
            List<Episode> shown = new ArrayList<>();
            for (Episode episode : episodes) {
                if (!freeOnly || episode.isFree()) {
                    shown.add(episode);
                }
            }
            return shown;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is the platform's simple_list_item_1, whose root is a TextView, as
            // onBindViewHolder expects. The anonymous subclass is needed because ViewHolder is
            // abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Episode episode = shown().get(position);
            TextView text = (TextView) holder.itemView;
            text.setText(Utils.getEpisodeTitle(text.getContext(), episode));
            // The playing episode is marked through the view's selected state, by id rather than
            // by position.
            text.setSelected(selected != null && episode.getEpisodeId().equals(selected.getEpisodeId()));
            // The resume point is looked up when the cell is tapped, not when it is bound.
            text.setOnClickListener(v -> activity.onEpisodeClick(episode, getHistoryDuration(episode), page));
        }

        @Override
        public int getItemCount() {
            return shown().size();
        }
    }
}
