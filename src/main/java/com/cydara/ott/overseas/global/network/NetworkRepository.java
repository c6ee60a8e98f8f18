/*
 * Sends each backend request through one shared OkHttpClient and reports it through a fresh
 * LiveData: call creates the holder in LOADING, send adds the stored session token and enqueues
 * the request, and the OkHttp callback posts SUCCESS or ERROR into that holder. Gson parses each
 * reply into the class or List type the public method names, and an optional map function can turn
 * it first. Calls that return a profile go through storeUser, which writes the profile, the stored
 * User and Go's library config, so later requests send the new token. Video checkouts chain two
 * requests into one LiveData.
 */
package com.cydara.ott.overseas.global.network;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cydara.go.Go;
import com.cydara.go.GoConfig;
import com.cydara.go.bean.Episode;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.Geo;
import com.cydara.go.bean.HotSearchResult;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.SearchNameKeyPair;
import com.cydara.go.bean.SearchResult;
import com.cydara.go.bean.Video;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.db.DataRepository;
import com.cydara.ott.overseas.global.db.entity.User;
import com.cydara.ott.overseas.global.enums.NetworkStatus;
import com.cydara.ott.overseas.global.enums.TypeResponse;
import com.cydara.ott.overseas.global.network.model.AddHistory;
import com.cydara.ott.overseas.global.network.model.ErrorModel;
import com.cydara.ott.overseas.global.network.model.GooglePurchaseRecord;
import com.cydara.ott.overseas.global.network.model.OneMoreSuccessResponce;
import com.cydara.ott.overseas.global.network.model.PosterModel;
import com.cydara.ott.overseas.global.network.model.Subscription;
import com.cydara.ott.overseas.global.network.model.SuccessResponse;
import com.cydara.ott.overseas.global.network.model.UserModel;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's calls to its backend. Each call starts at once and answers through a LiveData that
 * holds LOADING, then SUCCESS with the reply's object or ERROR with the backend's code and message.
 * The base URL is PreferencesController's; signed-in calls send the stored session token.
 */
public class NetworkRepository {

    private static final NetworkRepository instance = new NetworkRepository();
    /**
     * Content type of the bodies built by jsonBody.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client and one Gson are shared by every request this singleton sends.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public static NetworkRepository getInstance() {
        return instance;
    }

    public boolean isLogin() {
        // TextUtils.isEmpty treats both a null and an empty token as signed out.
        return !TextUtils.isEmpty(getUser().getSessionToken());
    }

    /** The stored user, or an empty (signed-out) one. */
    public User getUser() {
        // The DataRepository's LiveData may not hold a value yet; callers then get a fresh User
        // instead of null, so getSessionToken can be called without a null check.
        User user = DataRepository.getInstance().getUser().getValue();
        return user == null ? new User() : user;
    }

    /** Signs in; on success the user and its session token are stored. */
    public LiveData<ObjectResponse> login(String email, String password) {
        FormBody body = new FormBody.Builder().add("email", email).add("password", password).build();
        // The token stored is the one carried in the login reply, since no user is signed in yet.
        return call(TypeResponse.LOGIN, post("login", body), UserModel.class,
                (UserModel model) -> storeUser(model, model.getSessionToken()));
    }

    /** Ends the session on the backend and clears the stored user, whatever the backend answers. */
    public LiveData<ObjectResponse> logout() {
        // The header is built from the stored token here, before the user is cleared below,
        // because send reads the stored user again when it runs.
        Request.Builder request = post("logout", new FormBody.Builder().build())
                .header("Authorization", "Bearer " + getUser().getSessionToken());
        // The config and the stored user are cleared at once, so the app counts as signed out even
        // if the request fails.
        Go.goConfig = null;
        DataRepository.getInstance().updateUser(null, null);
        return call(TypeResponse.LOGOUT, request, SuccessResponse.class, null);
    }

    /** Answers with the stored User, refreshed from the backend. */
    public LiveData<ObjectResponse> getUserProfile() {
        // The token is read now so that storeUser keeps the token that sent the request alongside
        // the refreshed profile.
        String token = getUser().getSessionToken();
        return call(TypeResponse.GET_USER_PROFILE, get(url("user/profile")), UserModel.class,
                (UserModel model) -> storeUser(model, token));
    }

    /** Changes the given profile fields (as the backend names them); answers with the stored User. */
    public LiveData<ObjectResponse> updateUserProfile(Map<String, String> fields) {
        // As in getUserProfile, the current token is kept with the changed profile.
        String token = getUser().getSessionToken();
        return call(TypeResponse.UPDATE_USER_PROFILE, post("user/profile", jsonBody(fields)), UserModel.class,
                (UserModel model) -> storeUser(model, token));
    }

