/*
 * Searches the site from a floating search bar, downloads result pages with OkHttp, cuts the HTML
 * into result blocks and lists them, and opens ProfileFilmix with a row's link when it is tapped.
 * A search runs onSearchAction, then Search, then GetIt, whose asynchronous callback hands the
 * body to Parse on the main thread; Parse builds a new Items adapter. The parallel lists arr and
 * items_uri hold the rows and their links at matching indexes. PAGE, haveNext, preLast and isNew
 * drive paging: reaching the bottom of the list requests the next page and appends its rows.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Items;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.talrolor.kino.hd.Helpers.CP1251;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class MaterialSearch extends AppCompatActivity {

    /**
     * Indeterminate progress dialog shown for each request; every callback path of GetIt dismisses
     * it.
     */
    MaterialDialog ld;
    ListView lst;
    /**
     * Item count at which the last bottom-of-list check ran, so one bottom position cannot start
     * repeated loads.
     */
    int preLast;
    /**
     * Raw HTML blocks, one per row, given to the Items adapter; index i here matches index i in
     * items_uri.
     */
    ArrayList<String> arr;
    /**
     * Links opened on row tap; Parse adds to this list and arr together, so the two stay the same
     * length.
     */
    private static ArrayList<String> items_uri;
    String Query;
    String uri;
    /**
     * Search URL up to the query text, kept so Search and paging can rebuild uri with a new page
     * number.
     */
    String ROOT_URI;
    TabLayout tabs;
    RelativeLayout not_found_panel, search_results;
    /**
     * Page number sent as search_start; Search resets it to 1 and each bottom-of-list load raises
     * it by one.
     */
    int PAGE = 1;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set by Parse when the last page contained "nextlink"; while false, reaching the bottom loads
     * nothing.
     */
    boolean haveNext = false;
    /**
     * True makes the next GetIt start with empty lists; false makes Parse append to the current
     * rows and keep the scroll position.
     */
    boolean isNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_search);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();

        not_found_panel = findViewById(R.id.search_results_not_found_material);
        search_results = findViewById(R.id.search_results);


        MemoryCache.checkCache(this);
        ld = new MaterialDialog.Builder(MaterialSearch.this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.searching_activated)
                .build();

        items_uri = new ArrayList<>();

        arr = new ArrayList<>();

        lst = findViewById(R.id.search_results_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final android.view.View view,
                                    int position, long id) {
                // The row position indexes items_uri directly, which holds because each row in the
                // adapter comes from arr at the same index.
                final String ur = items_uri.get(position);

                Intent i = new Intent(MaterialSearch.this, ProfileFilmix.class);
                i.putExtra("u", ur);
                startActivity(i);

            }
        });

        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.search_results_list_view:
                        // Determine whether the last item is visible.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // E.g. first visible 12 plus 8 visible equals 20 total, so the last row is
                        // on screen; preLast then becomes 20, and only a longer list can trigger
                        // again.
                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) { //to avoid multiple calls for last item
                                if (haveNext) {
                                    isNew = false;
                                    ld.show();
                                    PAGE++;
                                    // Going from PAGE 1 to 2 gives ROOT_URI, the CP1251.GET result
                                    // for the query, then "&search_start=2".
                                    uri = ROOT_URI + CP1251.GET(Query) + "&search_start=" + PAGE;
                                    GetIt();
                                }
                                preLast = lastItem;
                            }
                        }
                }
            }
        });

        tabs = findViewById(R.id.material_search_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only position 0 keeps the result panel visible; positions 1 to 3 hide it and
                // show a notice.
                switch (tab.getPosition()) {
                    case 0:
                        search_results.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по актерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по режиссерам будет на следующих версиях", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        search_results.setVisibility(View.GONE);
                        Toast.makeText(MaterialSearch.this, "Поиск по КиноПоиск будет на следующих версиях", Toast.LENGTH_SHORT).show();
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


        final FloatingSearchView mSearchView = findViewById(R.id.floating_search_view);
        mSearchView.setSearchFocused(true);

        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                MaterialSearch.super.onBackPressed();
            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }

            @Override
            public void onSearchAction(String currentQuery) {
                MemoryCache.checkCache(MaterialSearch.this);
                not_found_panel.setVisibility(View.GONE);

                // Both lists and the adapter are cleared before Search, so a rejected short query
                // also leaves an empty list.
                items_uri = new ArrayList<>();

                arr = new ArrayList<>();
                // The old rows go with their links.
                lst.setAdapter(null);

                Query = currentQuery;
                // ROOT_URI must be set before Search, which rebuilds uri from it.
                uri = Domain.Get(MaterialSearch.this) + "/?do=search&subaction=search&story=" + CP1251.GET(Query);
                ROOT_URI = Domain.Get(MaterialSearch.this) + "/?do=search&subaction=search&story=";
                Search();
            }
        });

    }

    public void Search() {
        // Queries of two characters or fewer are refused: "ab" shows the error toast and sends
        // nothing, while "abc" sends a request.
        if (Query.length() <= 2) {
            Toast.makeText(MaterialSearch.this, R.string.minimun_query_error, Toast.LENGTH_SHORT).show();
        } else {
            // Resetting preLast to 0 lets bottom detection fire again for the new result list, and
            // page 1 is requested without search_start.
            preLast = 0;
            PAGE = 1;
            uri = ROOT_URI + CP1251.GET(Query);
            GetIt();
            isNew = true;
        }
    }

    public void GetIt() {
        // Paging calls keep the current lists so Parse appends the new page's rows after the old
        // ones.
        if (isNew) {
            items_uri = new ArrayList<>();

            arr = new ArrayList<>();
        }
        ld.show();
        Request request = new Request.Builder()
                .url(uri)
                .build();

        // The callbacks run off the main thread, so every view change goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ld.dismiss();
                        not_found_panel.setVisibility(View.VISIBLE);

                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only 2xx statuses are parsed; any other status is closed and reported with the
                // end-of-list message.
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread; a failed read is shown as a
                    // failed request.
                    final String res;
                    try {
                        res = response.body().string();
                    } catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    MaterialSearch.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A failure while parsing the body shows the not-found view.
                            try {

                                ld.dismiss();
                                Parse(res);
                            } catch (Exception e) {
                                not_found_panel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ld.dismiss();
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.material_search_activity), R.string.end_of_list, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                }
            }
        });
    }

    private void Parse(String res) {
        // haveNext follows whether "nextlink" appears anywhere in this page, so the last page
        // stops further loads.
        if (res.contains("nextlink")) {
            haveNext = true;
        } else {
            haveNext = false;
        }
        // A page without the results-found phrase is treated as no results and shows the not-found
        // panel.
        if (res.contains("По Вашему запросу найдено")) {
            // Cut out each result block and take the first link inside it.
            while (res.contains("main-sliders-bg")) {
                try {
                    // Each pass trims res to start at a block marker, keeps everything from the
                    // following "main-sliders-title" as next, and cuts res down to the block in
                    // between.
                    int start = res.indexOf("main-sliders-bg");
                    res = res.substring(start);

                    int next_start = res.indexOf("main-sliders-title");
                    String next = res.substring(next_start);
                    res = res.substring(0, next_start);

                    next_start = res.indexOf("main-sliders-bg");
                    String url = res.substring(next_start);
                    next_start = url.indexOf("http");
                    url = url.substring(next_start);

                    next_start = url.indexOf("\"");
                    url = url.substring(0, next_start);

                    // With the CAMRip setting on, blocks marked <b>CAMRip</b> are dropped from
                    // both lists, so indexes stay aligned.
                    if (Settings.CAMRIP_SETTINGS.get(MaterialSearch.this)) {
                        if (!res.contains("<b>CAMRip</b>")) {
                            items_uri.add(url);

                            arr.add(res);
                        }
                    } else {
                        items_uri.add(url);

                        arr.add(res);
                    }

                    res = next;
                } catch (Exception ignored) {
                    break;
                }
            }
            // The adapter is rebuilt from all rows each time, so an appended page shows together
            // with the earlier ones.
            String[] items = new String[arr.size()];
            items = arr.toArray(items);

            Items adapter = new Items(this, items);
            // The scroll state is saved before the adapter is replaced and restored only when
            // appending, so the user stays in place after a page load.
            final Parcelable state = lst.onSaveInstanceState();
            lst.setAdapter(adapter);
            if (!isNew)
                lst.onRestoreInstanceState(state);
        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    not_found_panel.setVisibility(View.VISIBLE);
                }
            });
    }


}
