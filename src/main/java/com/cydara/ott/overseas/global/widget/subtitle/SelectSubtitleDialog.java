/*
 * Adds one CheckedTextView per subtitle to a vertical LinearLayout, named by Sub.getNameById from
 * the subtitle's language. The row whose index equals selected is checked. Tapping a row closes
 * the dialog and then reports that row's index.
 */
package com.cydara.ott.overseas.global.widget.subtitle;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.cydara.go.bean.VideoSubtitle;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.enums.Sub;

import java.util.List;

/**
 * Picks one of the video's subtitles by name, the selected index marked; the chosen index goes
 * to the listener.
 */
public class SelectSubtitleDialog extends Dialog {

    public interface Listener {
        void onSelect(int index);
    }

    /**
     * selected may be null, which checks no row; an index outside the list also leaves every row
     * unchecked.
     */
    public SelectSubtitleDialog(Context context, List<VideoSubtitle> subtitles, Integer selected, Listener listener) {
        super(context);
        setTitle(R.string.player_subtitles);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < subtitles.size(); i++) {
            CheckedTextView item = (CheckedTextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_single_choice, list, false);
            item.setText(Sub.getNameById(context, subtitles.get(i).getSubtitleLanguage()));
            // The null check must come first: comparing a null Integer with i would unbox it and
            // throw.
            item.setChecked(selected != null && selected == i);
            // The lambda needs an effectively final copy, because the loop variable i changes on
            // each pass.
            int index = i;
            item.setOnClickListener(v -> {
                // The dialog is dismissed before the index is reported, as in the audio dialog.
                dismiss();
                listener.onSelect(index);
            });
            list.addView(item);
        }
        setContentView(list);
    }
}
