/*
 * Resolves a film or serial from a Kinopoisk id, passed as the "kp" extra, into playable stream
 * URLs and hands the chosen one to VideoLauncher. onCreate posts to DOMAIN's api.js and takes the
 * player iframe address into KODIKS_URI. DOWNLOAD_KODIK fetches that page and passes the HTML to
 * Parse. For a serial, Parse offers translations, then seasons; clicks in the list move to
 * episodes and then to one episode. A single video goes straight on from Parse. GetFile posts hash
 * and id to get-video, and ProcessFile turns the reply into a quality dialog. The parse stage, the
 * parsed lists and the list mode sit in static fields shared by every screen instance, so onCreate
 * resets the stage flags first.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Screen that walks the user from a title to one stream. Any failure along the way shows the same
 * "not found" toast and calls Kodik.super.onBackPressed, which goes past the override below, so
 * the screen closes even while the episode list is shown.
 */
public class Kodik extends AppCompatActivity {
    /**
     * Counts player returns for serials in onActivityResult, so the cache is cleared only every
     * third time; onCreate resets it to 0.
     */
    private int CACHE_ITEMS_COUNT = 0;

    static final String SEARCH_URI = "https://4h0y.yohoho.cc/";
    private static String PROTOCOL = "https:";
    /**
     * Address of the page that DOWNLOAD_KODIK loads next. It starts as the iframe src, becomes a
     * translation's address once one is picked, and its "/serial/" part chooses the branch in
     * Parse.
     */
    private static String KODIKS_URI;
    /**
     * Base address read from Settings in onCreate, used for the api.js search and as the target of
     * every get-video request.
     */
    protected static String DOMAIN;
    /**
     * One OkHttp client serves both the page request and the get-video request.
     */
    private OkHttpClient client = new OkHttpClient();

    //Вспомогательные переменные
    private static String QUERY;
    /**
     * Comes from the optional "kp" extra; when that extra is absent it stays null and the search
     * URL carries "null".
     */
    private String KPID;
    /**
     * Numeric part of the serial or video id. It keys the Sql.Seasons entries as "k_" + FID.
     */
    private String FID;
    /**
     * Id passed to VideoLauncher and to its activityResult. For an episode it is built as "k_" +
     * FID + "s" + season index + "e" + episode index, both counted from 0.
     */
    private String FILM_ID;
    /**
     * Title shown by the player; an episode pick appends "(season x episode)" to
     * READONLY_FILM_NAME, so suffixes never pile up.
     */
    private String FILM_NAME;
    /**
     * Keeps the plain title from the "t" extra as the base for each episode's FILM_NAME.
     */
    private String READONLY_FILM_NAME;

    //Списки для Listview
    ListView lst;
    /**
     * Episode labels and their addresses are parallel lists: the list position clicked indexes
     * both, so they must be filled in the same order.
     */
    private static ArrayList<String> EPISODE_TITLES = new ArrayList<>();
    private static ArrayList<String> EPISODE_IDS = new ArrayList<>();
    /**
     * One HTML fragment per season, holding that season's episode options, at the same index as
     * the season in SEASONS.
     */
    private static ArrayList<String> EPISODES = new ArrayList<>();
    /**
     * Season labels shown in the list; onBackPressed shows them again when leaving the episode
     * list.
     */
    private static ArrayList<String> SEASONS = new ArrayList<>();
    /**
     * Season value attributes, used to find each season's "season-<id>" div in the page.
     */
    private static ArrayList<String> SEASON_IDS = new ArrayList<>();

    private static boolean STAGE_TRNS = true; // Показать секцию перевода
    private static boolean STAGE_SEASON = false; // Показать секцию сезонов
    private static int SERIAL_LIST_TYPE = 0; // Тип текущего листвью

    /**
     * Season number counted from 1 (list position + 1), set on a season click and used when an
     * episode is then picked.
     */
    private static int LAST_CHECKED_SEASON;

    /**
     * Single progress dialog reused for every network step; each step sets new text and shows it,
     * and each callback dismisses it.
     */
    MaterialDialog LOADING;

    /**
     * True while the list shows episodes. The back handlers use it to return to seasons, the
     * cancel listener uses it to stay open, and onActivityResult uses it to choose how the cache
     * is cleared.
     */
    private boolean hasEpisodes;


