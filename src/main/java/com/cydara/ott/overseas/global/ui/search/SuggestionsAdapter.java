package com.cydara.ott.overseas.global.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.cydara.ott.overseas.global.R;

/**
 * The search box's suggestion rows: the suggestion text, or a progress indicator on the
 * placeholder row (empty text) shown until the autocomplete reply arrives.
 */
public class SuggestionsAdapter extends SimpleCursorAdapter {

    public SuggestionsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        boolean waiting = TextUtils.isEmpty(cursor.getString(1));
        view.findViewById(R.id.suggestion_progress).setVisibility(waiting ? View.VISIBLE : View.GONE);
    }
}
