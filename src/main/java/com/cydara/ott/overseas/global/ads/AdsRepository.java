/*
 * Hands each caller a new LiveData that starts as LOADING and is later posted as SUCCESS by a task
 * on one shared background thread.
 */
package com.cydara.ott.overseas.global.ads;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.enums.TypeResponse;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The device's advertising id, looked up off the main thread (as Play services require) and
 * answered as GET_AD_ID with its AdvertisingIdClient.Info.
 */
public class AdsRepository {

    private static final AdsRepository instance = new AdsRepository();
    /**
     * A single thread, so lookups from several callers run one after another in call order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static AdsRepository getInstance() {
        return instance;
    }

    public LiveData<ObjectResponse> getAdvertInfo(Context context) {
        MutableLiveData<ObjectResponse> data = new MutableLiveData<>(
                new ObjectResponse(NetworkStatus.LOADING, null, TypeResponse.GET_AD_ID));
        // Only the application context goes to the background task, so the task holds no activity
        // while it waits.
        Context app = context.getApplicationContext();
        // postValue rather than setValue, since this runs off the main thread.
        executor.execute(() -> data.postValue(new ObjectResponse(NetworkStatus.SUCCESS,
                AdvertisingIdClient.getAdvertisingIdInfo(app), TypeResponse.GET_AD_ID)));
        return data;
    }
}
