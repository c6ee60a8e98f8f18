/*
 * Turns an ID3 text tag's raw bytes into a Java string.
 */
package com.cydara.nexdownload.util;

import com.nexstreaming.nexplayerengine.NexID3TagText;

import java.nio.charset.StandardCharsets;

public class Util {

    /**
     * The tag's text, "" when there is none.
     */
    public static String getTextString(NexID3TagText tag) {
        if (tag == null || tag.getTextData() == null) {
            return "";
        }
        // Always decodes as UTF-8, and malformed byte sequences become replacement characters.
        return new String(tag.getTextData(), StandardCharsets.UTF_8);
    }
}
