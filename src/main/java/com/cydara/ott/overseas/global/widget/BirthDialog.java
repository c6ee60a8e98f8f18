/*
 * Builds a birth-date dialog in code: a month picker (1 to 12) and a year picker (1900 up to the
 * current year) side by side, above an OK button. The starting values are parsed from the given
 * strings, and a fallback is used when parsing fails. OK formats both values, calls the listener
 * and then closes the dialog.
 */
package com.cydara.ott.overseas.global.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatDialog;

import com.cydara.ott.overseas.global.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a month and a year of birth, starting at the given ones (or January of 30 years ago when
 * they are missing); OK hands the month as two digits and the year to the listener.
 */
public class BirthDialog extends AppCompatDialog {

    public interface BirthDoneListener {
        void onBirthDone(String month, String year);
    }

    public BirthDialog(Context context, String month, String year, BirthDoneListener listener) {
        super(context);
        setTitle(R.string.account_birth);
        // This year is both the year picker's upper bound and the base of the fallback: if the
        // clock gives year Y, a missing year starts at Y − 30.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // A null or non-numeric month, e.g. "abc", starts the picker at 1 (January).
        NumberPicker monthPicker = picker(context, R.id.birth_month, 1, 12, parse(month, 1));
        NumberPicker yearPicker = picker(context, R.id.birth_year, 1900, thisYear, parse(year, thisYear - 30));
        Button ok = new Button(context);
        ok.setId(R.id.birth_ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> {
            // Locale.US keeps the digits ASCII, and %02d pads to two places: 3 becomes "03" and 11
            // stays "11"; the year is passed unpadded.
            listener.onBirthDone(String.format(Locale.US, "%02d", monthPicker.getValue()),
                    String.valueOf(yearPicker.getValue()));
            // The listener runs first and the dialog is dismissed afterwards.
            dismiss();
        });
        LinearLayout pickers = new LinearLayout(context);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pickers);
        layout.addView(ok);
        setContentView(layout);
    }

    /**
     * The range is set before the value, so setValue is applied against the final min and max.
     */
    private static NumberPicker picker(Context context, int id, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setId(id);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both cases return the fallback.
     */
    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
