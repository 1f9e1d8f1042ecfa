/*
 * Runs a text search against the site's search page, cuts result blocks out of the returned HTML
 * and shows them in a ListView or a GridView chosen by a setting. onSearchAction stores the query
 * and base URL and calls Search, which checks the length and resets paging before GetIt fetches
 * the page with Ion; the callback passes the body to Parse, which fills the shared ITEMS_ARRAY and
 * ITEMS_URI lists and rebuilds both adapters. Scrolling either view to its last row asks for the
 * next page when the previous page had a next marker, appending to the same lists. Tapping a row
 * opens ProfileFilmix with that row's link.
 */
package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import com.pellato.filmix.Adapters.Items;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;

import okhttp3.OkHttpClient;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class new_search extends AppCompatActivity {
    /**
     * Base search URL ending in "/search/f:"; the query and an optional "/page/N/" suffix are
     * appended to it.
     */
    String ROOT_URI;
    GridView grd;
    /**
     * Row count at which a page load was last triggered, shared by both scroll listeners and reset
     * to 0 by Search.
     */
    int preLast;
    String Query;
    RelativeLayout not_found_panel;
    ListView lst;
    MaterialDialog ld;
    String uri;
    /**
     * Parallel with ITEMS_URI: index i of each holds the HTML block and the link of the same
     * result, and the click handlers rely on adapter positions matching these indexes.
     */
    private ArrayList<String> ITEMS_ARRAY;
    private ArrayList<String> ITEMS_URI;
    /**
     * One-based page number of the last page requested.
     */
    int PAGE = 1;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set by Parse from the next marker on the page; scrolling loads another page only while it is
     * true.
     */
    boolean haveNext = false;
    /**
     * True means GetIt starts fresh lists and Parse keeps the default scroll position; false means
     * pages are appended and scroll state is restored.
     */
    boolean isNew = true;
    TabLayout tabs;
    RelativeLayout search_results;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated afterwards use it.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_search);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();
        ld = new MaterialDialog.Builder(this).progress(true, 0).progressIndeterminateStyle(true).content(R.string.searching_activated).build();
        ITEMS_ARRAY = new ArrayList<String>();
        ITEMS_URI = new ArrayList<String>();
        not_found_panel = findViewById(R.id.new_search_results_not_found_material);
        search_results = findViewById(R.id.new_search_results);
        lst = findViewById(R.id.new_search_results_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selected = ITEMS_URI.get(position);
                Intent in = new Intent(new_search.this, ProfileFilmix.class);
                in.putExtra("u", selected);
                startActivity(in);
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.new_search_results_list_view:
                        // For example, first visible row 10 with 8 visible rows gives lastItem 18,
                        // and with 18 rows in total the bottom has been reached.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            // onScroll keeps firing while the bottom is shown; lastItem stays
                            // equal to preLast until the next page grows the count (say 18 to 36),
                            // so each size triggers one load.
                            if (preLast != lastItem) { //to avoid multiple calls for last item
                                if (haveNext) {
                                    isNew = false;
                                    ld.show();
                                    PAGE = PAGE + 1;
                                    // With query "abc" and PAGE 2 this gives ROOT_URI +
                                    // "abc/page/2/".
                                    uri = ROOT_URI + Query + "/" + "page/" + PAGE + "/";
                                    GetIt();
                                }
                                // Recorded even when there is no next page, so the same bottom
                                // position is not checked again.
                                preLast = lastItem;
                            }
                        }
                }
            }
        });
        grd = findViewById(R.id.grid_search_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = ITEMS_URI.get(position);
                Intent in = new Intent(new_search.this, ProfileFilmix.class);
                in.putExtra("u", url);
                startActivity(in);
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Mirrors the list listener and shares preLast, PAGE and haveNext with it.
                switch (view.getId()) {
                    case R.id.grid_search_view:
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) { //to avoid multiple calls for last item
                                if (haveNext) {
                                    isNew = false;
                                    ld.show();
                                    PAGE = PAGE + 1;
                                    uri = ROOT_URI + Query + "/" + "page/" + PAGE + "/";
                                    GetIt();
                                }
                                preLast = lastItem;
                            }
                        }
                }
            }
        });
        // The stored setting chooses which of the two views is shown; both are still given
        // adapters by Parse, and any other value leaves visibility as the layout sets it.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список":
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case "Сетка":
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        tabs = findViewById(R.id.new_material_search_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the first tab shows results; the other tabs hide the results panel and show
                // a message instead.
                switch (tab.getPosition()) {
                    case 0:
                        search_results.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по актерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по режиссерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(new_search.this, "Поиск по КиноПоиск будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        final FloatingSearchView mSearchView = findViewById(R.id.new_floating_search_view);
        mSearchView.setSearchFocused(true);
        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                onBackPressed();
            }
        });
        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }

            @Override
            public void onSearchAction(String currentQuery) {
                not_found_panel.setVisibility(View.GONE);
                // A new search drops all earlier results, rows and links, before the request
                // starts.
                ITEMS_URI = new ArrayList<String>();
                ITEMS_ARRAY = new ArrayList<String>();
                lst.setAdapter(null);
                grd.setAdapter(null);
                Query = currentQuery;
                uri = Domain.Get(new_search.this) + "/search/f:" + Query;
                // ROOT_URI must be set before Search, which builds uri from it.
                ROOT_URI = Domain.Get(new_search.this) + "/search/f:";
                Search();
            }
        });
    }

    private void Search() {
        // Queries of two characters or fewer are refused: "ab" shows the error toast, "abc" is
        // searched.
        if (Query.length() <= 2) {
            Toast.makeText(new_search.this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
        } else {
            preLast = 0;
            PAGE = 1;
            uri = ROOT_URI + Query;
            GetIt();
            // Parse reads isNew when the response arrives, so setting it here makes a new search
            // skip scroll restoration; the lists themselves were already replaced in
            // onSearchAction.
            isNew = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    private void GetIt() {
        // A fresh search starts new lists so old results are not kept in front of the new ones.
        if (isNew) {
            ITEMS_URI = new ArrayList<String>();
            ITEMS_ARRAY = new ArrayList<String>();
        }
        ld.show();
        // The request bypasses Ion's cache and runs asynchronously; the callback below handles the
        // result.
        Ion.with(this)
                .load(uri)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Any request failure shows the not-found panel; the progress dialog is
                        // dismissed in both cases.
                        if (e == null) {
                            Parse(result.getResult());
                        } else {
                            not_found_panel.setVisibility(View.VISIBLE);
                        }
                        ld.dismiss();
                    }
                });

    }

    private void Parse(String res) {
        // The site's error block means no results, so the not-found view is shown, the lists
        // stay unchanged and no further page is loaded.
        if (res.contains("<p class=\"title-block\">Внимание! Обнаружена ошибка</p>")) {
            not_found_panel.setVisibility(View.VISIBLE);
            haveNext = false;
        } else {
            not_found_panel.setVisibility(View.GONE);
            if (res.contains("<div class=\"next\">")) {
                haveNext = true;
            } else {
                haveNext = false;
            }
            try {
                // Cut each result block out of the page and take its link
                while (res.contains("<div class=\"poster\">")) {
                    // Each pass takes the text from the poster div up to the next clearfix div as
                    // one block and continues the search in the rest of the page, so the loop
                    // moves forward. If a block has no clearfix, indexOf returns -1, substring
                    // throws, and the catch below ends parsing before the adapters are set.
                    int posterStart = res.indexOf("<div class=\"poster\">");
                    String block = res.substring(posterStart);
                    int clearIndex = block.indexOf("<div class=\"clearfix\">");
                    res = block.substring(clearIndex);
                    block = block.substring(0, clearIndex);
                    // The link sits after the 9 characters of `<a href="` up to the next quote;
                    // for `<a href="/x/1">` the result is "/x/1".
                    int linkIndex = block.indexOf("<a href=\"");
                    String link = block.substring(linkIndex + 9);
                    int quoteEnd = link.indexOf("\"");
                    link = link.substring(0, quoteEnd);
                    // With the CAMRip setting on, blocks tagged CAMRip are left out of both lists
                    // together, keeping them parallel.
                    if (Settings.CAMRIP_SETTINGS.get(this)) {
                        if (!block.contains("<span class=\"li link-cat\">CAMRip</span>")) {
                            ITEMS_ARRAY.add(block);
                            ITEMS_URI.add(link);
                        }
                    } else {
                        ITEMS_ARRAY.add(block);
                        ITEMS_URI.add(link);
                    }
                }
                // Both adapters are rebuilt over all results so far. The scroll states are saved
                // first because setAdapter resets the position, and they are restored only for
                // appended pages so the view stays where the user was.
                final String[] Data = ITEMS_ARRAY.toArray(new String[ITEMS_ARRAY.size()]);
                final Parcelable state = lst.onSaveInstanceState();
                final Parcelable gridState = grd.onSaveInstanceState();
                Items adapter = new Items(this, Data);
                ItemsGrid grd_adapter = new ItemsGrid(this, Data);
                grd.setAdapter(grd_adapter);
                lst.setAdapter(adapter);
                if (!isNew) {
                    lst.onRestoreInstanceState(state);
                    grd.onRestoreInstanceState(gridState);
                }
            } catch (Exception ex) {
                // Only the first stack frame of the exception is logged.
                Log.e("EX", ex.getStackTrace()[0].toString());
            }
        }
    }
}
