package com.cydara.ott.overseas.global.widget;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.cydara.ott.overseas.global.R;

import java.util.List;

/**
 * Lists the gender labels with the current one checked; a tapped label is handed to the listener
 * by its index and closes the dialog.
 */
public class GenderDialog extends AppCompatDialog {

    public interface GenderDoneListener {
        void onGenderDone(int index);
    }

    public GenderDialog(Context context, List<String> genders, int selected, GenderDoneListener listener) {
        super(context);
        setTitle(R.string.account_gender);
        ListView list = new ListView(context);
        list.setId(R.id.gender_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, genders));
        list.setItemChecked(selected, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            listener.onGenderDone(position);
            dismiss();
        });
        setContentView(list);
    }
}