    /** Where the device is, and whether the service is offered there. */
    public LiveData<ObjectResponse> getGeo() {
        return call(TypeResponse.GET_GEO, get(url("geo")), Geo.class, null);
    }

    /** Uploads the picture file as the customer's avatar or cover field; answers with the stored User. */
    public LiveData<ObjectResponse> uploadProfileImage(String field, String path) {
        String token = getUser().getSessionToken();
        // The field travels in the query string and the file is the whole JPEG body, not a
        // multipart form; send adds the auth header.
        Request.Builder request = new Request.Builder().url(url("user/profile/image").addQueryParameter("field", field).build())
                .post(RequestBody.create(MediaType.get("image/jpeg"), new File(path)));
        return call(TypeResponse.UPDATE_USER_PROFILE, request, UserModel.class, (UserModel model) -> storeUser(model, token));
    }

    public LiveData<ObjectResponse> changePassword(String oldPassword, String newPassword) {
        FormBody body = new FormBody.Builder().add("oldPassword", oldPassword).add("newPassword", newPassword).build();
        return call(TypeResponse.CHANGE_PASSWORD, post("user/password", body), SuccessResponse.class, null);
    }

    /** The episodes the user watched, the latest first. */
    public LiveData<ObjectResponse> getRecentlyWatched() {
        return call(TypeResponse.GET_RECENTLY_WATCHED, get(url("history/recent")), listOf(EpisodeHistory.class), null);
    }

    public LiveData<ObjectResponse> restorePurchaseV2(ArrayList<GooglePurchaseRecord> records) {
        return call(TypeResponse.RESTORE_PURCHASE_V2, post("purchase/restore", jsonBody(records)),
                SuccessResponse.class, null);
    }

    public LiveData<ObjectResponse> getHotSearch() {
        return call(TypeResponse.GET_HOT_SEARCH, get(url("search/hot")), HotSearchResult.class, null);
    }

    /**
     * One page of programmes that match the pair's key: by name, or with type "audio" or "subtitle"
     * by language. A search that is answered joins Go's record of recent searches.
     */
    public LiveData<ObjectResponse> search(SearchNameKeyPair pair, String type, int page) {
        // keyword and page are always sent; type only when given, so a null type is a plain name
        // search.
        HttpUrl.Builder url = url("search").addQueryParameter("keyword", pair.getSearchKey())
                .addQueryParameter("page", String.valueOf(page));
        if (type != null) {
            url.addQueryParameter("type", type);
        }
        // The record is added on the OkHttp callback thread and only after a successful reply; a
        // failed search adds nothing.
        return call(TypeResponse.GET_SEARCH_RESULTS, get(url), SearchResult.class, (SearchResult result) -> {
            Go.addSearchRecord(pair);
            return result;
        });
    }

    public LiveData<ObjectResponse> getFavorites(String langIdentifier) {
        return call(TypeResponse.GET_FAVORITES, get(url("favorites").addQueryParameter("lang", langIdentifier)),
                listOf(Programme.class), null);
    }

    public LiveData<ObjectResponse> addToFavorites(Integer programmeId) {
        return call(TypeResponse.ADD_TO_FAVORITES, post("favorites/add", idBody("programmeId", programmeId)),
                SuccessResponse.class, null);
    }

    public LiveData<ObjectResponse> deleteFromFavorite(Integer programmeId) {
        return call(TypeResponse.DELETE_FAVORITES, post("favorites/delete", idBody("programmeId", programmeId)),
                SuccessResponse.class, null);
    }

    public LiveData<ObjectResponse> getEpisodeHistory(Integer programmeId) {
        return call(TypeResponse.GET_EPISODE_HISTORY,
                get(url("history").addQueryParameter("programmeId", String.valueOf(programmeId))),
                listOf(EpisodeHistory.class), null);
    }

    public LiveData<ObjectResponse> addHistory(AddHistory history) {
        return call(TypeResponse.ADD_HISTORY, post("history", jsonBody(history)), SuccessResponse.class, null);
    }

    /** The user's downloads of the programme's episodes, with their expiry. */
    public LiveData<ObjectResponse> getVideoDownloadListByProgrammeId(Integer programmeId) {
        return call(TypeResponse.GET_VIDEO_DOWNLOAD_LIST_BY_PROGRAMME_ID,
                get(url("video/download/list").addQueryParameter("programmeId", String.valueOf(programmeId))),
                listOf(Episode.class), null);
    }

