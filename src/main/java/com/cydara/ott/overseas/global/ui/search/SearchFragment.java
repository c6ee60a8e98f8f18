/*
 * Runs the search screen. On creation it takes the activity-scoped SearchResultsViewModel, wires
 * the SearchView and four tag containers, and requests hot-search keywords, whose reply fills the
 * top, audio and subtitle tags. Submitting text, picking a suggestion or clicking a tag all end in
 * processSearchedResult, which stores the key pair and type on the view model and observes the
 * first result page. Both kinds of reply pass through onResponse. Result pages are appended to the
 * view model, and once it reports the search finished, setData shows one of two result fragments.
 * The recent keywords in mRecentList are read from Go once and then edited in place.
 */
package com.cydara.ott.overseas.global.ui.search;

import android.app.SearchManager;
import android.content.pm.ActivityInfo;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.cydara.go.AsyncTask.GoCallback;
import com.cydara.go.Go;
import com.cydara.go.bean.HotSearchResult;
import com.cydara.go.bean.SearchNameKeyPair;
import com.cydara.go.bean.SearchResult;
import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.logging.GtmLogging;
import com.cydara.ott.overseas.global.logging.enums.ResCategory;
import com.cydara.ott.overseas.global.logging.enums.ResType;
import com.cydara.ott.overseas.global.logging.model.ScreenTracking;
import com.cydara.ott.overseas.global.network.NetworkRepository;
import com.cydara.ott.overseas.global.network.response.ObjectResponse;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.search.results.CommonSearchResultsFragment;
import com.cydara.ott.overseas.global.ui.search.results.ProgrammeSearchResultsFragment;
import com.cydara.ott.overseas.global.ui.search.results.viewmodel.SearchResultsViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Handles the search action: shows hot, audio, subtitle and recent keywords, offers
 * autocomplete suggestions and, once results arrive, shows either the
 * {@link ProgrammeSearchResultsFragment} or the {@link CommonSearchResultsFragment}.
 */

public class SearchFragment extends BaseFragment {
    public static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Bundle key for a keyword to search at once. onActivityCreated reads it and then removes it.
     */
    private static final String KEY_KEYWORD = "Key keyword";

    /**
     * Page index passed to the view model's search, so every new search starts from its first
     * page.
     */
    private static final int START_PAGE_INDEX = 0;

    /**
     * isTagClick is set by setSearchQuery so the text change caused by setQuery skips the
     * autocomplete request. isDeleteMode is flipped by the trash icon and makes recent-tag clicks
     * delete entries instead of searching.
     */
    private boolean isTagClick = false, isDeleteMode;
    @BindView(R.id.view_root)
    View rootView;
    @BindView(R.id.search)
    SearchView searchView;
    @BindView(R.id.lastKeywordsContainer)
    View lastKeywordsContainer;
    @BindView(R.id.topKeywordsContainer)
    View topKeywordsContainer;
    @BindView(R.id.audioContainer)
    View audioContainer;
    @BindView(R.id.subtitleContainer)
    View subtitleContainer;
    @BindView(R.id.lastKeywords)
    TagContainerLayout lastKeywords;
    @BindView(R.id.topKeywords)
    TagContainerLayout topKeywords;
    @BindView(R.id.audioKeywords)
    TagContainerLayout audioKeywords;
    @BindView(R.id.subtitleKeywords)
    TagContainerLayout subtitleKeywords;
    @BindView(R.id.iv_trash)
    ImageView trashImageView;
    @BindView(R.id.search_cancel)
    TextView tvSearchCancel;

