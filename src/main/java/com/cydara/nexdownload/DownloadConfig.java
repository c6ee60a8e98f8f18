/*
 * Holds download settings with their defaults and carries them between components as a Parcelable.
 * The context constructor fills in the defaults and derives the cache folder from the storage size
 * through StorageUtils. setStorage recomputes that folder whenever the size changes. writeToParcel
 * and readFromParcel must list the fields in the same order and types, because a Parcel is read
 * back by position.
 */
package com.cydara.nexdownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydara.nexdownload.util.StorageUtils;

public class DownloadConfig implements Parcelable{

    public static final int MAX_DOWNLOAD = 1;

    public static final String ADSCACHE = "AdsCache";

    public static final String NEXPLAYERCACHE = "NexPlayerCache";

    /**
     * The no-argument constructor leaves every other field at its Java default of zero or null;
     * only this field starts at MAX_DOWNLOAD.
     */
    private int mDownload_max = MAX_DOWNLOAD;

    private String mCacheFolder;

    private int mStoreTrackBW;

    private String mStoreFrontType;

    private int mDeviceType;

    private int mBatteryLevel;

    private int mStorage;

    private int mExpiryPeriod;

    public DownloadConfig(){

    }

    /**
     * Passes the application context, so the cache folder is resolved from it rather than from the
     * caller's context.
     */
    public DownloadConfig( Context context ) {
        getDefault( context.getApplicationContext() );
    }

    public DownloadConfig(Parcel in){
        readFromParcel(in);
    }

    /**
     * Overwrites every setting with its default. With a null context, the cache folder keeps
     * whatever value it had, because only StorageUtils derives it.
     */
    public void getDefault( Context context ) {

        mStoreTrackBW = 1628001;
        mStoreFrontType = "mytv_super";
        mDownload_max = MAX_DOWNLOAD;
        mDeviceType = 0;
        mBatteryLevel = 50;
        mStorage = 1000;
        mExpiryPeriod = 7;

        if ( context != null ) {
            // The folder is derived from mStorage, so mStorage must be assigned before this line.
            mCacheFolder = StorageUtils.getStorage( context, mStorage );
        }
    }

    public void setCacheFolder( String cacheFolder ) {
        this.mCacheFolder = cacheFolder;
    }

    public void setStoreFrontType( String storeFrontType ) {
        this.mStoreFrontType = storeFrontType;
    }

    public void setStoreTrackBw( int storeTrackBW ) {
        this.mStoreTrackBW = storeTrackBW;
    }

    public void setMaxDownload( int max_download ) {
        this.mDownload_max = max_download;
    }

    public void setDeviceType( int deviceType ) {
        this.mDeviceType = deviceType;
    }

    public void setExpiryPeriod( int period ) {
        this.mExpiryPeriod = period;
    }


    public String getCacheFolder() {
        return mCacheFolder;
    }

    public int getStoreTrackBW() {
        return mStoreTrackBW;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public int getMaxDownload() {
        return mDownload_max;
    }

    public String getStoreFrontType() {
        return mStoreFrontType;
    }

    public int getStorage() {
        return mStorage;
    }

    public int getExpiryPeriod() {
        return mExpiryPeriod;
    }

    /**
     * With a null context, only the size changes, and the cache folder stays the one derived from
     * the old size.
     */
    public void setStorage(Context context, int size ) {
        this.mStorage = size;
        if ( context != null ) {
            mCacheFolder = StorageUtils.getStorage( context.getApplicationContext(), mStorage );
        }
    }

    public int getBatteryLevel(){
        return mBatteryLevel;
    }

    public void setBatteryLevel(int level){
        this.mBatteryLevel =level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null strings are written as empty strings, so a config that crosses a Parcel comes back
        // with an empty folder or storefront type instead of null.
        parcel.writeString(mCacheFolder==null?"":mCacheFolder);
        parcel.writeString(mStoreFrontType==null?"":mStoreFrontType);
        parcel.writeInt(mStoreTrackBW);
        parcel.writeInt(mDownload_max);
        parcel.writeInt(mDeviceType);
        parcel.writeInt(mBatteryLevel);
        parcel.writeInt(mStorage);
        parcel.writeInt(mExpiryPeriod);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A new field must be added at the same
     * position in both methods.
     */
    public void readFromParcel(Parcel parcel){
        mCacheFolder = parcel .readString();
        mStoreFrontType =parcel .readString();
        mStoreTrackBW =parcel.readInt();
        mDownload_max =parcel.readInt();
        mDeviceType =parcel.readInt();
        mBatteryLevel =parcel.readInt();
        mStorage = parcel.readInt();
        mExpiryPeriod = parcel.readInt();
    }

    public static final Creator<DownloadConfig> CREATOR = new Creator<DownloadConfig>() {
        @Override
        public DownloadConfig createFromParcel(Parcel in) {
            return new DownloadConfig(in);
        }

        @Override
        public DownloadConfig[] newArray(int size) {
            return new DownloadConfig[size];
        }
    };

}
