package com.cydara.ott.overseas.global.ui.search.results.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.cydara.go.bean.SearchNameKeyPair;
import com.cydara.go.bean.SearchResult;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;

/**
 * The current search: its keyword and type ("audio", "subtitle" or null for a name), and the
 * programmes found so far, which each answered page adds to.
 */
public class SearchResultsViewModel extends ViewModel {

    private final MutableLiveData<SearchResult> searchResult = new MutableLiveData<>();
    private SearchNameKeyPair nameKeyPair;
    private String type;
    private boolean finished;

    public LiveData<SearchResult> getSearchResult() {
        return searchResult;
    }

    public void setNameKeyPair(SearchNameKeyPair nameKeyPair) {
        this.nameKeyPair = nameKeyPair;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Requests one page of the current search; the search is finished once that page is added. */
    public LiveData<ObjectResponse> search(int page) {
        finished = false;
        return NetworkRepository.getInstance().search(nameKeyPair, type, page);
    }

    /** Adds an answered page's programmes to the result. */
    public void addSearchResult(SearchResult page) {
        SearchResult result = searchResult.getValue();
        if (result == null) {
            result = page;
        } else {
            result.getProgramme().addAll(page.getProgramme());
        }
        finished = true;
        searchResult.setValue(result);
    }

    public boolean searchFinished() {
        return finished;
    }
}
