/*
 * Exercises the three search screens, SearchFilmix, MaterialSearch and new_search, against the
 * Harness's site. A typed query is submitted and the first page is checked. Scrolling to the last
 * row must append the next page, and a tapped row must open ProfileFilmix with the site base
 * joined to the title's path. Other cases cover the list or grid choice from
 * DEFAULT_NEW_LIST_TYPE, the CAMRip filter, the not-found toast or view, row recycling and the
 * search history database.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.SearchFilmix;

import net.pellato.Views.new_search;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.MaterialSearch;

public class SearchTest extends Harness {

    static int count(AbsListView l) {
        ListAdapter a = l.getAdapter();
        // A list with no adapter yet counts as empty, so the waits keep polling until results
        // arrive.
        return a == null ? 0 : a.getCount();
    }

    static String title(AbsListView l, int pos) {
        // A fresh row is built from the adapter, so the title can be read even for positions that
        // are not laid out.
        return text(l.getAdapter().getView(pos, null, l), R.id.item_title);
    }

    /** Whether the view is laid out on the screen with a non-zero height, as a user sees it. */
    static boolean onScreen(View v) {
        Rect visible = new Rect();
        // isShown alone holds for a view that has not been laid out yet; a visible rectangle with
        // a height above zero needs real layout.
        return v.isShown() && v.getGlobalVisibleRect(visible) && visible.height() > 0;
    }

    /** Whether the list's first row is laid out on the screen. */
    static boolean rowsOnScreen(AbsListView l) {
        // A list has no children until it has been laid out with rows.
        return l.getChildCount() > 0 && onScreen(l.getChildAt(0));
    }

    /** Types the query into a FloatingSearchView and presses the keyboard's search key. */
    static void search(Activity a, int bar, String query) {
        // The bar is a composite view, and its first EditText is the input.
        EditText field = find(a.findViewById(bar), EditText.class, null);
        field.setText(query);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Scrolls to the last row and waits for the next page to be appended. */
    static void scrollToEnd(AbsListView l, int expected) throws Exception {
        // Selecting the last row triggers the next page. expected is the total afterwards: 15 plus
        // 3 gives 18 in the first case, and 10 plus 8 in the others.
        l.setSelection(count(l) - 1);
        waitFor(() -> count(l) == expected);
    }

    void opensTitle(Activity a, AbsListView l, int pos, String link) {
        l.performItemClick(null, pos, pos);
        Intent i = started(a);
        assertEquals(ProfileFilmix.class.getName(), i.getComponent().getClassName());
        // Expected as the site base plus the path, for example /film/118-star-salt.html on the
        // base.
        assertEquals(site.base() + link, i.getStringExtra("u"));
    }

    String latestHistory() {
        // Reads the app's search_history database directly. Ordering by _id descending puts the
        // newest query first, and an empty table gives null.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("search_history.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT query FROM history ORDER BY _id DESC", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void filmixSearchSuggestsListsPagesAndOpensProfile() throws Exception {
        SearchFilmix a = start(SearchFilmix.class, new Intent());
        View bar = a.findViewById(R.id.searchView);
        EditText field = find(bar, EditText.class, null);
        ListView suggestions = find(bar, ListView.class, null);
        field.setText(""); // clears the screen's static record of titles already suggested
        field.setText("star");
        // Suggestions are fetched while typing; no submit is needed for them.
        waitFor(() -> count(suggestions) == 10 && suggestions.getVisibility() == View.VISIBLE);
        assertEquals("Звёздная гавань", ((TextView) suggestions.getAdapter().getView(0, null, suggestions)).getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = a.findViewById(R.id.search_filmix_list);
        // The first page holds 15 rows, and the default list type shows the list and hides the
        // grid.
        waitFor(() -> count(list) == 15);
        assertEquals("Звёздная гавань", title(list, 0));
        assertEquals(View.GONE, a.findViewById(R.id.grid_search_filmix_view).getVisibility());
        View row = list.getAdapter().getView(1, null, list); // a serial on air
        assertEquals("В эфире", text(row, R.id.items_serial_status_txt));
        // Reusing the serial's row for a film must clear both status texts and the badge
        // background left over from the serial.
        list.getAdapter().getView(0, row, list); // recycled for a film: no serial status left
        assertEquals("", text(row, R.id.items_serial_status_txt) + text(row, R.id.item_serial_status));
        assertNull(row.findViewById(R.id.items_serial_status).getBackground());
        scrollToEnd(list, 18);
        View plain = list.getAdapter().getView(17, null, list); // a title without genres
        assertEquals(View.GONE, plain.findViewById(R.id.item_genres).getVisibility());
        list.getAdapter().getView(0, plain, list); // recycled for one with them: shown again
        assertEquals(View.VISIBLE, plain.findViewById(R.id.item_genres).getVisibility());
        opensTitle(a, list, 17, "/film/118-star-salt.html");
        // The submitted query, not a title, is the newest history entry.
        assertEquals("star", latestHistory());
    }

    // Grid by setting; nothing found gives the toast; a tapped suggestion runs the full search.
    @Test
    public void filmixSearchGridNotFoundAndSuggestionTap() throws Exception {
        // Сетка selects the grid before the screen is started.
        Settings.DEFAULT_NEW_LIST_TYPE.set(app, "Сетка");
        SearchFilmix a = start(SearchFilmix.class, new Intent());
        View bar = a.findViewById(R.id.searchView);
        EditText field = find(bar, EditText.class, null);
        ListView suggestions = find(bar, ListView.class, null);
        field.setText("qqq");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> a.getString(R.string.filmix_search_not_found).equals(ShadowToast.getTextOfLatestToast()));
        field.setText("");
        field.setText("гавань");
        waitFor(() -> count(suggestions) == 1);
        // Clicking the suggestion row runs the full search for that title, and the title, not the
        // typed text, goes into history.
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        AbsListView grid = a.findViewById(R.id.grid_search_filmix_view);
        waitFor(() -> count(grid) == 1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.search_filmix_list).getVisibility());
        assertEquals("Звёздная гавань", latestHistory());
        opensTitle(a, grid, 0, "/film/101-star-harbor.html");
    }

    @Test
    public void materialSearchFindsPagesAndOpensTitle() throws Exception {
        MaterialSearch a = start(MaterialSearch.class, new Intent());
        search(a, R.id.floating_search_view, "звёзд");
        ListView list = a.findViewById(R.id.search_results_list_view);
        // Ten rows make up the first page here; rowsOnScreen makes sure they are laid out, not
        // only present in the adapter.
        waitFor(() -> count(list) == 10 && rowsOnScreen(list));
        assertEquals("Звёздная гавань", title(list, 0));
        scrollToEnd(list, 18);
        opensTitle(a, list, 17, "/film/118-star-salt.html");
    }

    // Under 3 characters: toast, no request; nothing found: the not-found view; CAMRip filtered
    // out by setting; the other tabs hide the results with their toasts.
    @Test
    public void materialSearchMinimumNotFoundCamripAndTabs() throws Exception {
        // With CAMRip filtering on, star yields 9 rows, and Звёздный мост is the one missing.
        Settings.CAMRIP_SETTINGS.set(app, true);
        MaterialSearch a = start(MaterialSearch.class, new Intent());
        ListView list = a.findViewById(R.id.search_results_list_view);
        View notFound = a.findViewById(R.id.search_results_not_found_material);
        search(a, R.id.floating_search_view, "st");
        // Checked without a wait, because the toast is shown synchronously.
        assertEquals(a.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
        search(a, R.id.floating_search_view, "qqq");
        waitFor(() -> onScreen(notFound));
        search(a, R.id.floating_search_view, "star");
        waitFor(() -> count(list) == 9 && rowsOnScreen(list));
        // Results found after a not-found search must hide that view again.
        assertEquals(View.GONE, notFound.getVisibility());
        for (int i = 0; i < 9; i++) assertNotEquals("Звёздный мост", title(list, i));
        tabs(a, R.id.material_search_tabs, R.id.search_results);
        search(a, R.id.floating_search_view, "qqq"); // no old rows are left to tap
        waitFor(() -> onScreen(notFound));
        assertEquals(0, count(list));
    }

    /**
     * Tabs 1 to 3 each show a toast starting with their search kind and hide the results; tab 0
     * brings the results back.
     */
    void tabs(Activity a, int tabsId, int resultsId) {
        TabLayout tabs = a.findViewById(tabsId);
        View results = a.findViewById(resultsId);
        String[] toasts = {"Поиск по актерам", "Поиск по режиссерам", "Поиск по КиноПоиск"};
        for (int i = 1; i <= 3; i++) {
            tabs.getTabAt(i).select();
            // Only the start of each toast is compared.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toasts[i - 1]));
            assertEquals(View.GONE, results.getVisibility());
        }
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    @Test
    public void newSearchShowsGridBySettingPagesAndOpensTitle() throws Exception {
        // The same grid setting that SearchFilmix uses, now applied to new_search.
        Settings.DEFAULT_NEW_LIST_TYPE.set(app, "Сетка");
        new_search a = start(new_search.class, new Intent());
        search(a, R.id.new_floating_search_view, "star");
        AbsListView grid = a.findViewById(R.id.grid_search_view);
        waitFor(() -> count(grid) == 10 && rowsOnScreen(grid));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.new_search_results_list_view).getVisibility());
        assertEquals("Звёздная гавань", title(grid, 0));
        scrollToEnd(grid, 18);
        opensTitle(a, grid, 17, "/film/118-star-salt.html");
    }

    @Test
    public void newSearchListMinimumErrorPageCamripAndTabs() throws Exception {
        Settings.CAMRIP_SETTINGS.set(app, true);
        new_search a = start(new_search.class, new Intent());
        ListView list = a.findViewById(R.id.new_search_results_list_view);
        View notFound = a.findViewById(R.id.new_search_results_not_found_material);
        // Without the grid setting, the list is the shown view before any search.
        assertEquals(View.VISIBLE, list.getVisibility());
        search(a, R.id.new_floating_search_view, "st");
        assertEquals(a.getString(R.string.minimun_query_error), ShadowToast.getTextOfLatestToast());
        search(a, R.id.new_floating_search_view, "qqq");
        waitFor(() -> onScreen(notFound));
        search(a, R.id.new_floating_search_view, "star");
        waitFor(() -> count(list) == 9 && rowsOnScreen(list));
        assertEquals(View.GONE, notFound.getVisibility());
        for (int i = 0; i < 9; i++) assertNotEquals("Звёздный мост", title(list, i));
        tabs(a, R.id.new_material_search_tabs, R.id.new_search_results);
        search(a, R.id.new_floating_search_view, "qqq"); // no old rows are left to tap
        waitFor(() -> onScreen(notFound));
        assertEquals(0, count(list));
    }
}
