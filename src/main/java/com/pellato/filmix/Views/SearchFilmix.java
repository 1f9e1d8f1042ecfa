/*
 * Runs a search screen: typed text fetches title suggestions, and a submitted query first loads
 * the site's search page for a session cookie and a hidden form field, then posts the search and
 * shows the parsed results in a list and a grid. A submit goes through onQueryTextSubmit,
 * loadSearchForm, Get and Parse in that order, and scrolling either view to its end calls Get
 * again for the next page while the remaining count is positive. Parse cuts the returned HTML into
 * article fragments, keeps them with a parallel list of links, and rebuilds both adapters from the
 * whole list. A tap opens ProfileFilmix with the link at the tapped position. Several fields are
 * static, so results, links, cookie, form field and the shown-suggestion record outlast one
 * instance of the screen.
 */
package com.pellato.filmix.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.Items;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.HistoryTable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class SearchFilmix extends AppCompatActivity {

    SearchView mSearchView;
    List<SearchItem> suggestionsList = new ArrayList<>();
    /**
     * Holds every result fragment of the current search across pages; Parse replaces it on a new
     * search and appends to it on later pages, and its order matches SUGGESTIONS_URI.
     */
    private static ArrayList<String> arrayList = new ArrayList<>();
    GridView grd;
    SearchAdapter searchAdapter;
    private static int searchState = 0;
    ListView lst;
    /**
     * Page number sent as search_start; reset to 1 on submit and raised by one for each
     * scroll-triggered fetch.
     */
    private int PAGE = 1;
    /**
     * Count of results still to fetch: the total from the first page minus 15, then minus 15 per
     * further fetch; paging stops once it is zero or below.
     */
    private int RES_COUNT = 0;
    private String query;
    /**
     * True when the response about to be parsed belongs to a fresh search, so Parse resets the
     * results instead of appending.
     */
    private boolean isNew;
    /**
     * Marks that the current page already had its one repeat request after a parse failure.
     */
    private boolean retried;
    /**
     * Record of suggestion titles already added to suggestionsList, each followed by ";"; cleared
     * together with that list.
     */
    private static String suggestionTitles = "";

    private static boolean DARK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it;
        // a theme name with neither word keeps the default theme and leaves the static DARK at its
        // previous value.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
            DARK = true;
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
            DARK = false;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filmix);
        grd = findViewById(R.id.grid_search_filmix_view);
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows are added in the same order as links, so the tapped position picks the link
                // of that row.
                String lnk = SUGGESTIONS_URI.get(position);
                Intent prof = new Intent(SearchFilmix.this, ProfileFilmix.class);
                prof.putExtra("u", lnk);
                startActivity(prof);
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                switch (view.getId()) {
                    case R.id.grid_search_filmix_view:
                        // The last visible position equals the item count only when the end of the
                        // grid is on screen.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) { //to avoid multiple calls for last item
                                // e.g. res_count 40 gives RES_COUNT 25 after page 1; reaching the
                                // end fetches page 2 (25 to 10), then page 3 (10 to -5), after
                                // which no more fetches happen.
                                if (RES_COUNT > 0) {
                                    isNew = false;
                                    mSearchView.showProgress();
                                    PAGE += 1;
                                    RES_COUNT -= 15;
                                    Get();
                                }
                                // Stored even when nothing is fetched, so the same end position
                                // does not re-enter this branch; a longer list after a fetch gives
                                // a new lastItem and arms it again.
                                preLast = lastItem;
                            }
                        }
                    default:
                        break;
                }
            }
        });
        lst = findViewById(R.id.search_filmix_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String lnk = SUGGESTIONS_URI.get(position);
                Intent prof = new Intent(SearchFilmix.this, ProfileFilmix.class);
                prof.putExtra("u", lnk);
                startActivity(prof);
            }
        });

        lst.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                switch (view.getId()) {
                    case R.id.search_filmix_list:
                        // Same paging rule as the grid, and both listeners share PAGE, RES_COUNT
                        // and preLast.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) { //to avoid multiple calls for last item
                                if (RES_COUNT > 0) {
                                    isNew = false;
                                    mSearchView.showProgress();
                                    PAGE += 1;
                                    RES_COUNT -= 15;
                                    Get();
                                }
                                preLast = lastItem;
                            }
                        }
                    default:
                        break;
                }
            }
        });
        SUGGESTIONS_URI = new ArrayList<>();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A setting value matching neither case leaves both views with the visibility set in the
        // layout.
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
        // Each submitted query is added to this history in onQueryTextSubmit.
        HistoryTable mHistoryDatabase = new HistoryTable(this);
        mHistoryDatabase.setHistorySize(5);
        mSearchView = findViewById(R.id.searchView);
        if (mSearchView != null) {
            mSearchView.setVersionMargins(2000);
            mSearchView.setShadow(false);
            mSearchView.setHint(R.string.search);
            mSearchView.setNavigationIconAnimation(true);
            mSearchView.setNavigationIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // DARK chooses which of the two theme codes the search view gets.
            if (DARK)
                mSearchView.setTheme(3001, true);
            else
                mSearchView.setTheme(3002, true);
            mSearchView.showKeyboard();
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // loadSearchForm only starts a request; isNew, PAGE and preLast are set below,
                    // before its callback reaches Get and Parse.
                    mHistoryDatabase.addItem(new SearchItem(query));
                    mSearchView.showProgress();
                    SearchFilmix.this.query = query;
                    loadSearchForm();
                    isNew = true;
                    mSearchView.close(false);
                    PAGE = 1;
                    preLast = 0;
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mSearchView.showProgress();
                    // Empty text clears the shown suggestions, yet the request below is still sent
                    // with an empty search_word.
                    if (newText.length() == 0) {
                        suggestionsList.clear();
                        suggestionTitles = "";
                    }
                    // Every text change posts the current text; the reply is read as a JSON object
                    // whose "message" array holds objects with a "title".
                    Ion.with(SearchFilmix.this)
                            .load("POST", Domain.Get(SearchFilmix.this) + "/api/search/suggest")
                            .noCache()
                            .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                            .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                            .addHeader("Connection", "keep-alive")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addHeader("Host", Uri.parse(Domain.Get(SearchFilmix.this)).getHost())
                            .addHeader("Origin", Domain.Get(SearchFilmix.this))
                            .addHeader("Referer", Domain.Get(SearchFilmix.this))
                            .addHeader("User-Agent", AnyHelper.RNDUserAgent(SearchFilmix.this))
                            .addHeader("X-Requested-With", "XMLHttpRequest")
                            .setBodyParameter("search_word", newText)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    if (e == null) {
                                        String res = result.getResult();
                                        try {
                                            JSONArray found = new JSONObject(res)
                                                    .getJSONArray("message");
                                            for (int i = 0; found.length() > i; i++) {
                                                String title = found.getJSONObject(i).getString("title");
                                                // suggestionTitles is a ";"-joined record of titles
                                                // already shown; a title is matched whole between
                                                // its separators.
                                                if (!(";" + suggestionTitles).contains(";" + title + ";")) {
                                                    // e.g. with a record of Alpha;Beta; the title Beta
                                                    // is skipped because ";Alpha;Beta;" contains
                                                    // ";Beta;", while Bet is added because ";Bet;" is
                                                    // not found.
                                                    suggestionTitles += title + ";";
                                                    suggestionsList.add(new SearchItem(title));
                                                }
                                            }
                                            // One refresh after the loop covers all titles added
                                            // from this reply.
                                            searchAdapter.notifyDataSetChanged();
                                        } catch (Exception ex) {
                                            Log.e("ex", ex.getMessage());
                                        }
                                    } else {
                                        Log.e("err", String.valueOf(e.getMessage()));
                                    }
                                    // Reached on success, failed request and JSON error alike, so
                                    // the progress indicator never stays shown after a reply.
                                    mSearchView.hideProgress();
                                }
                            });
                    // Returning false leaves further handling of the text change to the search
                    // view.
                    return false;
                }
            });
            mSearchView.setVoiceText(getString(R.string.film_or_serial_name));
            mSearchView.setOnVoiceIconClickListener(new SearchView.OnVoiceIconClickListener() {
                @Override
                public void onVoiceIconClick() {
                    if (ContextCompat.checkSelfPermission(SearchFilmix.this,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SearchFilmix.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                100);
                        return;
                    }
                }
            });
            searchAdapter = new SearchAdapter(this, suggestionsList);
            searchAdapter.setOnSearchItemClickListener(new SearchAdapter.OnSearchItemClickListener() {
                @Override
                public void onSearchItemClick(View view, int position, String text) {
                    // The tapped suggestion becomes the query and is passed to the search view
                    // with the second argument true, as onActivityResult does for a voice result.
                    query = text;
                    mSearchView.setQuery(text, true);
                    suggestionsList.clear();
                    suggestionTitles = "";
                    mSearchView.close(false);
                }
            });
            mSearchView.setAdapter(searchAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    private static String sessionCookie = "";
    /**
     * Starts as a fixed pair; each loaded page whose form parses replaces it, and Get always sends
     * the latest pair, also for later pages.
     */
    private static NameValuePair searchFormField = new BasicNameValuePair("sdc", "fx");

    // Opens the search page to take the session cookie and the hidden form field
    private void loadSearchForm() {
        Ion.with(SearchFilmix.this)
                .load("GET", Domain.Get(SearchFilmix.this) + "/search/" + Uri.encode(query))
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(SearchFilmix.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            String headers = result.getHeaders().getHeaders().toString() + ";";

                            // Takes the Cookie header that the request itself carried; Get sends
                            // it back unchanged.
                            sessionCookie = result.getRequest().getHeaders().get("Cookie");
                        } catch (Exception ex) {
                            // The request failed: no search is sent, and the user is told.
                            mSearchView.hideProgress();
                            Toast.makeText(SearchFilmix.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            String res = result.getResult();
                            // 40 is the length of the form's opening tag, 6 that of name=" and 7
                            // that of value="; e.g. a first field written name="ab" value="cd"
                            // after that tag gives the pair ab=cd.
                            String SEARCH_FORM_NAME = res.substring(res.indexOf("<form name=\"fullsearch\" id=\"fullsearch\">") + 40);
                            SEARCH_FORM_NAME = SEARCH_FORM_NAME.substring(SEARCH_FORM_NAME.indexOf("name=\"") + 6);
                            // The value is looked for from the closing quote of the name onward,
                            // so only a value attribute after the name is found.
                            String SEARCH_FORM_VALUE = SEARCH_FORM_NAME.substring(SEARCH_FORM_NAME.indexOf("\""));
                            SEARCH_FORM_NAME = SEARCH_FORM_NAME.substring(0, SEARCH_FORM_NAME.indexOf("\""));
                            SEARCH_FORM_VALUE = SEARCH_FORM_VALUE.substring(SEARCH_FORM_VALUE.indexOf("value=\"") + 7);
                            SEARCH_FORM_VALUE = SEARCH_FORM_VALUE.substring(0, SEARCH_FORM_VALUE.indexOf("\""));
                            searchFormField = new BasicNameValuePair(SEARCH_FORM_NAME, SEARCH_FORM_VALUE);
                        } catch (Exception ex) {
                        }
                        // Sent after the block above, so the search carries the field of the page
                        // just loaded (the stored one if that page has no form).
                        Get();
                    }
                });
    }

    /**
     * Posts the search for the current query and PAGE with the form field and cookie taken by
     * loadSearchForm; both the first page and every scroll-triggered page come through here, and
     * Parse's retry calls it too.
     */
    private void Get() {
        Ion.with(SearchFilmix.this)
                .load("POST", Domain.Get(SearchFilmix.this) + "/engine/ajax/sphinx_search.php")
                .userAgent(AnyHelper.RNDUserAgent(SearchFilmix.this))
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "gzip, deflate, br")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Cookie", sessionCookie)
                .addHeader("Host", Uri.parse(Domain.Get(SearchFilmix.this)).getHost())
                .addHeader("Origin", Domain.Get(SearchFilmix.this))
                .addHeader("Referer", Domain.Get(SearchFilmix.this) + "/search/" + query)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter(searchFormField.getName(), searchFormField.getValue())
                .setBodyParameter("story", query)
                .setBodyParameter("search_start", Integer.toString(PAGE))
                .setBodyParameter("do", "search")
                .setBodyParameter("subaction", "search")
                .setBodyParameter("years_ot", "1902")
                .setBodyParameter("years_do", "2018")
                .setBodyParameter("kpi_ot", "1")
                .setBodyParameter("kpi_do", "10")
                .setBodyParameter("imdb_ot", "1")
                .setBodyParameter("imdb_do", "10")
                .setBodyParameter("sort_name", "")
                .setBodyParameter("undefined", "asc")
                .setBodyParameter("sort_date", "")
                .setBodyParameter("sort_favorite", "")
                .setBodyParameter("simple", "1")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The progress indicator, keyboard and suggestions are hidden before the
                        // outcome is checked, so they close on failure too.
                        mSearchView.hideProgress();
                        mSearchView.hideKeyboard();
                        mSearchView.hideSuggestions();
                        if (e == null) {
                            String res = result.getResult();
                            // A reply that starts with the site's not-found heading is shown as a
                            // toast and never parsed, so the current results stay.
                            if (res.startsWith("<h3>По вашему запросу ничего не найдено")) {
                                Toast.makeText(SearchFilmix.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                            } else {
                                Parse(res);
                            }
                        } else {
                            Toast.makeText(SearchFilmix.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void Search() {
        Ion.with(this)
                .load("GET", "http://hdrezka.ag/index.php?do=search&subaction=search&q=" + query + "&page=" + PAGE)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();
                            if (res.contains("Нам не удалось ничего найти.")) {
                                Log.e("sts", "not found");
                            } else {
                                Parse(res);
                            }
                        }
                    }
                });
    }

    private static ArrayList<String> SUGGESTIONS;
    /**
     * Link of each result, index-aligned with arrayList and with the rows of both views.
     */
    private static ArrayList<String> SUGGESTIONS_URI;

    /**
     * Turns one result page into rows: a new search resets the lists and reads the total count,
     * then each article fragment is appended, and both adapters are rebuilt from all fragments so
     * far.
     */
    private void Parse(String res) {
        try {
            if (isNew) {
                arrayList = new ArrayList<>();
                SUGGESTIONS_URI = new ArrayList<>();
                // Reset first so a failure in reading the count below leaves no count from the
                // previous search.
                RES_COUNT = 0;
                // Old rows go with their links, so a tap never indexes the emptied list.
                lst.setAdapter(null);
                grd.setAdapter(null);
                // 14 is the length of "var res_count=". A page without that marker makes parseInt
                // throw, which lands in the catch and sends the same request once more.
                String count = res.substring(res.indexOf("var res_count=") + 14);
                int idx = count.indexOf(";");
                RES_COUNT = Integer.parseInt(count.substring(0, idx));
                RES_COUNT -= 15;
            }
            // Контейнер для эл-тов
            while (res.contains("<article c")) {
                // Each pass keeps the text from "<article c" up to, not including, "</article>",
                // then continues from that closing tag, so the next search skips the article just
                // taken.
                int idx = res.indexOf("<article c");
                String item = res.substring(idx);
                idx = item.indexOf("</article>");
                res = item.substring(idx);
                item = item.substring(0, idx);
                arrayList.add(item);
                // 21 is the length of itemprop="url" href=", so the link starts at the first
                // character after it and ends at the next quote.
                String link = item.substring(item.indexOf("itemprop=\"url\" href=\"") + 21);
                link = link.substring(0, link.indexOf("\""));
                SUGGESTIONS_URI.add(link);
            }
            // В список
            String[] items = new String[arrayList.size()];
            items = arrayList.toArray(items);
            // Setting a new adapter moves a view back to its top; the saved states are restored
            // below only for appended pages, so the reader keeps the place while a new search
            // starts at the top.
            Parcelable state = lst.onSaveInstanceState();
            Parcelable gridState = grd.onSaveInstanceState();
            ItemsGrid adapterGrid = new ItemsGrid(SearchFilmix.this, items);
            Items adapter = new Items(SearchFilmix.this, items);
            grd.setAdapter(adapterGrid);
            lst.setAdapter(adapter);
            if (!isNew) {
                lst.onRestoreInstanceState(state);
                grd.onRestoreInstanceState(gridState);
            }
            // Cleared on success so every following page gets its own single retry.
            retried = false;
        } catch (Exception e) {
            // A page that fails again after its one retry shows the not-found toast.
            if (!retried) {
                retried = true;
                // Repeats the request for the same PAGE; isNew is unchanged, so a failed first
                // page is still parsed as new.
                Get();
            } else {
                retried = false;
                Toast.makeText(SearchFilmix.this, R.string.filmix_search_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void on_refresh_clicked(View view) {
    }

    private int preLast = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the first recognition result as the query and passes it to the search view as a
        // suggestion tap does; an intent without results makes get throw, which is only logged.
        if (resultCode == RESULT_OK && null != data) {
            try {
                ArrayList<String> voiceList = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                query = voiceList.get(0);
                mSearchView.setQuery(query, true);
            } catch (Exception e) {
                Log.e("PELLATO/RECOGNITIONERROR", e.getMessage());
            }
        }
    }
}
