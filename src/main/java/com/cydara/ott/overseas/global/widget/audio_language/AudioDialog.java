/*
 * Puts an AudioAdapter into a vertical RecyclerView as the dialog's content. It wraps the caller's
 * listener so that a tap closes the dialog and then passes on the chosen language id.
 */
package com.cydara.ott.overseas.global.widget.audio_language;

import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.ott.overseas.global.R;

import java.util.List;

/**
 * Picks the audio language of the playing stream; the choice goes to the listener.
 */
public class AudioDialog extends Dialog {

    public AudioDialog(Context context, List<String> languages, String current, AudioAdapter.Listener listener) {
        super(context);
        setTitle(R.string.player_audio);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new AudioAdapter(languages, current, value -> {
            // The dialog is dismissed before the caller's listener runs, so whatever the caller
            // does next happens with the dialog already closed.
            dismiss();
            listener.onLanguage(value);
        }));
        setContentView(list);
    }
}
