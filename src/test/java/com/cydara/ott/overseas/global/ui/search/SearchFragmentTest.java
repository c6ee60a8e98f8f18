/*
 * Drives the Search tab under Robolectric as a user would. Each test starts the backend, deletes
 * every saved search record through Go and builds HomeActivity, then acts on real views and reads
 * back what they show. Data loads asynchronously, so helpers wait with TestBackend.await, given a
 * lambda that returns null until the view is ready, and drain the main looper with idle() before
 * reading. The helpers are chained: openSearch shows the tab, submit sends a keyword, and results
 * reads whichever results fragment has replaced the search screen in R.id.container.
 */
package com.cydara.ott.overseas.global.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.backend.BackendServer;
import com.cydara.go.Go;
import com.cydara.go.bean.SearchNameKeyPair;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.TestBackend;
import com.cydara.ott.overseas.global.ui.home.HomeActivity;
import com.cydara.ott.overseas.global.ui.search.results.CommonSearchResultsFragment;
import com.cydara.ott.overseas.global.ui.search.results.ProgrammeSearchResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.lujun.androidtagview.TagContainerLayout;

/**
 * The Search screen from the app's start: HomeActivity against the backend stand-in, its Search
 * tab, then taps, typed text and the search key as a user gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private BackendServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Records left by an earlier run would show up as recent-search tags and break the exact
        // tag lists asserted below.
        for (SearchNameKeyPair pair : Go.getSearchRecord()) {
            Go.deleteSearchRecord(pair.getDisplayName());
        }
        // setup() takes the activity through create, start and resume, so its first fragment is
        // already being attached when setUp returns.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A new server is started in every setUp, so each one is stopped here to free it before
        // the next test.
        server.stop();
    }

    @Test
    public void showsHotSearchesAsTagsAndSearchesATappedOne() {
        View screen = openSearch();
        // tags returns texts in child order, so these checks cover order as well as membership.
        assertEquals(Arrays.asList("Harbour Lights", "Detectives"), tags(screen, R.id.topKeywords));
        assertEquals(Arrays.asList("Cantonese", "Mandarin", "English"), tags(screen, R.id.audioKeywords));
        assertEquals(Arrays.asList("English", "Chinese"), tags(screen, R.id.subtitleKeywords));

        // Tapping a hot-search tag runs a search for its text, and results() then waits for the
        // results screen.
        tap(screen, R.id.topKeywords, "Detectives");
        assertEquals(Arrays.asList("Night Market Detectives"), results());
    }

    @Test
    public void typingShowsAutocompleteSuggestions() {
        View screen = openSearch();
        AutoCompleteTextView field = screen.findViewById(R.id.search_src_text);
        field.requestFocus();
        field.setText("harb");
        SearchView searchView = screen.findViewById(R.id.search);
        // The lambda gives null while the cursor is empty or still holds a blank row, so the wait
        // lasts until real suggestions have replaced them.
        List<String> suggestions = TestBackend.await(() -> {
            List<String> rows = suggestions(searchView);
            return rows.isEmpty() || rows.contains("") ? null : rows;
        });
        assertEquals(Arrays.asList("Harbour Lights", "The Last Harbour Express"), suggestions);

        // Picking one searches it, and the list that the submit cleared stays empty: the picked
        // text asks for no suggestions of its own.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(Arrays.asList("The Last Harbour Express"), results());
        // Twenty rounds of a looper drain and a 10 ms sleep give about 200 ms for any suggestion
        // request raised by the picked text to answer before the list is checked.
        for (int i = 0; i < 20; i++) {
            idle();
            sleep(10);
        }
        assertEquals(new ArrayList<String>(), suggestions(searchView));
    }

    @Test
    public void submittedKeywordShowsTheProgrammesFound() {
        submit(openSearch(), "harbour");
        assertEquals(Arrays.asList("Harbour Lights", "The Last Harbour Express"), results());
    }

    @Test
    public void keywordWithNoProgrammeShowsNothingFound() {
        submit(openSearch(), "zebra");
        // The no-result screen is a CommonSearchResultsFragment whose root view is itself a
        // TextView, hence the cast below.
        Fragment shown = TestBackend.await(() -> shownFragment() instanceof CommonSearchResultsFragment ? shownFragment() : null);
        assertEquals(activity.getString(R.string.search_no_result), ((TextView) shown.getView()).getText().toString());
    }

    @Test
    public void recentSearchesShowAsTagsAndOneIsDeleted() {
        submit(openSearch(), "harbour");
        // This waits for the first results screen so that the second search starts from a settled
        // state; the names it returns are not checked.
        results();
        // The second search lists its own programmes only.
        submit(openSearch(), "detectives");
        assertEquals(Arrays.asList("Night Market Detectives"), results());

        View screen = openSearch();
        screen.findViewById(R.id.search_src_text).requestFocus();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lastKeywordsContainer).getVisibility());
        // The most recent search comes first: "detectives" was submitted after "harbour".
        assertEquals(Arrays.asList("detectives", "harbour"), tags(screen, R.id.lastKeywords));

        // The trash icon puts the recent tags into delete mode, so they are rebuilt with a cross
        // as each tag's second child.
        screen.findViewById(R.id.iv_trash).performClick();
        idle();
        // Child 1 of the container is the second tag, "harbour", and its child 1 is the cross that
        // exists only in delete mode.
        TagContainerLayout recent = screen.findViewById(R.id.lastKeywords);
        ((ViewGroup) recent.getChildAt(1)).getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList("detectives"), tags(screen, R.id.lastKeywords));
        // The cross removes the stored record as well as the tag.
        assertEquals(1, Go.getSearchRecord().size());
        assertEquals("detectives", Go.getSearchRecord().get(0).getDisplayName());

        // In delete mode a tap deletes too; the group hides once it is empty.
        tap(screen, R.id.lastKeywords, "detectives");
        assertTrue(Go.getSearchRecord().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.lastKeywordsContainer).getVisibility());
    }

    /** Taps the Search tab and waits for the hot searches. */
    private View openSearch() {
        // The first screen (Me, once the device's country is known) shows before the tab is tapped.
        TestBackend.await(this::shownFragment);
        // The tab is chosen by clicking its bottom-navigation item, the same path a user's tap
        // takes.
        activity.findViewById(R.id.navigation_search).performClick();
        idle();
        Fragment fragment = shownFragment();
        // Any other fragment here means the tab switch did not take effect after the looper
        // drained.
        assertTrue(fragment instanceof SearchFragment);
        View screen = fragment.getView();
        // Hot searches load asynchronously, so the lambda gives null until the top-keywords
        // container holds at least one tag.
        TestBackend.await(() -> tags(screen, R.id.topKeywords).isEmpty() ? null : true);
        return screen;
    }

    private void submit(View screen, String keyword) {
        AutoCompleteTextView field = screen.findViewById(R.id.search_src_text);
        // Focus comes before the text so the SearchView handles it as typed input.
        field.requestFocus();
        field.setText(keyword);
        // IME_ACTION_SEARCH through onEditorAction is the keyboard's search key, which the
        // SearchView treats as a query submit.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The programme names that the results screen lists, once it shows. */
    private List<String> results() {
        Fragment shown = TestBackend.await(() -> shownFragment() instanceof ProgrammeSearchResultsFragment ? shownFragment() : null);
        RecyclerView list = shown.getView().findViewById(R.id.search_results);
        // A RecyclerView creates no rows until it is measured and laid out. A fixed 1080 by 1920
        // area binds only the rows that fit on one screen, which is enough for the one- or
        // two-item lists checked here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view is taken to be a TextView that holds the programme name.
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private Fragment shownFragment() {
        // Gives null before the first fragment is added, which is why openSearch waits for a
        // non-null value first.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> tags(View screen, int id) {
        TagContainerLayout container = screen.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each tag is a ViewGroup whose first child is its text label; the cross, when shown,
            // is the second child.
            texts.add(((TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the label of the first tag whose text matches exactly, then drains the looper. A
     * missing tag throws AssertionError, so the test fails at this step.
     */
    private static void tap(View screen, int id, String tag) {
        TagContainerLayout container = screen.findViewById(id);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView text = (TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(0);
            if (text.getText().toString().equals(tag)) {
                text.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No tag " + tag);
    }

    private static List<String> suggestions(SearchView searchView) {
        List<String> rows = new ArrayList<>();
        // The cursor is null before any suggestions are set, which gives an empty list.
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Column index 1 of each row is read as the suggestion text.
                rows.add(cursor.getString(1));
            }
        }
        return rows;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so a test never carries on after a shortened
            // wait.
            throw new RuntimeException(e);
        }
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper; work posted later from other
        // threads is not waited for, hence the await and sleep loops.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
