package com.cydara.ott.overseas.global;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cydara.backend.BackendServer;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Starts the backend stand-in on a free loopback port and points the app's base-URL setting at it;
 * waits for backend answers while idling the main looper.
 */
public class TestBackend {

    public static final String EMAIL = "viewer@example.com";
    public static final String PASSWORD = "harbour123";

    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start();
        PreferencesController.getInstance().setBaseUrl(server.getBaseUrl());
        return server;
    }

    /** The first answer of the call that is not LOADING. */
    public static ObjectResponse await(LiveData<ObjectResponse> call) {
        AtomicReference<ObjectResponse> answer = new AtomicReference<>();
        call.observeForever(response -> {
            if (response.getNetworkStatus() != NetworkStatus.LOADING && answer.get() == null) {
                answer.set(response);
            }
        });
        return await(answer::get);
    }

    /** Idles the main looper until the value is there (10 s at most). */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (value.get() != null) {
                return value.get();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("No answer from the backend");
        return null;
    }
}
