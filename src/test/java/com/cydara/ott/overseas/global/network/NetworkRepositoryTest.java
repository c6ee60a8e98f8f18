package com.cydara.ott.overseas.global.network;

import static com.cydara.ott.overseas.global.TestBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.backend.BackendServer;
import com.cydara.go.AsyncTask;
import com.cydara.go.Enum;
import com.cydara.go.Go;
import com.cydara.go.bean.Episode;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.HotSearchResult;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.SearchNameKeyPair;
import com.cydara.go.bean.SearchResult;
import com.cydara.go.bean.Video;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.db.DataRepository;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.enums.TypeResponse;
import com.cydara.ott.overseas.global.network.model.AddHistory;
import com.cydara.ott.overseas.global.network.model.GooglePurchaseRecord;
import com.cydara.ott.overseas.global.network.model.SuccessResponse;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * NetworkRepository (and the Go SDK's calls) against the running backend stand-in: per call group
 * a good call and an error code that the app handles.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRepositoryTest {

    /**
     * Error code the backend answers when a call needs a session the app does not hold.
     */
    private static final String SESSION_EXPIRED = "S_00000001";

    /**
     * Singleton shared by every test, so setUp must point its base URL at the new server before
     * any call.
     */
    private final NetworkRepository repository = NetworkRepository.getInstance();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // TestBackend.start writes the server's base URL into PreferencesController, so it has to
        // run before the first request.
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asserting success here makes a failed sign-in stop the test at this point rather than in a
     * later assertion.
     */
    private void signIn() {
        assertEquals(NetworkStatus.SUCCESS, await(repository.login(TestBackend.EMAIL, TestBackend.PASSWORD)).getNetworkStatus());
    }

    /**
     * The type names which call produced the answer, so a matching code from another call still
     * fails.
     */
    private static void assertError(String code, TypeResponse type, ObjectResponse response) {
        assertEquals(NetworkStatus.ERROR, response.getNetworkStatus());
        assertEquals(type, response.getTypeResponse());
        assertEquals(code, response.getErrorCode());
    }

    @Test
    public void signInKeepsTheSessionUntilLogout() {
        // A wrong password is refused with A_00000001 and leaves the repository signed out.
        assertError("A_00000001", TypeResponse.LOGIN, await(repository.login(TestBackend.EMAIL, "wrong")));
        assertFalse(repository.isLogin());

        ObjectResponse response = await(repository.login(TestBackend.EMAIL, TestBackend.PASSWORD));
        User user = (User) response.getObject();
        assertTrue(repository.isLogin());
        // The token in the answer is the one DataRepository now keeps for later calls.
        assertEquals(user.getSessionToken(), DataRepository.getInstance().getUser().getValue().getSessionToken());
        // The SDK config lists exactly one subscribed library, id 2.
        assertEquals(Collections.singletonList(2), Go.goConfig.getUserSubscribedLibConfig().getLibIds());
        assertFalse(user.isFree());

        await(repository.logout());
        assertFalse(repository.isLogin());
        // Logout also clears the Go SDK's config, not only the local sign-in state.
        assertNull(Go.goConfig);
        // The token the backend issued is gone with the logout.
        DataRepository.getInstance().updateUser(user, null);
        assertError(SESSION_EXPIRED, TypeResponse.GET_USER_PROFILE, await(repository.getUserProfile()));
    }

    @Test
    public void profileEditsAreKept() {
        // Before signIn no session exists, so the profile is refused.
        assertError(SESSION_EXPIRED, TypeResponse.GET_USER_PROFILE, await(repository.getUserProfile()));
        signIn();
        // The map holds only the field being changed; the contact email is left as it was.
        ObjectResponse edited = await(repository.updateUserProfile(Collections.singletonMap("personalStatus", "On a train")));
        assertEquals(NetworkStatus.SUCCESS, edited.getNetworkStatus());
        // A contact email that is not an address is refused with A_00000010 and does not end the
        // session.
        assertError("A_00000010", TypeResponse.UPDATE_USER_PROFILE,
                await(repository.updateUserProfile(Collections.singletonMap("contactEmail", "not-an-email"))));

        User user = (User) await(repository.getUserProfile()).getObject();
        assertEquals("On a train", user.getCustomer().getPersonalStatus());
        // The rejected edit left the address from the account data unchanged.
        assertEquals("viewer@example.com", user.getCustomer().getContactEmail());
        // After getUserProfile the profile cached in PreferencesController carries the edit too.
        assertEquals("On a train", PreferencesController.getInstance().getProfile().getData().getCustomer().getPersonalStatus());
        assertTrue(repository.isLogin());
    }

    @Test
    public void restoreWithoutAStorePurchaseRestoresNothing() {
        ArrayList<GooglePurchaseRecord> records = new ArrayList<>();
        records.add(new GooglePurchaseRecord("token-1", "drama_plus_monthly"));
        assertError(SESSION_EXPIRED, TypeResponse.RESTORE_PURCHASE_V2, await(repository.restorePurchaseV2(records)));
        signIn();
        ObjectResponse response = await(repository.restorePurchaseV2(records));
        // Signed in, the call completes, but data.success is false because the store record
        // restores nothing.
        assertFalse(((SuccessResponse) response.getObject()).getData().success);
    }

    @Test
    public void searchFiltersByKeywordAndLanguage() {
        // The backend's data puts Harbour Lights first among hot searches and offers three audio
        // entries.
        HotSearchResult hot = (HotSearchResult) await(repository.getHotSearch()).getObject();
        assertEquals("Harbour Lights", hot.getHotSearch().get(0).getDisplayName());
        assertEquals(3, hot.getAudio().size());

        // With a null filter the keyword matches names: "detectives" finds only programme 102.
        SearchResult byName = (SearchResult) await(repository.search(new SearchNameKeyPair("Detectives", "detectives"), null, 0)).getObject();
        assertEquals(1, byName.getProgramme().size());
        assertEquals(Integer.valueOf(102), byName.getProgramme().get(0).getProgrammeId());
        // With the "audio" filter the key "eng" matches the two programmes that have English
        // audio.
        SearchResult byAudio = (SearchResult) await(repository.search(new SearchNameKeyPair("English", "eng"), "audio", 0)).getObject();
        assertEquals(2, byAudio.getProgramme().size());
        // An empty keyword is refused with G_00000001.
        assertError("G_00000001", TypeResponse.GET_SEARCH_RESULTS, await(repository.search(new SearchNameKeyPair("", ""), null, 0)));

        // The last search comes first: English was searched after Detectives, and the failed empty
        // search does not take the first place.
        List<SearchNameKeyPair> record = Go.getSearchRecord();
        assertEquals("English", record.get(0).getDisplayName());
        assertEquals("Detectives", record.get(1).getDisplayName());
        // Entries are removed by display name, which moves Detectives to the front.
        Go.deleteSearchRecord("English");
        assertEquals("Detectives", Go.getSearchRecord().get(0).getDisplayName());
    }

    @Test
    public void autocompleteOffersMatchingNames() {
        AtomicReference<String[]> names = new AtomicReference<>();
        AtomicReference<Enum.Error> error = new AtomicReference<>();
        // The callback only stores what it gets, so TestBackend.await can poll the references
        // while idling the looper.
        AsyncTask.GoCallback<String[]> callback = new AsyncTask.GoCallback<String[]>() {
            @Override
            public void onSuccess(String[] response) {
                names.set(response);
            }

            @Override
            public void onError(Enum.Error e) {
                error.set(e);
            }
        };
        // The upper-case prefix still finds both names that contain "Harbour".
        Go.getAutocomplete("HARB", callback);
        assertArrayEquals(new String[]{"Harbour Lights", "The Last Harbour Express"}, TestBackend.await(names::get));
        // Stopping the server makes the next request fail, so the callback's onError path is
        // taken.
        server.stop();
        Go.getAutocomplete("harb", callback);
        // Only a non-null message is required, not a particular error.
        assertTrue(TestBackend.await(error::get).getMessage() != null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void favouritesAreKept() {
        assertError(SESSION_EXPIRED, TypeResponse.ADD_TO_FAVORITES, await(repository.addToFavorites(101)));
        signIn();
        // 103 is added before 101; both stay and 103 comes first in the list.
        await(repository.addToFavorites(103));
        await(repository.addToFavorites(101));
        List<Programme> favourites = (List<Programme>) await(repository.getFavorites("en")).getObject();
        assertEquals(Integer.valueOf(103), favourites.get(0).getProgrammeId());
        assertEquals(2, favourites.size());

        // After 103 is deleted, 101 is the only favourite left.
        await(repository.deleteFromFavorite(103));
        favourites = (List<Programme>) await(repository.getFavorites("en")).getObject();
        assertEquals(Integer.valueOf(101), favourites.get(0).getProgrammeId());
        assertEquals(1, favourites.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void watchHistoryIsKept() {
        assertError(SESSION_EXPIRED, TypeResponse.ADD_HISTORY, await(repository.addHistory(new AddHistory(101, 1012, 5012, 300.5))));
        signIn();
        await(repository.addHistory(new AddHistory(101, 1012, 5012, 300.5)));
        // The second report for the same episode replaces the first rather than adding a row, so
        // 640.0 wins over 300.5.
        await(repository.addHistory(new AddHistory(101, 1012, 5012, 640.0)));
        List<EpisodeHistory> history = (List<EpisodeHistory>) await(repository.getEpisodeHistory(101)).getObject();
        assertEquals(1, history.size());
        assertEquals(Integer.valueOf(1012), history.get(0).getEpisodeId());
        assertEquals(640.0, history.get(0).getLastViewDuration(), 0);
        // The total length of 1480.0 comes from the backend's episode data, not from the report.
        assertEquals(1480.0, history.get(0).getDuration(), 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadNeedsTheEpisodesLibrary() {
        assertError(SESSION_EXPIRED, TypeResponse.POST_DOWNLOAD_CHECKOUT_BY_VIDEO_ID, await(repository.getVideoDownload(5011, "high")));
        signIn();
        // Movie Premium (library 3) is not among the user's subscriptions.
        assertError("S_00001003", TypeResponse.POST_DOWNLOAD_CHECKOUT_BY_VIDEO_ID, await(repository.getVideoDownload(5031, "high")));

        ObjectResponse response = await(repository.getVideoDownload(5022, "high"));
        // A successful checkout is typed GET_VIDEO_DOWNLOAD, unlike its
        // POST_DOWNLOAD_CHECKOUT_BY_VIDEO_ID error.
        assertEquals(TypeResponse.GET_VIDEO_DOWNLOAD, response.getTypeResponse());
        Video video = (Video) response.getObject();
        assertEquals(1, video.getVideoPaths().size());
        assertTrue(video.getVideoPaths().get(0).getUrl().startsWith(server.getBaseUrl()));
        assertEquals("chi", video.getVideoSubtitles().get(0).getSubtitleLanguage());

        List<Episode> downloads = (List<Episode>) await(repository.getVideoDownloadListByProgrammeId(102)).getObject();
        assertEquals(Integer.valueOf(5022), downloads.get(0).getVideoId());
        // Expiry is in epoch seconds, hence the milliseconds divided by 1000.
        assertTrue(downloads.get(0).getExpiryTime() > System.currentTimeMillis() / 1000);
        await(repository.deleteVideoByVideoId(5022));
        // Deleting video 5022 empties programme 102's download list.
        assertTrue(((List<Episode>) await(repository.getVideoDownloadListByProgrammeId(102)).getObject()).isEmpty());
    }
}
