/*
 * Checks the replies of the video heartbeat sent through MediaAPI to a local backend server. The
 * test logs in first to get a session token. It then sends heartbeats through beat for a first
 * device, a second device, the first device again and an unknown token. Finally it stops the
 * server and sends one more.
 */
package com.cydara.media.api;

import static org.junit.Assert.assertEquals;

import com.cydara.backend.BackendServer;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.network.NetworkRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The video heartbeat against the backend stand-in: one device per member plays, a second one is
 * refused, an unknown member is kicked out.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaAPITest {

    /**
     * The callback stores the status in an AtomicReference, and the reference's getter is handed
     * to TestBackend.await to obtain it; every call passes the same 60_000.
     */
    private static MediaAPI.HeartBeatStatus beat(String token, String uuid) {
        AtomicReference<MediaAPI.HeartBeatStatus> status = new AtomicReference<>();
        MediaAPI.requestVideoHeartBeat(status::set, token, uuid, 60_000);
        return TestBackend.await(status::get);
    }

    @Test
    public void heartbeatAllowsOneDevicePerMember() throws Exception {
        BackendServer server = TestBackend.start();
        MediaAPI.init(false, server.getBaseUrl());
        User user = (User) TestBackend.await(NetworkRepository.getInstance()
                .login(TestBackend.EMAIL, TestBackend.PASSWORD)).getObject();

        assertEquals(MediaAPI.HeartBeatStatus.NORMAL, beat(user.getSessionToken(), "phone"));
        // Same member and token but a different uuid while "phone" holds the slot, so this one is
        // refused.
        assertEquals(MediaAPI.HeartBeatStatus.USAGE_EXCEED_LIMIT, beat(user.getSessionToken(), "tablet"));
        // The first device is still accepted after the refusal, so a refused second device does
        // not take the slot from it.
        assertEquals(MediaAPI.HeartBeatStatus.NORMAL, beat(user.getSessionToken(), "phone"));
        assertEquals(MediaAPI.HeartBeatStatus.KICK_OUT, beat("no-such-token", "phone"));
        // Once the server is stopped, the heartbeat reports NETWORK_ERROR through the callback
        // instead of throwing.
        server.stop();
        assertEquals(MediaAPI.HeartBeatStatus.NETWORK_ERROR, beat(user.getSessionToken(), "phone"));
    }
}
