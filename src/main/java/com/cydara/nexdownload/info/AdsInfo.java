/*
 * Holds one ad download's record (id, start and finish times, total and completed lengths, save
 * path) plus an attached VastInfo, and moves it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor handle the same six fields in the same order, and
 * CREATOR calls that constructor to rebuild an instance.
 */
package com.cydara.nexdownload.info;

import android.os.Parcel;
import android.os.Parcelable;

public class AdsInfo implements Parcelable {

    private String video_id;

    private long start_time;

    private long finish_time;

    private int file_length;

    private int completed_length;

    private String save_path;

    /**
     * Not written to the parcel, so an instance rebuilt through CREATOR has a null VastInfo until
     * setVastInfo is called.
     */
    private VastInfo vastInfo;

    public AdsInfo() {

    }

    public AdsInfo(String id, long startTime, long finishTime, int fileLength, int completedLength, String savePath) {

        this.video_id = id;
        this.start_time = startTime;

        this.finish_time = finishTime;

        this.file_length = fileLength;

        this.completed_length = completedLength;

        this.save_path = savePath;

    }


    public String getVideo_id() {
        return this.video_id;
    }

    public void setVideo_id(String id) {
        this.video_id = id;
    }

    public long getStart_time() {
        return this.start_time;
    }

    public void setStart_time(long startTime) {
        this.start_time = startTime;
    }

    public long getFinish_time() {
        return this.finish_time;
    }

    public void setFinish_time(long finishTime) {
        this.finish_time = finishTime;
    }

    public int getFileLength() {
        return this.file_length;
    }

    public void setFileLength(int fileLength) {
        this.file_length = fileLength;
    }

    public int getCompletedLength() {
        return this.completed_length;
    }

    public void setCompletedLength(int completedLength) {
        this.completed_length = completedLength;
    }

    public String getSavePath() {
        return this.save_path;
    }

    public void setSavePath(String savePath) {
        this.save_path = savePath;
    }

    public VastInfo getVastInfo() {
        return vastInfo;
    }

    public void setVastInfo(VastInfo vastInfo) {
        this.vastInfo = vastInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id or save path is written as an empty string, so after a round trip getVideo_id
        // returns "" rather than null.
        dest.writeString(video_id == null ? "" : video_id);
        dest.writeLong(start_time);
        dest.writeLong(finish_time);
        dest.writeInt(file_length);
        dest.writeInt(completed_length);
        dest.writeString(save_path == null ? "" : save_path);
    }

    public static final Parcelable.Creator<AdsInfo> CREATOR = new Parcelable.Creator<AdsInfo>() {

        public AdsInfo createFromParcel(Parcel source) {
            return new AdsInfo(source);
        }

        public AdsInfo[] newArray(int size) {
            return new AdsInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them (string, long, long, int, int,
     * string); adding or reordering a field on one side without the other misaligns every later
     * read.
     */
    protected AdsInfo(Parcel in) {
        video_id = in.readString();
        start_time = in.readLong();
        finish_time = in.readLong();
        file_length = in.readInt();
        completed_length = in.readInt();
        save_path = in.readString();
    }


}
