/*
 * Describes one playable video for the download component: ids, URL, title, content type, image
 * URLs, user token, synopsis, a packed extra string, a subtitle list, a Widevine key server
 * address and two header maps. The nested SubtitleInfo carries each subtitle's name, path and dic,
 * and is parcelled inside its parent through writeTypedList and readTypedList. Free-form values
 * accumulate in mExtra through addExtra, joined by "&&", and are read back by position with
 * getExtra(int). writeToParcel and readFromParcel must list fields in the same order, and
 * NxbOfflinePlaybackInfo appends its own fields after these, so this sequence is also the start of
 * the subclass's parcel layout.
 */
package com.cydara.nexdownload.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NxbInfo implements Parcelable {

    /**
     * Values for mType; TYPE_DEFAULT is also the type of an instance built with the no-arg
     * constructor.
     */
    public final static String TYPE_DEFAULT = "plain";
    public final static String TYPE_VMX = "vmx";
    public final static String TYPE_MPS = "mps";
    public final static String TYPE_WV = "wv";

    public final static int VM_ADDRESS_INDEX = 0;
    public final static int VM_COMPANY_INDEX = 1;

    public final static int MEDIA_DRM_SERVER_KEY_INDEX = 0;
    /**
     * Subtitle entry parcelled as three strings in the order name, path, dic; the Parcel
     * constructor delegates to readFromParcel so both paths share one read order.
     */
    public static class SubtitleInfo implements Parcelable{

        private String name;

        private String path;

        private String dic;

        public SubtitleInfo(){

        }

        public SubtitleInfo(String name,String path){
            this.name = name;

            this.path = path;
        }

        public SubtitleInfo(Parcel in){
            readFromParcel(in);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getDic() {
            return dic;
        }

        public void setDic(String dic) {
            this.dic = dic;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Null fields go out as empty strings, so a rebuilt SubtitleInfo has "" rather than
            // null for name, path or dic.
            dest.writeString(name == null ? "" : name);
            dest.writeString(path == null ? "" : path);
            dest.writeString(dic == null ? "" : dic);
        }

        @Override
        public String toString() {
            return "SubtitleInfo{" +
                    "name='" + name + '\'' +
                    ", path='" + path + '\'' +
                    ", dic='" + dic + '\'' +
                    '}';
        }

        public void readFromParcel(Parcel in) {
            name = in.readString();
            path = in.readString();
            dic = in.readString();
        }

        public static final Parcelable.Creator<SubtitleInfo> CREATOR = new Parcelable.Creator<SubtitleInfo>() {

            public SubtitleInfo createFromParcel(Parcel source) {
                return new SubtitleInfo(source);
            }

            public SubtitleInfo[] newArray(int size) {
                return new SubtitleInfo[size];
            }
        };


    }
    private String mVideoId = null;
    private String mProgrammeId = null;

    private String mUrl = null;

    private String mTitle = null;

    /**
     * Starts as TYPE_DEFAULT; the ten-argument constructor and readFromParcel overwrite it, and a
     * null type written to a parcel comes back as an empty string, not TYPE_DEFAULT.
     */
    private String mType = TYPE_DEFAULT;

    private String mEpisodeImageUrl = null;

    private String mProgrammeImageUrl = null;

    private String mUserToken = null;

    private String mSynopsis = null;

    private String mExtra = null;

    /**
     * Initialised here so readTypedList in readFromParcel has a list to fill; field initialisers
     * run before any constructor body, including the Parcel one.
     */
    private List<SubtitleInfo> mListSubtitle = new ArrayList<>();

    private String wv_key_server;

    private HashMap<String, String> headers;

    private HashMap<String, String> widevine_key_headers;

    public NxbInfo(){

    }

    public NxbInfo(String videoId, String programme_id, String url, String title, String type,
            String episodeImageUrl, String programmeImageUrl, String userToken, String synopsis, String extra) {

        this.mVideoId           = videoId;
        this.mProgrammeId       = programme_id;
        this.mUrl               = url;
        this.mTitle             = title;
        this.mType              = type;
        this.mEpisodeImageUrl   = episodeImageUrl;
        this.mProgrammeImageUrl = programmeImageUrl;
        this.mUserToken         = userToken;
        this.mSynopsis          = synopsis;
        this.mExtra             = extra;
    }

    public void setUrl(String url){
        this.mUrl = url;
    }

    public String getUrl(){
        return this.mUrl;
    }

    public void setTitle(String title){
        this.mTitle = title;
    }

    public String getTitle(){
        return this.mTitle;
    }

    public void setType(String type){
        this.mType = type;
    }

    public String getType(){
        return this.mType;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String mVideoId) {
        this.mVideoId = mVideoId;
    }

    public String getProgrammeId() {
        return mProgrammeId;
    }

    public void setProgrammeId(String programmeId) {
        this.mProgrammeId = programmeId;
    }

    public String getEpisodeImageUrl() {
        return mEpisodeImageUrl;
    }

    public void setEpisodeImageUrl(String episodeImageUrl) {
        this.mEpisodeImageUrl = episodeImageUrl;
    }

    public String getProgrammeImageUrl() {
        return mProgrammeImageUrl;
    }

    public void setProgrammeImageUrl(String programmeImageUrl) {
        this.mProgrammeImageUrl = programmeImageUrl;
    }

    public String getUserToken() {
        return mUserToken;
    }

    public void setUserToken(String userToken) {
        this.mUserToken = userToken;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public void setSynopsis(String synopsis) {
        this.mSynopsis = synopsis;
    }

    public void setExtra(String extra){
        this.mExtra = extra;
    }
    /**
     * Appends with "&&" as separator: starting from null, addExtra("a") then addExtra("b") leaves
     * "a&&b". A value that itself contains "&&" will be split into separate pieces by
     * getExtra(int).
     */
    public void addExtra(String extra){
        if(this.mExtra != null)
            this.mExtra += "&&" + extra;
        else
            this.mExtra = extra;
    }

    public String getExtra(){
        return this.mExtra;
    }

    /**
     * Splits mExtra on "&&" on each call and returns the piece at index, or null when mExtra is
     * null or index is past the end; with "a&&b", index 1 gives "b" and index 2 gives null. A
     * negative index is not checked and throws ArrayIndexOutOfBoundsException. String.split drops
     * trailing empty pieces, so "a&&" yields only one piece.
     */
    public String getExtra(int index){
        if(hasExtraField()){
            String[] extras = mExtra.split("&&");

            if(extras.length > index)
                return extras[index];
        }

        return null;

    }

    public void addSubtitle(SubtitleInfo subtitle){
        mListSubtitle.add(subtitle);
    }

    public void addSubtitle(int index,SubtitleInfo subtitle){
        mListSubtitle.add(index,subtitle);
    }

    /**
     * Keeps the caller's list itself rather than a copy, and getSubtitle likewise hands out the
     * live list, so changes on either side show up in this object.
     */
    public void setSubtitle(List<SubtitleInfo> subtitleInfoList){
        mListSubtitle = subtitleInfoList;
    }

    public List<SubtitleInfo> getSubtitle(){
        return mListSubtitle;
    }

    /**
     * True for any non-null mExtra, including an empty string; after a parcel round trip a null
     * extra becomes "", so this then reports true.
     */
    public boolean hasExtraField(){
        if(mExtra != null)
            return true;
        else
            return false;

    }
    public String getWVKeyServer() {
        return wv_key_server;
    }

    public void setWVKeyServer(String wv_key_server) {
        this.wv_key_server = wv_key_server;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public HashMap<String, String> getWidevineKeyHeaders() {
        return widevine_key_headers;
    }

    public void setWidevineKeyHeaders(HashMap<String, String> widevine_key_headers) {
        this.widevine_key_headers = widevine_key_headers;
    }

    @Override
    public String toString() {
        return "NxbInfo{" +
                "mVideoId='" + mVideoId + '\'' +
                "mProgrammeId='" + mProgrammeId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mType='" + mType + '\'' +
                ", mEpisodeImageUrl='" + mEpisodeImageUrl + '\'' +
                ", mProgrammeImageUrl='" + mProgrammeImageUrl + '\'' +
                ", mUserToken='" + mUserToken + '\'' +
                ", mSynopsis='" + mSynopsis + '\'' +
                ", mExtra='" + mExtra + '\'' +
                ", mListSubtitle=" + mListSubtitle +
                ", wv_key_server='" + wv_key_server + '\'' +
                ", headers=" + headers +
                ", widevine_key_headers=" + widevine_key_headers +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each null string is written as "" so the reader always gets a value; the order below
        // must match readFromParcel field for field, and subclasses write their fields after the
        // last map.
        dest.writeString(mVideoId == null ? "" : mVideoId);
        dest.writeString(mProgrammeId == null ? "" :mProgrammeId);
        dest.writeString(mUrl == null ? "" : mUrl);
        dest.writeString(mTitle == null ? "" : mTitle);
        dest.writeString(mType == null ? "" : mType);
        dest.writeString(mEpisodeImageUrl == null ? "" :  mEpisodeImageUrl);
        dest.writeString(mProgrammeImageUrl == null ? "" : mProgrammeImageUrl);
        dest.writeString(mUserToken == null ? "" : mUserToken);
        dest.writeString(mSynopsis == null ? "" : mSynopsis);
        dest.writeString(mExtra == null ? "" : mExtra);
        dest.writeTypedList(mListSubtitle);
        dest.writeString(wv_key_server == null ? "" : wv_key_server);
        dest.writeMap(headers);
        dest.writeMap(widevine_key_headers);

    }

    public NxbInfo(Parcel in){
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in){
        mVideoId = in.readString();
        mProgrammeId = in.readString();
        mUrl = in.readString();
        mTitle = in.readString();
        mType = in.readString();
        mEpisodeImageUrl = in.readString();
        mProgrammeImageUrl = in.readString();
        mUserToken = in.readString();
        mSynopsis = in.readString();
        mExtra = in.readString();
        // Reuses the existing mListSubtitle object, filling it with entries built by
        // SubtitleInfo.CREATOR, so a list handed in earlier through setSubtitle is the one that
        // gets filled.
        in.readTypedList(mListSubtitle, SubtitleInfo.CREATOR);
        wv_key_server = in.readString();
        // String's class loader is the boot loader, which suffices here because the maps are
        // declared with String keys and values.
        headers = in.readHashMap(String.class.getClassLoader());
        widevine_key_headers = in.readHashMap(String.class.getClassLoader());
    }

    public final static Parcelable.Creator<NxbInfo> CREATOR = new Parcelable.Creator<NxbInfo>() {

        public NxbInfo createFromParcel(Parcel source) {
            return new NxbInfo(source);
        }

        public NxbInfo[] newArray(int size) {
            return new NxbInfo[size];
        }
    };

    /**
     * Two instances match solely on video id; an instance whose id is null equals nothing, not
     * even itself, so it cannot be found through equals-based collection lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NxbInfo && this.getVideoId() != null) {
            return this.getVideoId().equals(((NxbInfo) o).getVideoId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: the video id alone.
        return getVideoId() == null ? 0 : getVideoId().hashCode();
    }

}