    /**
     * Suggestion cursor columns. CursorAdapter needs the "_id" column, and onSuggestionClick reads
     * the text from index 1.
     */
    private String[] columns = new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1};
    private SearchResultsViewModel mResultViewModel;

    /**
     * Pair picked from a suggestion. The next submit uses it instead of the raw query text and
     * then resets it to null.
     */
    private SearchNameKeyPair mSearchNameKeyPair;
    /**
     * topKey, audio and subtitle are kept in the same order as their tag containers, and a clicked
     * tag's text is matched against getDisplayName to find its pair.
     */
    private List<SearchNameKeyPair> topKey = new ArrayList<>();
    private List<SearchNameKeyPair> audio = new ArrayList<>();
    private List<SearchNameKeyPair> subtitle = new ArrayList<>();

    /**
     * Recent searches in the same order as the lastKeywords tags, so a tag position is also an
     * index into this list.
     */
    private List<SearchNameKeyPair> mRecentList;

    /**
     * A non-null keyword is searched in onActivityCreated, used as both display name and search
     * key.
     */
    public static SearchFragment newInstance(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_KEYWORD, keyword);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Scoping the view model to the activity gives every fragment of that activity the same
        // instance and the same results.
        mResultViewModel = ViewModelProviders.of(getActivity()).get(SearchResultsViewModel.class);

        // initUI uses the view fields that SearchFragment_ViewBinding fills from the inflated
        // layout.
        initUI();
        initData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bottom navigation is hidden again on each resume, not only when the view is created.
        Utils.showHomeToolBar();
        ((HomeActivity) getActivity()).showBottomNavigationView(false);
    }

    @Override
    protected ScreenTracking getScreenTracking() {
        return new ScreenTracking(getString(R.string.search_event));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // Tablets are locked to landscape and phones to portrait.
            if (PreferencesController.getInstance().isTablet()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        // To enable search options in the app bar
        setHasOptionsMenu(true);

        // The argument is removed after use, so the same keyword is not searched again if this
        // method runs once more with the same arguments.
        String keyword = getArguments() != null ? getArguments().getString(KEY_KEYWORD) : null;
        if (keyword != null) {
            processSearchedResult(null,new SearchNameKeyPair(keyword,keyword));
            getArguments().remove(KEY_KEYWORD);
        }
    }

    private void initUI() {
        if (getActivity() != null) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).showBottomNavigationView(false);
            }
        }

        // Reaches the AutoCompleteTextView inside the SearchView. A threshold of 1 lets
        // suggestions appear after one typed character.
        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setThreshold(1);

        // Prevent the SearchView from automatically requesting focus.
        searchView.setFocusable(false);
        // The search field stays expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);
        // The adapter starts with an empty cursor that has the two suggestion columns.
        searchView.setSuggestionsAdapter(new SuggestionsAdapter(getActivity(), R.layout.suggestion_progress_item, new MatrixCursor(columns), new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A pair chosen from a suggestion takes priority. Otherwise the typed query is
                // used as both display name and key, so "abc" searches the key "abc".
                if (!TextUtils.isEmpty(query) && getActivity() != null) {
                    if (mSearchNameKeyPair != null) {
                        processSearchedResult(null,mSearchNameKeyPair);
                        mSearchNameKeyPair = null;
                    } else {
                        processSearchedResult(null,new SearchNameKeyPair(query,query));
                    }
                }

                // Suggestions are cleared even when no search ran, for example on empty text.
                searchView.getSuggestionsAdapter().changeCursor(null);

                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text clears the list. Otherwise one row with empty text is shown at once
                // until the autocomplete reply replaces the cursor.
                if (TextUtils.isEmpty(newText)) {
                    searchView.getSuggestionsAdapter().changeCursor(null);
                } else {
                    MatrixCursor cursor = new MatrixCursor(columns);
                    cursor.addRow(new Object[]{0, ""});
                    searchView.getSuggestionsAdapter().changeCursor(cursor);

                    // Text set by setSearchQuery does not fetch suggestions. The flag is reset, so
                    // the next typed change fetches again.
                    if (isTagClick) {
                        isTagClick = false;
                    } else {
                        Go.getAutocomplete(newText, new GoCallback<String[]>() {
                            @Override
                            public void onSuccess(String[] response) {
                                // An empty reply, or a single blank string, counts as no
                                // suggestions. Otherwise each string becomes a row with its index
                                // as _id, so ["a","ab"] gives rows (0,"a") and (1,"ab").
                                if (response.length == 0 || (response.length == 1 && TextUtils.isEmpty(response[0])) ) {
                                    searchView.getSuggestionsAdapter().changeCursor(null);
                                } else {
                                    MatrixCursor cursor = new MatrixCursor(columns);
                                    for (int i = 0; i < response.length; i++) {
                                        cursor.addRow(new Object[]{i, response[i]});
                                    }
                                    searchView.getSuggestionsAdapter().changeCursor(cursor);
                                }
                            }

                            @Override
                            public void onError(com.cydara.go.Enum.Error error) {
                                // A failed request removes the placeholder row instead of leaving
                                // it shown.
                                searchView.getSuggestionsAdapter().changeCursor(null);
                            }
                        });
                    }
                }

                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // CursorAdapter.getItem returns the adapter's cursor moved to that position, so
                // column 1 holds the clicked suggestion text.
                CursorAdapter suggestionsAdapter = searchView.getSuggestionsAdapter();
                Object item = suggestionsAdapter.getItem(position);
                if (item instanceof MatrixCursor) {
                    MatrixCursor cursor = (MatrixCursor) item;
                    setSearchQuery(new SearchNameKeyPair(cursor.getString(1),cursor.getString(1)));
                }

                // Returning false leaves the SearchView's own click handling in place after
                // setSearchQuery has run.
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // On focus the recent section is shown only if Go holds search records, and the
            // keyword sections are hidden. On losing focus this is reversed and the suggestions
            // are cleared.
            if (hasFocus) {
                if (!Go.getSearchRecord().isEmpty()) {
                    lastKeywordsContainer.setVisibility(View.VISIBLE);
                }
                topKeywordsContainer.setVisibility(View.GONE);
                audioContainer.setVisibility(View.GONE);
                subtitleContainer.setVisibility(View.GONE);

                Utils.expandHorizontally(tvSearchCancel);

            } else {
                lastKeywordsContainer.setVisibility(View.GONE);
                topKeywordsContainer.setVisibility(View.VISIBLE);
                audioContainer.setVisibility(View.VISIBLE);
                subtitleContainer.setVisibility(View.VISIBLE);

                Utils.collapseHorizontally(tvSearchCancel, null);

                searchView.getSuggestionsAdapter().changeCursor(null);
                // searchView will take up the input box, so we need to clear focus
                searchView.setFocusable(false);
                // Posting defers the root focus request until the current focus change has
                // finished, so focus moves off the search field.
                searchView.post(() -> rootView.requestFocus());
            }
        });

        // Read once here. Later additions in setSearchQuery and removals in deleteSearchRecord
        // edit this list.
        mRecentList = Go.getSearchRecord();
        if (!mRecentList.isEmpty()) {
            setLastKeywordsTag();
        }

        lastKeywords.setOnTagClickListener(new lastListener());

        topKeywords.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                {
                    // The loop does not stop at the first match, so every pair with the clicked
                    // display name starts a search. Top keywords are searched with a null type.
                    for (SearchNameKeyPair pair : topKey) {
                        if (pair.getDisplayName().equals(text)) {
                            processSearchedResult(null,pair);
                        }
                    }
                }

            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        audioKeywords.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                {
                    for (SearchNameKeyPair pair : audio) {
                        if (pair.getDisplayName().equals(text)) {
                            // Audio keywords are searched with the type "audio".
                            processSearchedResult("audio",pair);
                        }
                    }
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        subtitleKeywords.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                {
                    for (SearchNameKeyPair pair : subtitle) {
                        if (pair.getDisplayName().equals(text)) {
                            // Subtitle keywords are searched with the type "subtitle".
                            processSearchedResult("subtitle",pair);
                        }
                    }
                }

            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });
        tvSearchCancel.setOnClickListener(v -> {
            // Clears the text without submitting and removes any shown suggestions before dropping
            // the keyboard and focus.
            searchView.setQuery("", false);
            searchView.getSuggestionsAdapter().changeCursor(null);

            hideKeyboard();
            clearFocus(getActivity().getCurrentFocus());

            Utils.collapseHorizontally(tvSearchCancel, null);
        });
        trashImageView.setBackgroundResource(R.drawable.ic_trash);
        // Each tap toggles delete mode. The tags are set again afterwards so the list is rebuilt
        // under the new cross setting.
        trashImageView.setOnClickListener(v -> {
            isDeleteMode = !isDeleteMode;
            lastKeywords.setEnableCross(isDeleteMode);
            setLastKeywordsTag();
        });
    }

    /**
     * Display names are added in mRecentList order, keeping tag positions equal to list indexes.
     */
    private void setLastKeywordsTag() {
        ArrayList<String> lastTags = new ArrayList<>();
        for (SearchNameKeyPair nameKey : mRecentList) {
            lastTags.add(nameKey.getDisplayName());
        }
        lastKeywords.setTags(lastTags);
    }

    /**
     * Handles recent-keyword tags. Outside delete mode a click searches; in delete mode a click or
     * a cross removes the entry.
     */
    private class lastListener implements TagView.OnTagClickListener{
        @Override
        public void onTagClick(int position, String text) {

            if (!isDeleteMode) {
                for (SearchNameKeyPair pair : mRecentList) {
                    if (pair.getDisplayName().equals(text)) {
                        processSearchedResult(null, pair);
                    }
                }
            }
            else {
                // Deletes the first entry with that display name, redraws the tags and hides the
                // section once no entries remain.
                deleteSearchRecord(text);
                setLastKeywordsTag();

                if (mRecentList.isEmpty()) {
                    lastKeywordsContainer.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onTagLongClick(int position, String text) {
        }

        @Override
        public void onSelectedTagDrag(int position, String text) {
        }

        @Override
        public void onTagCrossClick(int position) {
            if (isDeleteMode) {
                // The cross position is used directly as an index into mRecentList, which works
                // because setLastKeywordsTag builds the tags in list order.
                deleteSearchRecord(mRecentList.get(position).getDisplayName());
                setLastKeywordsTag();

                if (mRecentList.isEmpty()) {
                    lastKeywordsContainer.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Observed with this fragment's view lifecycle. The reply reaches onResponse as GET_HOT_SEARCH.
     */
    private void initData() {
        // Get Hot Search data
        NetworkRepository.getInstance().getHotSearch().observe(getViewLifecycleOwner(), response -> onResponse(response));
    }


    /**
     * Adds the pair to the front of the recent list, then sets isTagClick before setQuery because
     * setQuery fires onQueryTextChange. Submitting with true then calls onQueryTextSubmit, which
     * uses mSearchNameKeyPair and resets it.
     */
    private void setSearchQuery(SearchNameKeyPair nameKeyPair) {
        lastKeywordsContainer.setVisibility(View.VISIBLE);
        mRecentList.add(0, nameKeyPair);
        searchView.clearFocus();
        mSearchNameKeyPair = nameKeyPair;
        isTagClick = true;
        searchView.setQuery(mSearchNameKeyPair.getSearchKey(), true);
    }

    private void processSearchedResult(String tag, SearchNameKeyPair nameKeyPair) {
        // Clears the programme list of an earlier result so pages of the new search are not
        // appended to it.
        if (null != mResultViewModel.getSearchResult().getValue()) {
            if ((mResultViewModel.getSearchResult().getValue()).getProgramme().size() > 0) {
                (mResultViewModel.getSearchResult().getValue()).getProgramme().clear();
            }
        }

        // The pair and type must be stored before search runs. The tag is null for typed,
        // suggested, top and recent searches, and "audio" or "subtitle" for those sections.
        mResultViewModel.setNameKeyPair(nameKeyPair);
        mResultViewModel.setType(tag);

        // Observed with the fragment as owner. The click event is logged with the pair's search
        // key.
        mResultViewModel.search(START_PAGE_INDEX).observe(this, response -> onResponse(response));
        GtmLogging.getInstance().btnClickEvent(ResCategory.search, ResType.program.name(),nameKeyPair.getSearchKey());
    }

    @Override
    protected void onResponse(ObjectResponse response) {
        super.onResponse(response);

        // While loading, the progress bar is shown and the keyword sections are hidden. On success
        // they are shown again. Other statuses change nothing here.
        switch (response.getNetworkStatus()) {
            case LOADING:
                showProgressBar();
                topKeywordsContainer.setVisibility(View.GONE);
                audioContainer.setVisibility(View.GONE);
                subtitleContainer.setVisibility(View.GONE);
                break;
            case SUCCESS:
                hideProgressBar();
                topKeywordsContainer.setVisibility(View.VISIBLE);
                audioContainer.setVisibility(View.VISIBLE);
                subtitleContainer.setVisibility(View.VISIBLE);
                switch (response.getTypeResponse()) {
                    case GET_HOT_SEARCH:
                        // Each list is replaced wholesale and its tags are rebuilt in the same
                        // order, so a clicked tag's text can be matched back to its pair.
                        HotSearchResult searchResult = (HotSearchResult) response.getObject();
                        if (searchResult != null) {
                            List<String> tags = new ArrayList<>();
                            topKey.clear();
                            topKey.addAll(searchResult.getHotSearch());
                            for (int i = 0; i < topKey.size(); i++) {
                                tags.add(topKey.get(i).getDisplayName());
                            }
                            topKeywords.setTags(tags);

                            List<String> audioTags = new ArrayList<>();
                            audio.clear();
                            audio.addAll(searchResult.getAudio());
                            for (int i = 0; i < audio.size(); i++) {
                                audioTags.add(audio.get(i).getDisplayName());
                            }
                            audioKeywords.setTags(audioTags);

                            List<String> subtitleTags = new ArrayList<>();
                            subtitle.clear();
                            subtitle.addAll(searchResult.getSubtitle());
                            for (int i = 0; i < subtitle.size(); i++) {
                                subtitleTags.add(subtitle.get(i).getDisplayName());
                            }
                            subtitleKeywords.setTags(subtitleTags);

                        }
                        break;
                    case GET_SEARCH_RESULTS:

                        // The page is added to the view model's result. setData acts only once the
                        // search is finished; the observer of an earlier search is replaced.
                        mResultViewModel.addSearchResult((SearchResult) response.getObject());
                        mResultViewModel.getSearchResult().removeObservers(this);
                        // Observing LiveData delivers its current value while the fragment is
                        // active, so setData also sees the result built up so far.
                        mResultViewModel.getSearchResult().observe(this, result -> setData(result));
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Acts only when the view model reports the search finished. A non-empty programme list opens
     * the programme results with this result; otherwise the common results fragment is shown.
     */
    private void setData(SearchResult result) {
        if (mResultViewModel.searchFinished()) {
            if (!result.getProgramme().isEmpty() && (result.getProgramme().size() > 0)) {
                showFragment(ProgrammeSearchResultsFragment.newInstance(result), getString(R.string.search_result), false, true);
            } else {
                // If no programme result, then show Common Result Fragment
                showFragment(new CommonSearchResultsFragment(), getString(R.string.search_result), false, true);
            }
        }
    }

    /**
     * Removes only the first entry with that display name, from both the local list and Go's
     * record. Later duplicates remain.
     */
    private void deleteSearchRecord(String nameKey) {
        ListIterator<SearchNameKeyPair> it = mRecentList.listIterator();
        while (it.hasNext()) {
            SearchNameKeyPair pair = it.next();
            if (pair.getDisplayName().equals(nameKey)) {
                it.remove();
                Go.deleteSearchRecord(nameKey);
                return;
            }

        }
    }

    /**
     * Returns the search key of the first pair whose display name equals nameKey, or null if none
     * matches.
     */
    private String getSearchKeyByDisplayName(List<SearchNameKeyPair> list, String nameKey) {
        for (int i = 0; i < list.size(); i++) {
            if (nameKey.equals(list.get(i).getDisplayName())) {
                return list.get(i).getSearchKey();
            }
        }
        return null;
    }
}
