package com.cydara.ott.overseas.global.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cydara.ott.overseas.global.db.entity.User;
import com.google.gson.Gson;

/**
 * The app's local store of the signed-in user: kept on the device and observed as LiveData.
 * An empty store (no user) means signed out.
 */
public class DataRepository {

    private static final String KEY_USER = "user";
    private static DataRepository instance;

    private final SharedPreferences store;
    private final MutableLiveData<User> user = new MutableLiveData<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    private DataRepository(Context context) {
        store = context.getSharedPreferences("data_repository", Context.MODE_PRIVATE);
        user.setValue(gson.fromJson(store.getString(KEY_USER, null), User.class));
    }

    public static void init(Context context) {
        instance = new DataRepository(context.getApplicationContext());
    }

    public static DataRepository getInstance() {
        return instance;
    }

    public LiveData<User> getUser() {
        return user;
    }

    /**
     * Stores the user (null clears it), then runs the callback, if any, on the main thread.
     */
    public void updateUser(User newUser, Runnable callback) {
        store.edit().putString(KEY_USER, newUser == null ? null : gson.toJson(newUser)).commit();
        Runnable apply = () -> {
            user.setValue(newUser);
            if (callback != null) {
                callback.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            main.post(apply);
        }
    }
}
