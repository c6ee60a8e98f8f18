/*
 * Shows the programmes of one SearchResult as a tappable list. newInstance stores the result in
 * the fragment arguments. onCreateView reads it back, copies its programme list and hands the copy
 * to an inner adapter. That adapter shows each programme's name and starts PlayerActivity with the
 * tapped programme. The arguments are read each time the view is built, so the list can be rebuilt
 * after the system recreates the fragment.
 */
package com.cydara.ott.overseas.global.ui.search.results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.go.bean.Programme;
import com.cydara.go.bean.SearchResult;
import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ui.player.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the programmes that a search found; a tapped one opens in the player screen.
 */
public class ProgrammeSearchResultsFragment extends BaseFragment {

    /**
     * onCreateView reads the result back under this key, so newInstance must store it under the
     * same one.
     */
    private static final String KEY_RESULT = "Key result";

    /**
     * The result goes into the arguments Bundle instead of a field because arguments are kept when
     * the system recreates the fragment; putSerializable takes it only because SearchResult is
     * Serializable.
     */
    public static ProgrammeSearchResultsFragment newInstance(SearchResult result) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_RESULT, result);
        ProgrammeSearchResultsFragment fragment = new ProgrammeSearchResultsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_programme_search_results;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // requireArguments throws if the fragment was not made through newInstance; a null result
        // or programme list would fail at the copy below.
        SearchResult result = (SearchResult) requireArguments().getSerializable(KEY_RESULT);
        RecyclerView list = view.findViewById(R.id.search_results);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // A copy, so that clearing the shared result for a later search leaves this list as it is.
        list.setAdapter(new ProgrammeAdapter(new ArrayList<>(result.getProgramme())));
        return view;
    }

    private class ProgrammeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Programme> programmes;

        ProgrammeAdapter(List<Programme> programmes) {
            this.programmes = programmes;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout's root must be a TextView, because onBindViewHolder casts itemView to
            // one.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_programme_search_result, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made; rows
            // are reached through itemView.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Programme programme = programmes.get(position);
            ((TextView) holder.itemView).setText(programme.getProgrammeName());
            // The listener is set again on every bind, so a recycled row opens the programme now
            // bound to it and not the one it showed before.
            holder.itemView.setOnClickListener(v ->
                    PlayerActivity.start(requireActivity(), programme, programme.getProgrammeName()));
        }

        @Override
        public int getItemCount() {
            return programmes.size();
        }
    }
}
