package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for AndroidTagView (co.lujun:androidtagview, not served by Maven Central): one tag of a
 * {@link TagContainerLayout}, its text and, when crosses are enabled, a cross that reports its
 * position. A tap on the text reports the tag's position and text, a long press likewise.
 */
public class TagView extends LinearLayout {

    /** Receives taps on a tag, long presses, drags of a selected tag and taps on its cross. */
    public interface OnTagClickListener {

        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    TagView(Context context, int position, String text, boolean enableCross, OnTagClickListener listener) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.BLACK);
        addView(label);
        label.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTagClick(position, text);
            }
        });
        label.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onTagLongClick(position, text);
            }
            return true;
        });

        if (enableCross) {
            TextView cross = new TextView(context);
            cross.setText("\u00D7");
            cross.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
            cross.setPadding(padding, 0, 0, 0);
            cross.setContentDescription("remove " + text);
            addView(cross);
            cross.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTagCrossClick(position);
                }
            });
        }
    }
}