    /** Checks the video out for download, then answers with the video at that quality. */
    public LiveData<ObjectResponse> getVideoDownload(Integer videoId, String quality) {
        return checkoutVideo("checkout/download", TypeResponse.POST_DOWNLOAD_CHECKOUT_BY_VIDEO_ID,
                TypeResponse.GET_VIDEO_DOWNLOAD, videoId, quality);
    }

    /** Checks the video out for streaming, then answers with the video at that quality. */
    public LiveData<ObjectResponse> getVideo(Integer videoId, String quality) {
        return checkoutVideo("checkout/video", TypeResponse.POST_VIDEO_CHECKOUT_BY_VIDEO_ID,
                TypeResponse.GET_VIDEO, videoId, quality);
    }

    /** Checks a downloaded video out for playing; the answer's video carries a heartbeat token. */
    public LiveData<ObjectResponse> getVideoPlay(Integer videoId) {
        // Playing always asks for "high" quality and shares the streaming checkout path; only the
        // types on its replies differ.
        return checkoutVideo("checkout/video", TypeResponse.POST_VIDEO_PLAY_CHECKOUT_BY_VIDEO_ID,
                TypeResponse.GET_VIDEO_PLAY, videoId, "high");
    }

    private LiveData<ObjectResponse> checkoutVideo(String checkoutPath, TypeResponse checkoutType, TypeResponse type,
                                                   Integer videoId, String quality) {
        // One holder serves both steps, starting as LOADING under the final type.
        MutableLiveData<ObjectResponse> data = loading(type);
        // The checkout reply is parsed only to confirm success; a checkout error is posted under
        // checkoutType, and the video request runs only after success, its result or error posted
        // under type. E.g. an ERROR typed POST_VIDEO_CHECKOUT_BY_VIDEO_ID from getVideo means the
        // video request was never sent.
        send(post(checkoutPath, idBody("videoId", videoId)), SuccessResponse.class, data, checkoutType,
                checkout -> send(get(url("video").addQueryParameter("videoId", String.valueOf(videoId))
                                .addQueryParameter("quality", quality)),
                        Video.class, data, type, video -> data.postValue(new ObjectResponse(NetworkStatus.SUCCESS, video, type))));
        return data;
    }

    public LiveData<ObjectResponse> getMovieDetails(Integer programmeId) {
        return call(TypeResponse.GET_MOVIE_DETAILS,
                get(url("programme").addQueryParameter("programmeId", String.valueOf(programmeId))), Programme.class, null);
    }

    /** The programme's episodes from offset, at most limit of them. */
    public LiveData<ObjectResponse> getEpisodeList(Integer programmeId, int offset, int limit) {
        // offset and limit page through the list, e.g. offset 20 with limit 10 asks for the 21st
        // to 30th episodes.
        return call(TypeResponse.GET_EPISODE_LIST, get(url("episodes")
                        .addQueryParameter("programmeId", String.valueOf(programmeId))
                        .addQueryParameter("offset", String.valueOf(offset))
                        .addQueryParameter("limit", String.valueOf(limit))),
                listOf(Episode.class), null);
    }

    public LiveData<ObjectResponse> getNextEpisode(Integer programmeId, Integer episodeId) {
        return call(TypeResponse.GET_NEXT_EPISODE, get(url("episode/next")
                        .addQueryParameter("programmeId", String.valueOf(programmeId))
                        .addQueryParameter("episodeId", String.valueOf(episodeId))),
                Episode.class, null);
    }

    public LiveData<ObjectResponse> initHeartbeat(String heartbeatToken) {
        return call(TypeResponse.INIT_HEARTBEAT, post("heartbeat/init", idBody("heartbeatToken", heartbeatToken)),
                OneMoreSuccessResponce.class, null);
    }

    public LiveData<ObjectResponse> pingHeartbeat(String heartbeatToken) {
        return call(TypeResponse.PING_HEARTBEAT, post("heartbeat/ping", idBody("heartbeatToken", heartbeatToken)),
                OneMoreSuccessResponce.class, null);
    }

    /** The campaigns that unlock any of the libraries. */
    public LiveData<ObjectResponse> getPremiumPoster(List<Integer> libIds, String altLangId) {
        // The ids are sent comma-joined in one parameter, e.g. [3, 7] becomes "3,7"; an empty list
        // sends an empty value.
        return call(TypeResponse.GET_POSTER, get(url("poster").addQueryParameter("libIds", TextUtils.join(",", libIds))
                .addQueryParameter("lang", altLangId)), PosterModel.class, null);
    }

