package com.nexstreaming.nexplayerengine;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): the streams of the opened content and
 * the ids of the current ones (-1 none, -2 off).
 */
public class NexContentInformation {
    public int mStreamNum;
    public NexStreamInformation[] mArrStreamInformation = new NexStreamInformation[0];
    public int mCurrAudioStreamID = -1;
    public int mCurrTextStreamID = -1;
    public int mCurrVideoStreamID = -1;
}