    //При запуске
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the inflated layout.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kodik);
        CACHE_ITEMS_COUNT = 0;
        DOMAIN = Settings.DEFAULT_KODIK_DOMAIN.get(this);
        // Lifts StrictMode's limits for this thread so that disk or network work on the main
        // thread does not raise violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        STAGE_TRNS = true;
        STAGE_SEASON = false;
        SERIAL_LIST_TYPE = 0;
        hasEpisodes = false;
        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true).build();
        lst = findViewById(R.id.kodik_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long rowId) {
                // List mode 0 means seasons are shown, so the row is expanded into its episode
                // list; any other mode means an episode row was tapped.
                if (SERIAL_LIST_TYPE == 0) {
                    String data = EPISODES.get(position);
                    LAST_CHECKED_SEASON = position + 1;
                    EPISODE_TITLES = new ArrayList<>();
                    EPISODE_IDS = new ArrayList<>();
                    int index = -1;
                    int episode = 0;

                    // Each pass takes one option from the fragment. The value after the
                    // 15-character `<option value="` up to the next quote is the episode address,
                    // and the text between ">" and the next "<" is the label. data then restarts
                    // at that "<", so the loop ends when no option is left.
                    while (data.contains("<option value=\"")) {
                        String chop;
                        String nid;
                        String ntitle;
                        int start;
                        start = data.indexOf("<option value=\"");
                        chop = data.substring(start + 15);
                        index = chop.indexOf("\"");
                        ntitle = chop.substring(index);
                        nid = chop.substring(0, index);
                        if (nid.startsWith("//")) {
                            nid = PROTOCOL + nid;
                        }
                        EPISODE_IDS.add(nid);
                        start = ntitle.indexOf(">");
                        chop = ntitle.substring(start + 1);
                        index = chop.indexOf("<");
                        data = chop.substring(index);
                        ntitle = chop.substring(0, index);
                        // episode counts from 0 in page order, matching the list position that an
                        // episode click later stores with Sql.Seasons.set. When the lookup returns
                        // true, the label gets the eye string in front of it.
                        if (Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(episode))) {
                            ntitle = getResources().getString(R.string.eye) + " " + ntitle;
                        }
                        EPISODE_TITLES.add(ntitle);
                            // The adapter and mode are set inside the loop, so a season fragment
                            // with no options leaves the season list and mode unchanged.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kodik.this, android.R.layout.simple_list_item_1, EPISODE_TITLES);
                            lst.setAdapter(adapter);
                            SERIAL_LIST_TYPE = 1;
                            setTitle(R.string.mw_choose_episode);
                            hasEpisodes = true;
                        episode++;
                    }
                } else {
                    String data = EPISODE_IDS.get(position);
                    try {
                        String chop;
                        String hash, id;
                        int start;
                        start = data.indexOf("/seria/");
                        chop = data.substring(start + 7);
                        start = chop.indexOf("/");
                        data = chop.substring(start + 1);
                        id = chop.substring(0, start).trim();
                        start = data.indexOf("/");
                        hash = data.substring(0, start).trim();
                        // Display numbers count from 1 (season 2, position 0 gives "(2x1)");
                        // FILM_ID on the next line uses 0-based indices, giving "s1e0".
                        FILM_NAME = READONLY_FILM_NAME + " (" + LAST_CHECKED_SEASON + "x" + (position + 1) + ")";
                        FILM_ID = "k_" + FID + "s" + (LAST_CHECKED_SEASON - 1) + "e" + position;
                        // The pair is stored only when absent, so the next episode listing for
                        // this season marks it with the eye.
                        if (!Sql.Seasons.get("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(position))) {
                            Sql.Seasons.set("k_" + FID, Integer.toString(LAST_CHECKED_SEASON), Integer.toString(position));
                        }
                        // Episodes are always fetched with type "seria" and the fixed domain
                        // string, whatever the page itself declared.
                        GetFile("4h0y.bitbucket.io", "seria", hash, id);
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Получение параметров
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.video_from_kodik));
        // getExtras() is assumed non-null and to hold "t"; without extras onCreate throws a
        // NullPointerException.
        QUERY = getIntent().getExtras().getString("t");
        if(getIntent().hasExtra("kp")) {
            KPID = getIntent().getExtras().getString("kp");
        }
        // Both names start as the query; only FILM_NAME later gets episode suffixes.
        FILM_NAME = QUERY;
        READONLY_FILM_NAME = QUERY;
        getSupportActionBar().setSubtitle(QUERY);
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();
        //Поиск
        String REFERER = PROTOCOL + "//referer.example/video/" + KPID + "/page.html";
        // The search is a POST to api.js with the kp id in the query string and a Host header
        // matching DOMAIN. The reply is a script whose player_iframe src holds the player page
        // address.
        Ion.with(this)
                .load("POST", DOMAIN + "/api.js?width=610&height=370&kp_id=" + KPID)
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Host", Uri.parse(DOMAIN).getHost())
                .addHeader("Referer", REFERER)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Dismissed first after either outcome; DOWNLOAD_KODIK shows the dialog again for
                // the next step.
                LOADING.dismiss();
                try {
                    String chop;
                    String res = result.getResult();
                    int index = -1;
                    int start;
                    // The marker is 35 characters long, so start + 35 is the first character of
                    // the src value, read up to the closing quote. If the marker is missing,
                    // indexOf gives -1 and the read starts at offset 34, so the value taken is
                    // junk and the next step fails.
                    start = res.indexOf("player_iframe.setAttribute(\"src\", \"");
                    chop = res.substring(start + 35);
                    index = chop.indexOf("\"");
                    KODIKS_URI = chop.substring(0, index).trim();
                    if (KODIKS_URI.startsWith("//")) {
                        KODIKS_URI = PROTOCOL + KODIKS_URI;
                    }
                    // The next request starts only once KODIKS_URI has been set.
                    DOWNLOAD_KODIK();
                } catch (Exception ex) {
                    Log.e("ex", String.valueOf(ex.getMessage()));
                    Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                    // A null result (e set) also lands here, because getResult() on it throws.
                    Kodik.super.onBackPressed();
                }
            }
        });
    }

    /**
     * While episodes are shown, back returns to the season list instead of closing; the lists stay
     * in memory, so no request is made.
     */
    @Override
    public void onBackPressed() {
        if(!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the cache check also happens when the player returns.
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if(!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
        return true;
    }

    /**
     * Loads KODIKS_URI and sends its HTML to Parse on the UI thread. It is called first from the
     * search and again when a translation is picked, and the stage flags decide what Parse does
     * with each page.
     */
    private void DOWNLOAD_KODIK() {
        LOADING.setContent(R.string.kodik_process);
        LOADING.show();
        Request request = new Request.Builder()
                .url(KODIKS_URI)
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("referer", "https://4h0y.bitbucket.io/")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(this))
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, so UI work is posted back with
        // runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        // super.onBackPressed is called by name so that the episode-list handling
                        // in this class's override is skipped.
                        Kodik.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                LOADING.dismiss();
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread; a failed read is handled as a
                    // failed request.
                    final String res;
                    try {
                        res = response.body().string();
                    } catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(res);
                            } catch (Exception e) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Splits on KODIKS_URI: a "/serial/" address goes through the translation and season stages,
     * anything else is read as a single video. A season pass fills the static lists and sets list
     * mode 0; a video pass calls GetFile directly.
     */
    private void Parse(String res) {
        if (KODIKS_URI.contains("/serial/")) {
            // First page of a serial: if it offers translations, the user picks one and that
            // translation's page is parsed again; otherwise, in the same call, it falls through to
            // the season stage below.
            if (STAGE_TRNS) {
                try {
                    final ArrayList<String> TRANSLATIONS = new ArrayList<>();
                    final ArrayList<String> TRANSLATION_IDS = new ArrayList<>();
                    int boxIndex = res.indexOf("<div class=\"serial-translations-box\">");
                    // indexOf returns -1 when the box is absent; the test is > 0, so a match at
                    // offset 0 is treated as absent too.
                    if (boxIndex > 0) {
                        String nid;
                        String ntitle;
                        String chop, data;
                        int index = -1;
                        int start;
                        // 37 is the length of the box's opening tag; the section is cut at its
                        // first "</div>" so that options outside the box are not read.
                        data = res.substring(boxIndex + 37);
                        boxIndex = data.indexOf("</div>");
                        data = data.substring(0, boxIndex);
                        while (data.contains("<option value=\"")) {
                            start = data.indexOf("<option value=\"");
                            chop = data.substring(start + 15);
                            index = chop.indexOf("\"");
                            ntitle = chop.substring(index);
                            nid = chop.substring(0, index);
                            if (nid.startsWith("//")) {
                                nid = PROTOCOL + nid;
                            }
                            TRANSLATION_IDS.add(nid.trim());
                            // Here the label starts after `">` (2 characters), not after ">" as in
                            // the season and episode loops.
                            start = ntitle.indexOf("\">");
                            chop = ntitle.substring(start + 2);
                            index = chop.indexOf("<");
                            data = chop.substring(index);
                            ntitle = chop.substring(0, index);
                            TRANSLATIONS.add(ntitle.trim());
                        }
                        // If the box has no options, no dialog opens and both flags keep their
                        // values, so the season stage below is not reached.
                        if (TRANSLATIONS.size() > 0) {
                            new MaterialDialog.Builder(this)
                                    .title(R.string.mw_choose_voice)
                                    .items(TRANSLATIONS)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                            // The flags change after the request is queued; the
                                            // reply is parsed later on the UI thread, so that
                                            // Parse already sees STAGE_SEASON.
                                            KODIKS_URI = TRANSLATION_IDS.get(position);
                                            DOWNLOAD_KODIK();
                                            STAGE_TRNS = false;
                                            STAGE_SEASON = true;
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // No translation box means the page already is the serial page, so the
                        // season stage runs on this same HTML.
                        STAGE_TRNS = false;
                        STAGE_SEASON = true;
                    }
                } catch (Exception ex) {
                    STAGE_TRNS = false;
                    STAGE_SEASON = true;
                }
            }
            if (STAGE_SEASON) {
                //Парсим id фильма
                try {
                    String chop, data;
                    // The id is the path segment after "/serial/" (8 characters); for
                    // ".../serial/45/abc" FID becomes "45". On failure FID keeps its old value.
                    int start = KODIKS_URI.indexOf("/serial/");
                    chop = KODIKS_URI.substring(start + 8);
                    start = chop.indexOf("/");
                    data = chop.substring(start + 1);
                    FID = chop.substring(0, start).trim();
                    FILM_ID = "k_" + FID;
                    Log.e("id", FID);
                } catch (Exception e) {

                }
                // New lists replace the old ones, so an earlier translation's seasons never mix
                // with the new ones.
                SEASON_IDS = new ArrayList<>();
                SEASONS = new ArrayList<>();
                EPISODES = new ArrayList<>();
                String data, chop;
                int start = -1, index = -1;
                // 32 is the length of the seasons box tag; cutting at its "</div>" keeps only the
                // season options.
                start = res.indexOf("<div class=\"serial-seasons-box\">");
                if (start > 0) {
                    chop = res.substring(start + 32);
                    index = chop.indexOf("</div>");
                    chop = chop.substring(0, index);
                    data = chop;
                    // Same option walk as for episodes: the value goes to SEASON_IDS, the label
                    // between ">" and "<" goes to SEASONS, and data moves past each handled
                    // option.
                    while (data.contains("<option value=\"")) {
                        String s_data, s_ntitle, s_nid;
                        start = data.indexOf("<option value=\"");
                        s_data = data.substring(start + 15);
                        index = s_data.indexOf("\"");
                        s_ntitle = s_data.substring(index);
                        s_nid = s_data.substring(0, index);
                        SEASON_IDS.add(s_nid);
                        start = s_ntitle.indexOf(">");
                        s_data = s_ntitle.substring(start + 1);
                        index = s_data.indexOf("<");
                        data = s_data.substring(index);
                        s_ntitle = s_data.substring(0, index);
                        SEASONS.add(s_ntitle);
                    }
                    if(SEASONS.size() > 0) {
                        for(int p = 0; p < SEASON_IDS.size(); p++){
                            // Each season's episodes sit in a div classed "season-" + id; the text
                            // up to its first "</div>" is stored. A missing div gives -1 and
                            // substring throws, which this method does not catch, so the exception
                            // reaches the catch in DOWNLOAD_KODIK.
                            int i = res.indexOf("<div class=\"season-" + SEASON_IDS.get(p) + "\">");
                            data = res.substring(i);
                            index = data.indexOf("</div>");
                            data = data.substring(0, index);
                            EPISODES.add(data);
                        }

                        // The list shows nothing new unless at least one season was found.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kodik.this, android.R.layout.simple_list_item_1, SEASONS);
                        lst.setAdapter(adapter);
                        SERIAL_LIST_TYPE = 0;
                        setTitle(R.string.mw_choos_season);
                    }
                }
            }
        } else {
            int start;
            String chop;
            // These locals shadow the static DOMAIN, so the page's own "var domain" value is what
            // goes into the form. Each value stays null when its marker is absent.
            String DOMAIN = null, HASH = null, ID = null, TYPE = "video";
            try {
                // Marker lengths: `var domain = "` is 14 characters, `hash: '` is 7 and `id: '` is
                // 5; each value runs to the next matching quote.
                start = res.indexOf("var domain = \"");
                if(start > 0){
                    chop = res.substring(start + 14);
                    start = chop.indexOf("\"");
                    DOMAIN = chop.substring(0, start).trim();
                }
            } catch (Exception e){}
            try {
                start = res.indexOf("hash: '");
                if (start > 0) {
                    chop = res.substring(start + 7);
                    start = chop.indexOf("'");
                    HASH = chop.substring(0, start).trim();
                }
            } catch (Exception e) {}
            try {
                start = res.indexOf("id: '");
                if (start > 0) {
                    chop = res.substring(start + 5);
                    start = chop.indexOf("'");
                    ID = chop.substring(0, start).trim();
                    // The video id sets FID and FILM_ID here, because the single-video path never
                    // visits the season stage.
                    FID = ID;
                    FILM_ID = "k_" + ID;
                }
            } catch (Exception ex) {}
            GetFile(DOMAIN, TYPE, HASH, ID);
        }
    }

    /**
     * Posts the form (domain, type, hash, id) to Kodik.DOMAIN + "/get-video" and passes the body
     * to ProcessFile on the UI thread. The DOMAIN parameter only fills the form field, while the
     * URL uses the static field by its qualified name.
     */
    private void GetFile(String DOMAIN, String TYPE, String HASH, String ID) {
        LOADING.setContent(R.string.kodik_getting_file);
        LOADING.show();
        RequestBody requestBody = new FormBody.Builder()
                .add("domain", DOMAIN)
                .add("bad_user", "false")
                .add("type", TYPE)
                .add("hash", HASH)
                .add("id", ID).build();

        Request request = new Request.Builder()
                .url(Kodik.DOMAIN + "/get-video")
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("referer", "https://4h0y.bitbucket.io/")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(this))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(requestBody)
                .build();
        // Same pattern as DOWNLOAD_KODIK: work off the main thread, then a hop to the UI thread
        // for parsing and for every toast that closes the screen.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException ioe) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                LOADING.dismiss();
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread; a failed read is handled as a
                    // failed request.
                    final String res;
                    try {
                        res = response.body().string();
                    } catch (IOException ioe) {
                        onFailure(call, ioe);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ProcessFile(res);
                            } catch (Exception e) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the get-video JSON. A "links" object becomes a quality dialog over direct sources, and
     * a "link" string to an m3u8 playlist has its variants read into a dialog. Every other shape,
     * or any parse exception, closes the screen with the toast.
     */
    private void ProcessFile (String res) {
        final ArrayList<String> files = new ArrayList<>();
        final ArrayList<String> links = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(res);
            // files and links are parallel: each key found appends one label and one src, in the
            // fixed order 240 to 1080, so the dialog position indexes the URL. If none of the keys
            // is present, the dialog opens with no items.
            if(object.has("links")) {
                JSONObject mini = object.getJSONObject("links");
                if(mini.has("240")) {
                    files.add("240p (Низкое)");
                    JSONObject s240p = mini.getJSONObject("240");
                    links.add(s240p.getString("src"));
                }
                if(mini.has("360")) {
                    files.add("360p (Среднее)");
                    JSONObject s360 = mini.getJSONObject("360");
                    links.add(s360.getString("src"));
                }
                if(mini.has("480")) {
                    files.add("480p (Среднее)");
                    JSONObject s480 = mini.getJSONObject("480");
                    links.add(s480.getString("src"));
                }
                if(mini.has("720")) {
                    files.add("720p (Высокое)");
                    JSONObject s720 = mini.getJSONObject("720");
                    links.add(s720.getString("src"));
                }
                if(mini.has("1080")) {
                    files.add("1080p (Высокое)");
                    JSONObject s1080 = mini.getJSONObject("1080");
                    links.add(s1080.getString("src"));
                }
                new MaterialDialog.Builder(this)
                        .items(files)
                        .title(R.string.mw_choose_quality)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                String selected = links.get(position);
                                selected = PROTOCOL + selected.replace(":hls:manifest.m3u8", "");
                                VideoLauncher.Launch(Kodik.this, selected, FILM_NAME, null, FILM_ID);
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // For a single video the screen closes when this dialog is
                                // cancelled; after a pick it stays for the player's result. For a
                                // serial it stays on the episode list.
                                if(!hasEpisodes) {
                                    Kodik.super.onBackPressed();
                                }
                            }
                        })
                        .show();
            } else if(object.has("link")) {
                String file = object.getString("link");
                // Only playlist links are handled; a plain "link" without "m3u8" closes the
                // screen.
                if(file.contains("m3u8")) {
                    LOADING.setContent(R.string.kodik_getting_file);
                    LOADING.show();
                    // The master playlist is fetched, and each #EXT-X-STREAM-INF line is paired
                    // with the next http URL ending in ".m3u8".
                    Ion.with(this).load(file).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            LOADING.dismiss();
                            if(e == null) {
                                int index = -1, start = -1;
                                String res = result.getResult();
                                // A playlist without RESOLUTION tags produces no dialog and no
                                // toast: the loader closes and the screen stays as it was.
                                if (res.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                    final ArrayList<String> qv_array = new ArrayList<>();
                                    final ArrayList<String> qt_array = new ArrayList<>();
                                    while (res.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                        start = res.indexOf("#EXT-X-STREAM-INF:RESOLUTION=");
                                        String QUALITY = res.substring(start);
                                        // 29 is the length of "#EXT-X-STREAM-INF:RESOLUTION=", so
                                        // QUALITY becomes the WxH value up to the next comma, for
                                        // example "1280x720".
                                        QUALITY = QUALITY.substring(29);
                                        index = QUALITY.indexOf(",");
                                        String nres = QUALITY.substring(index);
                                        QUALITY = QUALITY.substring(0, index);
                                        // Labels are chosen by width prefix: "1280x720" starts
                                        // with "128" and becomes "720p (Высокое)". Only one prefix
                                        // can match a given value.
                                        if (QUALITY.startsWith("64")) {
                                            qt_array.add("360p (Среднее)");
                                        }
                                        if (QUALITY.startsWith("85")) {
                                            qt_array.add("480p (Среднее)");
                                        }
                                        if (QUALITY.startsWith("128")) {
                                            qt_array.add("720p (Высокое)");
                                        }
                                        if (QUALITY.startsWith("192")) {
                                            qt_array.add("1080p (Высокое)");
                                        }
                                        // Any other resolution is labelled as it is, so each
                                        // label keeps its URL's index.
                                        if (qt_array.size() == qv_array.size()) {
                                            qt_array.add(QUALITY);
                                        }
                                        // The variant URL is taken from the first "http" after the
                                        // attributes up to ".m3u8", and that suffix is put back.
                                        // res then starts at ".m3u8", so the next loop pass finds
                                        // the following tag.
                                        index = nres.indexOf("http");
                                        QUALITY = nres.substring(index);
                                        index = QUALITY.indexOf(".m3u8");
                                        res = QUALITY.substring(index);
                                        QUALITY = QUALITY.substring(0, index) + ".m3u8";
                                        qv_array.add(QUALITY);
                                    }
                                    // qt_array and qv_array have one entry per tag, so the chosen
                                    // row indexes its URL directly.
                                    new MaterialDialog.Builder(Kodik.this)
                                            .title(R.string.mw_choose_quality)
                                            .items(qt_array)
                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                @Override
                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                    String QUALITY = qv_array.get(which);
                                                    VideoLauncher.Launch(Kodik.this, QUALITY, FILM_NAME, null, FILM_ID);
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    // Both of these branches close the screen through the activity's own
                    // super.onBackPressed, which also skips the override in this class.
                    Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                    super.onBackPressed();
                }
            } else {
                Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    /**
     * Reports the player's result for FILM_ID, then clears the cache. For serials, a count of 0
     * clears and moves to 1, 1 moves to 2, and 2 resets to 0, so the 1st, 4th, 7th and later
     * returns clear. A single video clears, with true, on every return.
     */
    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        if(hasEpisodes) {
            if(CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(this, false);
                CACHE_ITEMS_COUNT++;
            } else if (CACHE_ITEMS_COUNT == 2) {
                CACHE_ITEMS_COUNT = 0;
            } else {
                CACHE_ITEMS_COUNT++;
            }
        } else {
            MemoryCache.ClearCache(this, true);
        }
    }

}
