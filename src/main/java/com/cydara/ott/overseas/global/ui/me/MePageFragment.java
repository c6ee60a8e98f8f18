package com.cydara.ott.overseas.global.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A screen that a Me row opens: its title above a list of text rows.
 */
public abstract class MePageFragment extends BaseFragment {

    protected static final String KEY_PARAM = "key param";

    private LinearLayout rows;

    /** The title's string resource. */
    protected abstract int getTitleId();

    /** Shows the rows, at once with {@link #setRows} or from the backend with {@link #showRowsOf}. */
    protected abstract void loadRows();

    /** The fragment with the param (which a deep link hands on) as its argument. */
    protected static <F extends MePageFragment> F withParam(F fragment, String param) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PARAM, param);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me_page;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.page_title)).setText(getTitleId());
        rows = view.findViewById(R.id.page_rows);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadRows();
    }

    /** Shows the texts as the rows, or a "nothing here" row when there is none. */
    protected void setRows(List<String> texts) {
        rows.removeAllViews();
        if (texts.isEmpty()) {
            addRow(getString(R.string.me_empty));
        }
        for (String text : texts) {
            addRow(text);
        }
    }

    /** Shows a row for each item of the list that the backend call answers; errors go to the host. */
    @SuppressWarnings("unchecked")
    protected <T> void showRowsOf(LiveData<ObjectResponse> call, Function<T, String> text) {
        call.observe(getViewLifecycleOwner(), response -> {
            onResponse(response);
            if (response.getNetworkStatus() == NetworkStatus.SUCCESS) {
                List<String> texts = new ArrayList<>();
                for (T item : (List<T>) response.getObject()) {
                    texts.add(text.apply(item));
                }
                setRows(texts);
            }
        });
    }

    private void addRow(String text) {
        TextView row = new TextView(getContext(), null, 0, R.style.AccountValue);
        row.setText(text);
        rows.addView(row);
    }
}
