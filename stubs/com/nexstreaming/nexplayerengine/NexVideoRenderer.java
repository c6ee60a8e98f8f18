package com.nexstreaming.nexplayerengine;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the NexPlayer SDK's video view (licensed, not served by any registry): a plain view. */
public class NexVideoRenderer extends FrameLayout {
    public NexVideoRenderer(Context context) {
        super(context);
    }
}
