package com.nexstreaming.nexplayerengine;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): one stream of the opened content.
 * mType 0 is audio, 1 video, 2 text.
 */
public class NexStreamInformation {
    public int mID;
    public int mType;
    public NexID3TagText mName;
    public NexID3TagText mLanguage;

    NexStreamInformation(int id, int type, String name, String language) {
        mID = id;
        mType = type;
        mName = new NexID3TagText(name);
        mLanguage = new NexID3TagText(language);
    }
}
