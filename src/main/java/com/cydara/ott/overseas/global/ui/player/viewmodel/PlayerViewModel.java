/*
 * Keeps the player screen's state in LiveData holders and plain fields held by a ViewModel, and
 * passes the screen's requests on to the NetworkRepository singleton. The LiveData getters return
 * the mutable holders themselves, so the screen both sets and observes values through them. Each
 * request method pulls the needed id from its bean and returns the repository's LiveData for the
 * screen to observe. Grid paging turns a page number into an offset here.
 */
package com.cydara.ott.overseas.global.ui.player.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.cydara.go.bean.Episode;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.Video;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

import java.util.List;

/**
 * The player screen's state across configuration changes (the programme, the episode playing,
 * the chosen subtitle index and audio language, where to start) and its backend calls.
 */
public class PlayerViewModel extends ViewModel {

    /** Episodes in a page of the list (the screen asks for the first page only). */
    private static final int LIST_PAGE_SIZE = 100;
    /** Episodes in a page of the grid. */
    private static final int GRID_PAGE_SIZE = 12;

    private final MutableLiveData<Programme> movieDetails = new MutableLiveData<>();
    private final MutableLiveData<Episode> movieEpisode = new MutableLiveData<>();
    private final MutableLiveData<Integer> subtitle = new MutableLiveData<>();
    private final MutableLiveData<String> audioLanguage = new MutableLiveData<>();
    /**
     * One shared repository instance, fetched when the view model is made.
     */
    private final NetworkRepository repository = NetworkRepository.getInstance();
    private double currentPosition;
    private boolean savePosition;
    private Episode nextEpisode;
    private Video video;

    public MutableLiveData<Programme> getMovieDetails() {
        return movieDetails;
    }

    public MutableLiveData<Episode> getMovieEpisode() {
        return movieEpisode;
    }

    /** The index of the chosen subtitle in the video's subtitles; -1 for none. */
    public MutableLiveData<Integer> getSubtitle() {
        return subtitle;
    }

    public MutableLiveData<String> getAudioLanguage() {
        return audioLanguage;
    }

    /**
     * Overloads the getter above. This one asks the repository for the programme's details by its
     * programme id and does not touch the movieDetails holder.
     */
    public LiveData<ObjectResponse> getMovieDetails(Programme programme) {
        return repository.getMovieDetails(programme.getProgrammeId());
    }

    public LiveData<ObjectResponse> getEpisodeList(Programme programme, int offset) {
        // Always asks for LIST_PAGE_SIZE episodes starting at the given offset.
        return repository.getEpisodeList(programme.getProgrammeId(), offset, LIST_PAGE_SIZE);
    }

    public LiveData<ObjectResponse> getEpisodeListGrid(Programme programme, int page) {
        // Pages are zero-based: page 0 is offset 0, and page 2 is offset 24, each page covering 12
        // episodes.
        return getEpisodeListGrid(programme, page * GRID_PAGE_SIZE, GRID_PAGE_SIZE);
    }

    /**
     * The same repository call as getEpisodeList, but with an offset and limit the caller chooses.
     */
    public LiveData<ObjectResponse> getEpisodeListGrid(Programme programme, int offset, int limit) {
        return repository.getEpisodeList(programme.getProgrammeId(), offset, limit);
    }

    public LiveData<ObjectResponse> getEpisodeHistory(Integer programmeId) {
        return repository.getEpisodeHistory(programmeId);
    }

    /**
     * Looks up by the episode's video id, not its episode id, and passes the quality string
     * through unchanged.
     */
    public LiveData<ObjectResponse> getVideo(Episode episode, String quality) {
        return repository.getVideo(episode.getVideoId(), quality);
    }

    public LiveData<ObjectResponse> getVideoPlay(Integer videoId) {
        return repository.getVideoPlay(videoId);
    }

    public LiveData<ObjectResponse> loadNextEpisode(Integer programmeId, Integer episodeId) {
        // Passes both ids through so the repository can find the episode after episodeId in the
        // programme.
        return repository.getNextEpisode(programmeId, episodeId);
    }

    public LiveData<ObjectResponse> initHeartbeat(String heartbeatToken) {
        return repository.initHeartbeat(heartbeatToken);
    }

    public LiveData<ObjectResponse> pingHeartbeat(String heartbeatToken) {
        return repository.pingHeartbeat(heartbeatToken);
    }

    public LiveData<ObjectResponse> getPremiumPoster(List<Integer> libIds, String altLangId) {
        return repository.getPremiumPoster(libIds, altLangId);
    }

    /** Where to start the episode, in seconds. */
    public double getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(double currentPosition) {
        // Only stored here; the screen decides when it changes.
        this.currentPosition = currentPosition;
    }

    public boolean isSavePosition() {
        return savePosition;
    }

    public void setSavePosition(boolean savePosition) {
        this.savePosition = savePosition;
    }

    public Episode getNextEpisode() {
        return nextEpisode;
    }

    public void setNextEpisode(Episode nextEpisode) {
        this.nextEpisode = nextEpisode;
    }

    public void setVideo(Video video) {
        this.video = video;
    }
}
