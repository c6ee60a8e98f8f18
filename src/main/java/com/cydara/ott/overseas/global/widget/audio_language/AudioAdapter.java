/*
 * Turns a list of language ids into single-choice rows. Each row shows the display name from
 * Audio.getNameById and is checked when its id equals current. Tapping a row reports the id, not
 * the display name, to the listener. The list, the current id and the listener are final fields,
 * so showing a different choice needs a new adapter.
 */
package com.cydara.ott.overseas.global.widget.audio_language;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.ott.overseas.global.enums.Audio;

import java.util.List;

/**
 * The audio languages of a stream by name, the current one marked; a tap tells the listener.
 */
public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onLanguage(String value);
    }

    /**
     * The ids are in display order, and the position RecyclerView gives is an index into this
     * list.
     */
    private final List<String> languages;
    private final String current;
    private final Listener listener;

    public AudioAdapter(List<String> languages, String current, Listener listener) {
        this.languages = languages;
        this.current = current;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The single-choice row layout's root is a CheckedTextView, so the casts to TextView and
        // Checkable in onBindViewHolder hold.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String language = languages.get(position);
        TextView text = (TextView) holder.itemView;
        text.setText(Audio.getNameById(text.getContext(), language));
        ((android.widget.Checkable) text).setChecked(language.equals(current));
        // The listener is set again on every bind, so a recycled row reports the id it now shows.
        text.setOnClickListener(v -> listener.onLanguage(language));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }
}
