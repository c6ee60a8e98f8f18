/*
 * Extends the base video record with what an offline copy needs: stored bandwidth, percent and
 * length, the store path, the episode and programme image dics, content and segment ids and a
 * stored-time string. Its parcel layout is the full NxbInfo layout followed by these nine fields,
 * so writeToParcel and readFromParcel each call the super method first and then handle the extra
 * fields in the same order. It must be rebuilt with this class's own CREATOR; reading with
 * NxbInfo.CREATOR would stop after the base fields and leave the rest unread.
 */
package com.cydara.nexdownload.info;

import android.os.Parcel;
import android.os.Parcelable;

public class NxbOfflinePlaybackInfo extends NxbInfo{

    private int mStoreBandWidth;

    private int mStorePercent;

    private double mStoreLength;

    private String mStorePath;

    private String mEpisodeImageDic;

    private String mProgrammeImageDic;

    private String mContentId = null;

    private String mSegmentId = null;

    private String mStoredTime = null;

    /**
     * Java first runs the no-arg NxbInfo constructor and this class's field initialisers, then the
     * overridden readFromParcel reads the base fields followed by this class's, so the
     * initialisers cannot overwrite parcelled values.
     */
    public NxbOfflinePlaybackInfo(Parcel in) {
        readFromParcel(in);
    }

    public NxbOfflinePlaybackInfo(String videoId, String programme_id, String url, String title, String type,
                                  String episodeImageUrl, String programmeImageUrl, String userToken, String synopsis, String extra,
                                  int storeBandWidth, int storePercent, double storeLength, String storePath,
                                  String episodeImageDic, String programmeImageDic, String contentId, String segmentId,
                                  String storedTime ){
        // Only the ten base fields go to NxbInfo; subtitles, key server and header maps stay at
        // their defaults and must be set afterwards.
        super(videoId, programme_id, url, title, type, episodeImageUrl, programmeImageUrl, userToken, synopsis, extra);

        this.mStoreBandWidth = storeBandWidth;

        this.mStorePercent = storePercent;

        this.mStoreLength = storeLength;

        this.mStorePath = storePath;

        this.mEpisodeImageDic = episodeImageDic;

        this.mProgrammeImageDic = programmeImageDic;

        this.mContentId = contentId;
        this.mSegmentId = segmentId;
        this.mStoredTime = storedTime;
    }

    public void setStoredTime(String storedTime){
        this.mStoredTime = storedTime;
    }

    public String getStoredTime(){
        return mStoredTime;
    }

    public void setStorePath(String storePath){
        this.mStorePath = storePath;
    }

    public String getStorePath(){
        return this.mStorePath;
    }

    public String getEpisodeImageDic() {
        return mEpisodeImageDic;
    }

    public void setEpisodeImageDic(String episodeImageDic) {
        this.mEpisodeImageDic = episodeImageDic;
    }

    public String getProgrammeImageDic() {
        return mProgrammeImageDic;
    }

    public void setProgrammeImageDic(String programmeImageDic) {
        this.mProgrammeImageDic = programmeImageDic;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        this.mContentId = contentId;
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public void setSegmentId(String segmentId) {
        this.mSegmentId = segmentId;
    }

    public void setStoreBandWidth(int storeBandWidth){
        this.mStoreBandWidth = storeBandWidth;
    }

    public int getStoreBandWidth(){
        return this.mStoreBandWidth;
    }

    public void setStorePercent(int storePercent){
        this.mStorePercent = storePercent;
    }

    public int getStorePercent(){
        return this.mStorePercent;
    }

    public double getStoreLength() {
        return mStoreLength;
    }

    public void setStoreLength(double storeLength) {
        this.mStoreLength = storeLength;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because readFromParcel calls super.readFromParcel before reading
        // anything of its own; nulls are again written as empty strings.
        super.writeToParcel(dest, flags);
        dest.writeInt(mStoreBandWidth);
        dest.writeInt(mStorePercent);
        dest.writeDouble(mStoreLength);
        dest.writeString(mStorePath == null ? "" : mStorePath);
        dest.writeString(mEpisodeImageDic == null ? "" : mEpisodeImageDic);
        dest.writeString(mProgrammeImageDic == null ? "" : mProgrammeImageDic);
        dest.writeString(mContentId == null ? "" : mContentId);
        dest.writeString(mSegmentId == null ? "" : mSegmentId);
        dest.writeString(mStoredTime == null ? "" : mStoredTime);
    }

    @Override
    public String toString() {
        return super.toString() + "NxbOfflinePlaybackInfo{" +
                "mStoreBandWidth=" + mStoreBandWidth +
                ", mStorePercent=" + mStorePercent +
                ", mStoreLength=" + mStoreLength +
                ", mStorePath='" + mStorePath + '\'' +
                ", mEpisodeImageDic='" + mEpisodeImageDic + '\'' +
                ", mProgrammeImageDic='" + mProgrammeImageDic + '\'' +
                ", mContentId='" + mContentId + '\'' +
                ", mSegmentId='" + mSegmentId + '\'' +
                ", mStoredTime='" + mStoredTime + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Matches only another NxbOfflinePlaybackInfo with the same non-null video id, while
        // NxbInfo.equals accepts any NxbInfo, so comparing a base instance with an offline one can
        // give different answers depending on which side is called. hashCode is inherited and
        // hashes the video id.
        if (o instanceof NxbOfflinePlaybackInfo && this.getVideoId() != null) {
            return this.getVideoId().equals(((NxbOfflinePlaybackInfo) o).getVideoId());
        }

        return false;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in the write order: int, int, double, then six strings.
        mStoreBandWidth = in.readInt();
        mStorePercent = in.readInt();
        mStoreLength = in.readDouble();
        mStorePath = in.readString();
        mEpisodeImageDic = in.readString();
        mProgrammeImageDic = in.readString();
        mContentId = in.readString();
        mSegmentId = in.readString();
        mStoredTime = in.readString();
    }

    /**
     * Hides NxbInfo.CREATOR; callers unparcelling an offline record need this one so the subclass
     * constructor reads the extra fields.
     */
    public final static Parcelable.Creator<NxbOfflinePlaybackInfo> CREATOR = new Parcelable.Creator<NxbOfflinePlaybackInfo>() {

        public NxbOfflinePlaybackInfo createFromParcel(Parcel source) {
            return new NxbOfflinePlaybackInfo(source);
        }

        public NxbOfflinePlaybackInfo[] newArray(int size) {
            return new NxbOfflinePlaybackInfo[size];
        }
    };
}