    public LiveData<ObjectResponse> deleteVideoByVideoId(int videoId) {
        return call(TypeResponse.DELETE_VIDEO, post("video/download/delete", idBody("videoId", videoId)),
                SuccessResponse.class, null);
    }

    /** Stores the profile and the user with this session token; answers with the stored User. */
    private User storeUser(UserModel model, String sessionToken) {
        // Runs on the OkHttp callback thread, as the map function given to call.
        PreferencesController.getInstance().setProfile(model);
        User user = new User();
        user.setSessionToken(sessionToken);
        user.setCustomer(model.getData().getCustomer());
        user.setSubscription(model.getData().getSubscriptions());
        List<Integer> libIds = new ArrayList<>();
        // Each lib string must be a decimal number or Integer.valueOf throws; ids shared between
        // subscriptions are kept twice, e.g. libs ["3","7"] and ["7"] give [3, 7, 7].
        for (Subscription subscription : model.getData().getSubscriptions()) {
            for (String lib : subscription.getLib()) {
                libIds.add(Integer.valueOf(lib));
            }
        }
        // Go's config is replaced as a whole by the libraries this reply grants.
        Go.goConfig = new GoConfig(libIds);
        DataRepository.getInstance().updateUser(user, null);
        return user;
    }

    private HttpUrl.Builder url(String path) {
        // newBuilder resolves the path against the base URL, so the path replaces the base's last
        // segment unless the base ends with a slash; a base that does not parse makes HttpUrl.get
        // throw.
        return HttpUrl.get(PreferencesController.getInstance().getBaseUrl()).newBuilder(path);
    }

    private Request.Builder get(HttpUrl.Builder url) {
        return new Request.Builder().url(url.build());
    }

    private Request.Builder post(String path, RequestBody body) {
        return new Request.Builder().url(url(path).build()).post(body);
    }

    private RequestBody jsonBody(Object object) {
        return RequestBody.create(JSON, gson.toJson(object));
    }

    private static RequestBody idBody(String name, Object id) {
        // String.valueOf turns a null id into the text "null".
        return new FormBody.Builder().add(name, String.valueOf(id)).build();
    }

    private static Type listOf(Class<?> type) {
        // A parameterized List type lets Gson build elements of the given class instead of generic
        // maps.
        return TypeToken.getParameterized(List.class, type).getType();
    }

    private static MutableLiveData<ObjectResponse> loading(TypeResponse type) {
        // Each holder starts as LOADING, so an observer added right away sees that state before
        // any reply.
        return new MutableLiveData<>(new ObjectResponse(NetworkStatus.LOADING, null, type));
    }

    /** Sends the request; the reply, turned by map when given, is the SUCCESS object. */
    @SuppressWarnings("unchecked")
    private <T> LiveData<ObjectResponse> call(TypeResponse type, Request.Builder request, Type resultType,
                                              Function<T, Object> map) {
        MutableLiveData<ObjectResponse> data = loading(type);
        // postValue is needed because the callback runs on an OkHttp thread; with no map the
        // parsed reply is posted as it is, otherwise map's result, e.g. storeUser's User in place
        // of the UserModel.
        send(request, resultType, data, type, result -> data.postValue(new ObjectResponse(
                NetworkStatus.SUCCESS, map == null ? result : map.apply((T) result), type)));
        return data;
    }

    /**
     * Sends the request with the session token; a reply is handed to next, an error posted under
     * the given type.
     */
    private void send(Request.Builder request, Type resultType, MutableLiveData<ObjectResponse> data,
                      TypeResponse type, Consumer<Object> next) {
        // The token is read when the request is sent; a null token adds no header and leaves any
        // header the caller set, as logout does.
        String token = getUser().getSessionToken();
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure such as no connection or a timeout has no backend code, so
                // the error carries a null code and the exception's message.
                data.postValue(new ObjectResponse(type, new ErrorModel(null, e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read in full here and used for either
                // outcome.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    // A non-2xx reply is parsed as the backend's error model; a body that is not
                    // such JSON makes Gson throw here.
                    data.postValue(new ObjectResponse(type, gson.fromJson(body, ErrorModel.class)));
                } else {
                    // A successful reply is parsed into resultType, a class or a List type, and
                    // handed to next.
                    next.accept(gson.fromJson(body, resultType));
                }
            }
        });
    }
}
