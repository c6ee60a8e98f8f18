package com.nexstreaming.nexplayerengine;

import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): a text of a stream's description,
 * as UTF-8 bytes.
 */
public class NexID3TagText {

    private final byte[] mTextData;

    NexID3TagText(String text) {
        mTextData = text.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getTextData() {
        return mTextData;
    }
}
