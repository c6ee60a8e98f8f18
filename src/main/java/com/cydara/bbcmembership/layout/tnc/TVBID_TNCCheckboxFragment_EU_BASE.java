package com.cydara.bbcmembership.layout.tnc;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.components.TVBID_Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Consent screen base: a subclass adds its terms checkboxes, checkbox groups and texts in
 * updateView() and handles the submit button in tvbid_submitButton(). getSubmitParam() gives every
 * consent key added, true when opted in. Bold and clickable texts are marked where they occur in
 * the text they go with; the listener at the same index handles a click on a clickable text.
 */
public abstract class TVBID_TNCCheckboxFragment_EU_BASE extends SupportFragment {

    private LinearLayout tncContainer;
    /** Each consent key with the boxes that must all be ticked for it to be opted in. */
    private final Map<String, CheckBox[]> consentBoxes = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tvbid_fragment_tnc_checkbox, container, false);
        tncContainer = view.findViewById(R.id.tvbid_tncContainer);
        view.findViewById(R.id.tvbid_submitButton).setOnClickListener(v -> tvbid_submitButton());
        consentBoxes.clear();
        updateView();
        return view;
    }

    protected abstract void tvbid_submitButton();

    protected abstract void updateView();

    protected JSONObject getSubmitParam() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CheckBox[]> entry : consentBoxes.entrySet()) {
            boolean optedIn = true;
            for (CheckBox box : entry.getValue()) {
                optedIn &= box.isChecked();
            }
            json.put(entry.getKey(), optedIn);
        }
        return json;
    }

    protected void showAlert(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void showTNC() {
        TVBID_Utils.goToWebsite(getActivity(), getString(R.string.tvbid_url_tnc));
    }

    protected void showTVBPN(boolean isEU) {
        TVBID_Utils.goToWebsite(getActivity(), getString(isEU ? R.string.tvbid_url_member_pn_eu : R.string.tvbid_url_member_pics));
    }

    protected void showLocalAppPN(boolean isEU) {
        TVBID_Utils.goToWebsite(getActivity(), getString(isEU ? R.string.tvbid_url_app_pn_eu : R.string.tvbid_url_app_pics));
    }

    /**
     * The main terms checkbox: ticking it opts in to every key in criteria.
     */
    protected void addTNCCheckbox(String text, String[] boldTexts, String[] clickableTexts,
                                  View.OnClickListener[] listeners, String[] criteria) {
        CheckBox box = new CheckBox(getActivity());
        for (String key : criteria) {
            consentBoxes.put(key, new CheckBox[]{box});
        }
        tncContainer.addView(checkboxRow(box, text, boldTexts, clickableTexts, listeners));
    }

    /**
     * A header and one checkbox per label, each for the key at the same index and first ticked as
     * the value at that index says. With withGroupCheckbox the header has its own checkbox, and a
     * key is opted in only while both it and its own box are ticked.
     */
    protected void addTNCCheckboxGroup(boolean withGroupCheckbox, String header, String[] boldTexts,
                                       String[] clickableTexts, View.OnClickListener[] listeners,
                                       String[] labels, String[] keys, Boolean[] values) {
        CheckBox groupBox = null;
        if (withGroupCheckbox) {
            groupBox = new CheckBox(getActivity());
            tncContainer.addView(checkboxRow(groupBox, header, boldTexts, clickableTexts, listeners));
        } else {
            tncContainer.addView(styledText(header, boldTexts, clickableTexts, listeners));
        }
        for (int i = 0; i < labels.length; i++) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(labels[i]);
            box.setChecked(values[i]);
            consentBoxes.put(keys[i], groupBox == null ? new CheckBox[]{box} : new CheckBox[]{groupBox, box});
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = TVBID_Utils.dp2px(getActivity(), 32);
            tncContainer.addView(box, params);
        }
    }

    protected void addTNCTextView(String text, String[] boldTexts, String[] clickableTexts,
                                  View.OnClickListener[] listeners) {
        tncContainer.addView(styledText(text, boldTexts, clickableTexts, listeners));
    }

    private View checkboxRow(CheckBox box, String text, String[] boldTexts, String[] clickableTexts,
                             View.OnClickListener[] listeners) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setBaselineAligned(false);
        row.addView(box);
        row.addView(styledText(text, boldTexts, clickableTexts, listeners),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private TextView styledText(String text, String[] boldTexts, String[] clickableTexts,
                                View.OnClickListener[] listeners) {
        SpannableString spannable = new SpannableString(text);
        if (boldTexts != null) {
            for (String bold : boldTexts) {
                int start = text.indexOf(bold);
                if (start >= 0) {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + bold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (clickableTexts != null) {
            for (int i = 0; i < clickableTexts.length; i++) {
                int start = text.indexOf(clickableTexts[i]);
                final View.OnClickListener listener = listeners[i];
                if (start >= 0) {
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            listener.onClick(widget);
                        }
                    }, start, start + clickableTexts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        TextView textView = new TextView(getActivity());
        textView.setText(spannable);
        textView.setTextColor(Color.BLACK);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }
}
