/*
 * Loads one title's page and fills this activity's views from it, then serves the button and menu
 * handlers from the fields that the parse leaves behind. onCreate reads the page address and calls
 * GetPage, whose callback hands the whole HTML string to Parse. Parse fills the views and also
 * sets the state the handlers read: ID, FilmID, TYPE, POSTER, GENRES, DESC, FILM_TITLE,
 * R_FilmName, TRAILER and the comment and review addresses. Parse starts GetKPID, which later
 * fills SERVICES, KPID and MOONWALK_URI. For series with notifications on, Parse also starts
 * UpdateEpisodes, which fills SERIAL_EPISODE_INFO. Handlers that need these fields give useful
 * results only after the matching request has finished.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Decoder;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kodik;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

/**
 * Shows one title's page. The page HTML is fetched once, each field is scraped by a fixed text
 * marker, and the result feeds the play, rating, list and notification actions.
 */
public class ProfileFilmix extends AppCompatActivity {
    /**
     * Page address taken from the "u" extra. It is the target of GetPage, the Referer of the
     * episode request, and the link stored in every list record and passed to the first player
     * launcher.
     */
    private String URI;
    private String COMMENTS_URI;
    private String REVIEW_URI;
    /**
     * Only the path part of URI, without scheme and host. This is what notification records store.
     */
    private String LINK_WITHOUT_DOMAIN;
    /**
     * "S" when the page carries the series marker, otherwise "M". It gates UpdateEpisodes, sets
     * the series flag for one player and goes to the torrent search.
     */
    private String TYPE;
    private String FILM_TITLE;
    /**
     * Full-size image addresses in viewer order: the poster first when one was found, then each
     * screenshot in page order. on_image_clicked indexes into this list.
     */
    private ArrayList<String> IMAGES;
    /**
     * Latest episode data in the order episode, season, date, id, as UpdateEpisodes adds it. It
     * stays null when no series refresh has started, and it is empty until that request succeeds.
     */
    private ArrayList<String> SERIAL_EPISODE_INFO;
    /**
     * Toggle icons for favourites, the watch-next list and history. Parse and the click handlers
     * switch them to mirror the stored state.
     */
    ImageView _fav_btn, _eye_btn, _check_btn;
    /**
     * Player labels offered by the chooser in on_play_checked. The list is empty until a GetKPID
     * callback appends to it on the main thread.
     */
    private ArrayList<String> SERVICES;
    /**
     * Used only by GetKPID. It sends its request through OkHttp's own thread pool instead of Ion.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Name sent to the lookup, the players and the torrent search. It comes from the title through
     * a helper and falls back to FILM_TITLE when the helper gives null.
     */
    private String R_FilmName;
    /**
     * Numeric post id cut from the article class. Rating, episode and notification requests send
     * it as news_id or post_id.
     */
    private String ID;
    private String POSTER;
    /**
     * ID with an "f_" prefix. It is the key for the favourites, next-list and history tables.
     */
    private String FilmID;
    /**
     * Player address from a successful lookup. It stays null when the lookup finds nothing or
     * fails.
     */
    private String MOONWALK_URI;
    /**
     * Decoded trailer data. on_trailer_click parses it as a JSON array.
     */
    private String TRAILER;
    private String HDGO_URI;
    private String KPID;
    private String GENRES;
    /**
     * Starts empty so the later += steps in Parse build plain text and never begin with "null".
     */
    private String DESC = "";
    /**
     * Year text from the page. It is passed to one player as the "y" extra and is null when the
     * page has no year.
     */
    private String FilmYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // uses it. When the stored theme contains neither substring, the theme from the manifest
        // stays.
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        }else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_filmix);
        // This assumes the chosen theme provides an action bar. getSupportActionBar returns null
        // otherwise, and this line would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _fav_btn = findViewById(R.id.filmix_heart_btn);
        _eye_btn = findViewById(R.id.filmix_eye_btn);
        _check_btn = findViewById(R.id.filmix_check_btn);
        // Without the extra, URI stays null and loading continues with it.
        if (getIntent().hasExtra("u")) {
            URI = getIntent().getExtras().getString("u");
            // Uri.parse keeps only the path, so a full page address becomes just its path with a
            // leading slash.
            LINK_WITHOUT_DOMAIN = Uri.parse(URI).getPath();
        } else {
            Toast.makeText(this, R.string.filmix_profile_uri_error_404, Toast.LENGTH_SHORT).show();
        }
        SERVICES = new ArrayList<>();
        IMAGES = new ArrayList<>();
        // Records the opened address as the last item even when it is null.
        Sql.Profile.LastItem.set(URI);
        setTitle(getString(R.string.filmix_profile_info));
        // From here on everything is filled asynchronously. Views keep their layout defaults until
        // Parse runs.
        GetPage();
    }

    /**
     * Loads the bundled icon font from assets and puts one private-use glyph into each of the two
     * rating icon views. Both views share one Typeface instance.
     */
    private void icomoon() {
        TextView kp_icon = findViewById(R.id.kp_icon);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        kp_icon.setTypeface(tf);
        kp_icon.setText("\uE91D");
        TextView imdb_icon = findViewById(R.id.imdb_icon);
        imdb_icon.setTypeface(tf);
        imdb_icon.setText("\uE91E");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filmix_profile, menu);
        return true;
    }

    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.checkCache(this);
    }
    /**
     * Makes one uncached GET with a random user agent. Ion delivers the callback on the main
     * thread, which Parse needs because it touches views. On error only a dialog appears, and
     * every field that Parse sets stays unset.
     */
    private void GetPage() {
        Ion.with(this)
                .load(URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();
                            Parse(res);
                        } else {
                            new MaterialDialog.Builder(ProfileFilmix.this)
                                    .title(R.string.filmix_page_load_err_title)
                                    .content(R.string.filmix_page_load_error)
                                    .positiveText(R.string.ok_button)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Scrapes each field with the same pattern: find a fixed marker, skip exactly its length, and
     * cut at the next "<" or quote. For example, the title marker is 33 characters long, so
     * "…itemprop=\"name\">Title </h1>" gives "Title". Each field has its own try block, so a
     * changed marker only leaves that view hidden or untouched. The order matters: TYPE comes
     * first, the title before GetKPID, and ID before UpdateEpisodes.
     */
    private void Parse(String res) {
        try {
            // Only this attribute decides the type. Any page without it counts as a movie.
            if (res.contains("data-serial=\"yes\"")) {
                TYPE = "S";
            } else {
                TYPE = "M";
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_title);
            // The "> 0" test treats a marker at position 0 like a missing one. That affects only
            // an HTML string that begins with the marker.
            int index = res.indexOf("<h1 class=\"name\" itemprop=\"name\">");
            if (index > 0) {
                String text = res.substring(index + 33);
                int end = text.indexOf("<");
                text = text.substring(0, end);
                txt.setText(text.trim());
                FILM_TITLE = text.trim();
                // The helper gets the untrimmed text, while the view and FILM_TITLE get the
                // trimmed one.
                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(text);
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("filmix_profile_title", e.getMessage());
        }
        // Covers both a missing title and a helper that returned null. R_FilmName can still be
        // null when the title marker is absent.
        if (R_FilmName == null) R_FilmName = FILM_TITLE;
        // Started here because it needs R_FilmName. The request runs while the rest of this method
        // keeps parsing.
        GetKPID();

        try {
            TextView txt = findViewById(R.id.filmix_subtitle);
            int index = res.indexOf("<div class=\"origin-name\" itemprop=\"alternativeHeadline\">");
            if (index > 0) {
                // 56 is the length of the subtitle marker. A subtitle that is empty after trimming
                // hides the view as well.
                String text = res.substring(index + 56);
                int end = text.indexOf("<");
                text = text.substring(0, end);
                text = text.trim();
                txt.setText(text.trim());
                if (text.length() == 0) {
                    txt.setVisibility(View.GONE);
                }
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_kp);
            // From the rating marker this takes the first "<p>" after it, skips its three
            // characters and keeps the text up to "</p>". For example "…icon-kinopoisk…<p> 7.4
            // </p>" gives "7.4".
            int index = res.indexOf("kinopoisk btn-tooltip icon-kinopoisk");
            if (index > 0) {
                String text = res.substring(index);
                int end = text.indexOf("<p>");
                String value = text.substring(end + 3);
                end = value.indexOf("</p>");
                value = value.substring(0, end);
                value = value.trim();
                txt.setText(value);
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_imdb);
            // Same extraction as the block above, with the second rating marker and its view.
            int index = res.indexOf("imdb btn-tooltip icon-imdb");
            if (index > 0) {
                String text = res.substring(index);
                int end = text.indexOf("<p>");
                String value = text.substring(end + 3);
                end = value.indexOf("</p>");
                value = value.substring(0, end);
                value = value.trim();
                txt.setText(value);
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_prositive);
            // Positive vote count: the text after the 17-character marker up to the next tag.
            int index = res.indexOf("rateinf ratePos\">");
            if (index > 0) {
                String text = res.substring(index + 17);
                int end = text.indexOf("<");
                txt.setText(text.substring(0, end).trim());
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_negative);
            // Negative vote count, cut the same way as the positive one.
            int index = res.indexOf("rateinf rateNeg\">");
            if (index > 0) {
                String text = res.substring(index + 17);
                int end = text.indexOf("<");
                txt.setText(text.substring(0, end).trim());
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_negative_percentage);
            // Reads the negative percentage from a quoted attribute. Integer.parseInt throws on
            // non-digits, and the catch then leaves the label and bar unchanged.
            int index = res.indexOf("data-percent-n=\"");
            if (index > 0) {
                String text = res.substring(index + 16);
                int end = text.indexOf("\"");
                text = text.substring(0, end);
                int percent = Integer.parseInt(text);
                txt.setText(String.format("%s%%", text.trim()));
                View view = findViewById(R.id.filmix_negative_slider);
                // Scales the percentage to a bar of at most 160 dp, then converts dp to pixels
                // with density plus 0.5 for rounding. For example, 25 gives 25*160/100 = 40 dp,
                // and at density 2.0 that is (int)(80.5) = 80 px. The division is integer
                // division, so 33 gives 52 dp, not 52.8.
                percent = ((percent * 160) / (100));
                final float scale = this.getResources().getDisplayMetrics().density;
                int pixels = (int) (percent * scale + 0.5f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                // Anchoring to the right edge makes the bar grow leftwards as the negative share
                // rises.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                view.setLayoutParams(params);
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            TextView txt = findViewById(R.id.filmix_prositive_percentage);
            // Only the label is set for the positive share. This method resizes no bar for it.
            int index = res.indexOf("data-percent-p=\"");
            if (index > 0) {
                String text = res.substring(index + 16);
                int end = text.indexOf("\"");
                text = text.substring(0, end);
                txt.setText(String.format("%s%%", text.trim()));
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        try {
            // The poster address is used as found, both for POSTER and for display. IMAGES gets a
            // larger variant made by swapping the "thumbs/w220" segment for "big". Picasso skips
            // both its network and memory caches here.
            int index = res.indexOf("<meta property=\"og:image\" content=\"");
            if (index > 0) {
                String text = res.substring(index + 35);
                int end = text.indexOf("\"");
                text = text.substring(0, end);
                POSTER = text;
                IMAGES.add(text.replace("thumbs/w220", "big"));
                Picasso.with(this).load(text).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into((ImageView) findViewById(R.id.filmix_poster));
            }
        } catch (Exception e) {

        }

        try {
            // Keeps only the digits of the rating and appends "+". For example "PG-13" becomes
            // "13+". When there are no digits the result is just "+", whose length of 1 hides the
            // view.
            int index = res.indexOf("MPAA:</span><span class=\"item-content\">");
            TextView txt = findViewById(R.id.filmix_mpaa);
            if (index > 0) {
                String text = res.substring(index + 39);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                text = text.replaceAll("[^0-9]", "");
                text += "+";
                if (text.length() > 1) {
                    txt.setText(text);
                } else {
                    txt.setVisibility(View.GONE);
                }
            } else {
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        try {
            // Removes resolution numbers and keeps the quality label, uppercased. For example
            // "HDRip 1080" becomes "HDRIP". The bare replaces also drop these digit runs from
            // inside longer numbers.
            int index = res.indexOf("<div class=\"quality\">");
            if (index > 0) {
                String text = res.substring(index + 21);
                int end = text.indexOf("<");
                text = text.substring(0, end)
                        .replace("360", "")
                        .replace("480", "")
                        .replace("720", "")
                        .replace("1080", "")
                        .replace("1440", "")
                        .replace("2160", "")
                        .trim();
                TextView txt = findViewById(R.id.filmix_quality);
                txt.setText(text.toUpperCase());
            }
        } catch (Exception e) {

        }

        try {
            // Series status text. Its uppercased form is shown, but the switch below compares the
            // original case.
            int index = res.indexOf("<span class=\"ico\">");
            if (index > 0) {
                String text = res.substring(index + 18);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_serials_status);
                txt.setText(text.toUpperCase());
                LinearLayout panel = findViewById(R.id.filmix_serials_status_panel);

                // Only the two listed status strings set a coloured background and make the panel
                // visible. Any other status leaves the panel as the layout defines it. The
                // background is set only on API 16 and later.
                switch (text) {
                    case "В эфире":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            txt.setBackgroundResource(R.drawable.filmix_profile_serial_status_green);
                        panel.setVisibility(View.VISIBLE);
                        break;
                    case "Закрыт":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            txt.setBackgroundResource(R.drawable.filmix_profile_serial_status_red);
                        panel.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception e) {
        }
        try {
            // The note about added episodes is wrapped in <u> so that Html.fromHtml shows it
            // underlined.
            int index = res.indexOf("<span class=\"added-info\">");
            if (index > 0) {
                String text = res.substring(index + 25);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                text = "<u>" + text + "</u>";
                TextView txt = findViewById(R.id.filmix_added_episodes);
                txt.setText(Html.fromHtml(text));
            }
        } catch (Exception e) {
        }
        try {
            // A tagline of "-" is treated as none and leaves the panel hidden.
            int index = res.indexOf("Слоган:</span><span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 41);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_tizer);
                txt.setText(text);
                LinearLayout panel = findViewById(R.id.filmix_tizer_panel);
                if (!text.equals("-")) {
                    panel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
        try {
            // The marker ends inside the opening "<a" of the first country link. The code skips to
            // that tag's ">" and keeps the link text, so only the first country is shown.
            int index = res.indexOf("Страна:</span><span class=\"item-content\"><span><a");
            if (index > 0) {
                String text = res.substring(index + 49);
                String value = text.substring((text.indexOf(">") + 1));
                int end = value.indexOf("<");
                value = value.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_country);
                txt.setText(value);
                LinearLayout panel = findViewById(R.id.filmix_country_panel);
                panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            // Same tag-skip as the country block. This block also starts DESC, replacing its empty
            // start with a year line; without a year DESC stays empty until the next blocks append
            // to it.
            int index = res.indexOf("<a itemprop=\"copyrightYear\"");
            if (index > 0) {
                String text = res.substring(index + 27);
                String value = text.substring((text.indexOf(">") + 1));
                int end = value.indexOf("<");
                value = value.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_year);
                txt.setText(value);
                LinearLayout panel = findViewById(R.id.filmix_year_panel);
                panel.setVisibility(View.VISIBLE);
                FilmYear = value;
                DESC = "Год: " + value + "<br/>";
            }
        } catch (Exception e) {
        }
        try {
            // Limits the search to the directors' item-content div and then walks through each
            // link in it. The names are joined as " A, B," and the final comma and outer spaces
            // are then removed, which gives "A, B".
            int index = res.indexOf("Режиссер:</span><span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 43);
                int end = text.indexOf("</div>");
                text = text.substring(0, end);
                String directors = "";
                // Each pass sets text to the part after the current name, so the next contains()
                // sees only the later links. The loop ends when no "href =\"" remains. The link
                // pattern has a space before "=", unlike the genre pattern below.
                while (text.contains("href =\"")) {
                    String link = text.substring((text.indexOf("href =\"") + 7));
                    end = link.indexOf("\"");
                    String value = link.substring(end);
                    link = link.substring(0, end);
                    value = value.substring((value.indexOf("itemprop=\"name\">") + 16));
                    end = value.indexOf("<");
                    text = value.substring(end);
                    value = value.substring(0, end);
                    value = value.trim();
                    directors += " " + value + ",";
                }
                if (directors.endsWith(",")) {
                    directors = directors.substring(0, directors.length() - 1);
                }
                directors = directors.trim();
                TextView txt = findViewById(R.id.filmix_directors);
                txt.setText(directors.trim());
                if (directors.length() > 0) {
                    LinearLayout panel = findViewById(R.id.filmix_directors_panel);
                    panel.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {
        }
        try {
            // The translation text goes both to its view and to DESC, followed by a <br/> break.
            int index = res.indexOf("Перевод:</span><span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 42);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_translate);
                txt.setText(text);
                LinearLayout panel = findViewById(R.id.filmix_translate_panel);
                panel.setVisibility(View.VISIBLE);
                DESC += text + "<br/>";
            }
        } catch (Exception e) {
        }
        try {
            // Actors are cut the same way as directors, up to the closing div. The joined list is
            // appended to DESC without trimming, so DESC gets a leading space before the first
            // name.
            int index = res.indexOf("В ролях:</span><span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 42);
                int end = text.indexOf("</div>");
                text = text.substring(0, end);
                String actors = "";
                while (text.contains("href =\"")) {
                    String id = text.substring((text.indexOf("data-id=\"") + 9));
                    end = id.indexOf("\"");
                    id = id.substring(0, end);
                    String link = text.substring((text.indexOf("href =\"") + 7));
                    end = link.indexOf("\"");
                    String value = link.substring(end);
                    link = link.substring(0, end);
                    value = value.substring((value.indexOf("itemprop=\"name\">") + 16));
                    end = value.indexOf("<");
                    text = value.substring(end);
                    value = value.substring(0, end);
                    value = value.trim();
                    actors += " " + value + ",";
                }
                if (actors.endsWith(",")) {
                    actors = actors.substring(0, actors.length() - 1);
                }
                TextView txt = findViewById(R.id.filmix_actors);
                txt.setText(actors.trim());
                LinearLayout panel = findViewById(R.id.filmix_actors_panel);
                panel.setVisibility(View.VISIBLE);
                DESC += actors;
            }
        } catch (Exception e) {
        }
        try {
            // This marker has a space between the two spans, and the genre links are matched as
            // "href=\"" without a space. GENRES keeps the trimmed comma-joined list that goes into
            // every list record.
            int index = res.indexOf("Жанр:</span> <span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 40);
                int end = text.indexOf("</div>");
                text = text.substring(0, end);
                String genres = "";
                while (text.contains("href=\"")) {
                    String value = text.substring(text.indexOf("href=\""));
                    value = value.substring((value.indexOf(">") + 1));
                    end = value.indexOf("<");
                    text = value.substring(end);
                    value = value.substring(0, end).trim();
                    genres += " " + value + ",";
                }
                if (genres.endsWith(",")) {
                    genres = genres.substring(0, genres.length() - 1);
                }
                TextView txt = findViewById(R.id.filmix_genres);
                txt.setText(genres.trim());
                LinearLayout panel = findViewById(R.id.filmix_genres_panel);
                panel.setVisibility(View.VISIBLE);
                GENRES = genres.trim();
            }
        } catch (Exception e) {
        }
        try {
            // The runtime is shown as the page writes it. No parsing or unit conversion happens
            // here.
            int index = res.indexOf("Время:</span><span class=\"item-content\">");
            if (index > 0) {
                String text = res.substring(index + 40);
                int end = text.indexOf("<");
                text = text.substring(0, end).trim();
                TextView txt = findViewById(R.id.filmix_duration);
                txt.setText(text);
                LinearLayout panel = findViewById(R.id.filmix_duration_panel);
                panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            // Takes the description up to the first closing div and turns <br /> into line breaks.
            // It then rewrites site-name phrases from the longest to the shortest. The longer
            // phrases are replaced first because each one contains the shorter ones; in the
            // reverse order the short replacements would break them before they could match.
            int index = res.indexOf("<div class=\"full-story\">");
            if (index > 0) {
                String text = res.substring(index + 24);
                int end = text.indexOf("</div>");
                text = text.substring(0, end)
                        .replace("<br />", "\n")
                        .replace("Смотрите на сайте онлайн фильм", "Смотрите на Кино HD фильм")
                        .replace("на сайте", "на \"Кино HD\"")
                        .replace("сайте", "Кино HD")
                        .replace("онлайн", "")
                        .trim();
                TextView txt = findViewById(R.id.filmix_description);
                txt.setText(text);
                LinearLayout panel = findViewById(R.id.filmix_description_panel);
                panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            // Skips past the meta tag's content attribute to the first "\">" and keeps the visible
            // text up to the next tag.
            int index = res.indexOf("<meta itemprop=\"dateCreated\" content=\"");
            if (index > 0) {
                String text = res.substring(index + 38);
                String value = text.substring((text.indexOf("\">") + 2));
                int end = value.indexOf("<");
                value = value.substring(0, end);
                TextView txt = findViewById(R.id.filmix_added);
                txt.setText(value);
                LinearLayout panel = findViewById(R.id.filmix_added_panel);
                panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        try {
            // Screenshot sources are relative, so the current domain is prefixed to each. Each one
            // is added to IMAGES in its large form, after the poster. Only the first three fill
            // the three preview slots; the rest can be reached only through the image viewer.
            int index = res.indexOf("<ul class=\"frames-list\">");
            if (index > 0) {
                String text = res.substring(index);
                int end = text.indexOf("</ul>");
                text = text.substring(0, end);
                int count = 0;
                while (text.contains("<img src=\"")) {
                    String value = text.substring(text.indexOf("<img src=\"") + 10);
                    end = value.indexOf("\"");
                    text = value.substring(end);
                    value = Domain.Get(this) + value.substring(0, end);
                    // Both replacements are tried on every address. Where a segment is absent,
                    // that replace does nothing.
                    IMAGES.add(value.replace("thumbs/w220", "big").replace("_small.jpg", "_original.jpg"));
                    switch (count) {
                        case 0:
                            Picasso.with(this).load(value).error(R.drawable.null_poster).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into((ImageView) findViewById(R.id.filmix_screen_1));
                            break;
                        case 1:
                            Picasso.with(this).load(value).error(R.drawable.null_poster).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into((ImageView) findViewById(R.id.filmix_screen_2));
                            break;
                        case 2:
                            Picasso.with(this).load(value).error(R.drawable.null_poster).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into((ImageView) findViewById(R.id.filmix_screen_3));
                            break;
                        default:
                            break;
                    }
                    ++count;
                }
                HorizontalScrollView scrollView = findViewById(R.id.filmix_screen_panel);
                scrollView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        try {
            // The link text after the 28-character marker is the comments address, cut at its
            // closing quote.
            int index = res.indexOf("data-id=\"comments\"><a href=\"");
            if (index > 0) {
                String text = res.substring(index + 28);
                int end = text.indexOf("\"");
                COMMENTS_URI = text.substring(0, end).trim();
            } else {
                // The menu relies on null to show the "empty" toast.
                COMMENTS_URI = null;
            }
        } catch (Exception e) {

        }

        try {
            // The reviews address uses the same pattern, with a 27-character marker.
            int index = res.indexOf("data-id=\"reviews\"><a href=\"");
            if (index > 0) {
                String text = res.substring(index + 27);
                int end = text.indexOf("\"");
                REVIEW_URI = text.substring(0, end).trim();
            } else {
                // Cleared for the same reason as COMMENTS_URI.
                REVIEW_URI = null;
            }
        } catch (Exception e) {

        }

        try {
            // Takes the id from the article class that follows "news-", which is 31 characters
            // into the marker. The catch stops the rest of this block, so a missing id also skips
            // the episode refresh and the icon sync.
            String text = res.substring(res.indexOf("<article class=\"fullstory news-") + 31);
            int end = text.indexOf("\"");
            ID = text.substring(0, end).trim();
            FilmID = "f_" + ID;
            // This depends on TYPE, which the first block set. Only series get the background
            // episode refresh, and only when notifications are on.
            if (TYPE.equals("S") && Settings.NOTIFICATIONS_STATE.get(this)) {
                UpdateEpisodes();
            }
            // Syncs the three toggle icons with the stored lists, using the FilmID key that was
            // just built.
            if (Sql.Profile.Favourites.exists(FilmID)) {
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
            if (Sql.Profile.NextList.exists(FilmID)) {
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
            if (Sql.Profile.History.exists(FilmID)) {
                _check_btn.setImageResource(R.drawable.check_all);
            }
        } catch (Exception e) {
        }
        try {
            // The offset of 21 skips the marker plus two more characters. The value runs to the
            // next single quote and is then passed through Decoder.
            int index = res.indexOf("trailerVideoLink5 =");
            if (index > 0) {
                String value = res.substring((index + 21));
                value = value.trim();
                int end = value.indexOf("'");
                value = value.substring(0, end);
                TRAILER = value.trim();
                TRAILER = Decoder.Decode(TRAILER);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The cast item gives three outcomes. With no cast player installed it shows a dialog. With a
     * saved choice it plays at once. Otherwise the user picks a player, which is saved before
     * playback. The comments and reviews items open their screens only when Parse found an
     * address. The notification item toggles a series subscription.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.filmix_menu_cast_to_tv:
                if (Cast.Get(this).size() < 1) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                } else {
                    if (Cast.Has(this)) {
                        // DEFAULT_PLAY_ACTION tells the play path what to do. The handlers here
                        // set 0 for play and the trailer, 1 for casting and 2 for download, each
                        // time before calling on_play_checked.
                        Settings.DEFAULT_PLAY_ACTION.set(this, 1);
                        on_play_checked();
                    } else {
                        new MaterialDialog.Builder(this)
                                .items(Cast.Get(this))
                                .title(R.string.choose_cast_player)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // Saving the chosen player name means the next cast
                                        // attempt can skip this dialog.
                                        Settings.DEFAULT_CAST_PLAYER.set(ProfileFilmix.this, text.toString());
                                        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 1);
                                        on_play_checked();
                                    }
                                }).show();
                    }
                }
                break;
            case R.id.filmix_menu_comments:
                if (COMMENTS_URI == null) {
                    Toast.makeText(this, R.string.filmix_profile_comments_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ProfileFilmix.this, CommentsFilmix.class);
                    intent.putExtra("u", COMMENTS_URI);
                    intent.putExtra("t", FILM_TITLE);
                    startActivity(intent);
                }
                break;
            case R.id.filmix_menu_reviews:
                if (REVIEW_URI == null) {
                    Toast.makeText(this, R.string.filmix_profile_review_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ProfileFilmix.this, ReviewsFilmix.class);
                    intent.putExtra("u", REVIEW_URI);
                    intent.putExtra("t", FILM_TITLE);
                    startActivity(intent);
                }
                break;
            case R.id.filmix_menu_notification:
                if (Settings.NOTIFICATIONS_STATE.get(this)) {
                    // Removing a subscription also lowers the stored count, so the count follows
                    // the table.
                    if (Sql.Notification.Serials.exists(ID)) {
                        Sql.Notification.Serials.remove(ID);
                        Settings.NOTIFICATIONS_COUNT.set(this, Settings.NOTIFICATIONS_COUNT.get(this) - 1);
                    } else {
                        // The limit is 10 subscriptions, counted in settings and not by querying
                        // the table.
                        if (Settings.NOTIFICATIONS_COUNT.get(this) >= 10) {
                            Toast.makeText(this, R.string.service_limit_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // A subscription needs the data from UpdateEpisodes. If that list is
                            // null or empty, nothing happens and no message is shown. The list
                            // holds episode, season, date, id, but the record takes season,
                            // episode, date, id, so the indices go 1, 0, 2, 3.
                            if (SERIAL_EPISODE_INFO != null && SERIAL_EPISODE_INFO.size() > 0) {
                                Sql.Notification.Serials.set(ID, LINK_WITHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                Settings.NOTIFICATIONS_COUNT.set(this, Settings.NOTIFICATIONS_COUNT.get(this) + 1);
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.service_disabled_error, Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
        // Every item, handled or not, also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen and does not rebuild a parent activity.
        finish();
        return true;
    }

    /**
     * Sends a +1 vote for ID. The response carries the new vote counts and percentages in an
     * object named "error", and they are shown with the same bar arithmetic as in Parse. When the
     * request failed, result or its body throws, and the catch leaves every view unchanged.
     */
    public void on_filmix_rating_up(View view) {
        Ion.with(this)
                .load(Domain.Get(this) + "/engine/ajax/rating.php?go_rate=1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            JSONObject object = new JSONObject(result.getResult()).getJSONObject("error");
                            String po = object.getString("p_votes");
                            String n = object.getString("n_votes");
                            String pp = object.getString("p_rate");
                            String pn = object.getString("n_rate");
                            TextView txt = findViewById(R.id.filmix_negative_percentage);
                            txt.setText(String.format("%s%%", pn.trim()));
                            int percent = Integer.parseInt(pn);
                            View view = findViewById(R.id.filmix_negative_slider);
                            percent = ((percent * 160) / (100));
                            final float scale = ProfileFilmix.this.getResources().getDisplayMetrics().density;
                            int pixels = (int) (percent * scale + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);

                            TextView label = findViewById(R.id.filmix_prositive_percentage);
                            label.setText(String.format("%s%%", pp.trim()));
                            TextView negativeVotes = findViewById(R.id.filmix_negative);
                            negativeVotes.setText(n);
                            TextView positiveVotes = findViewById(R.id.filmix_prositive);
                            positiveVotes.setText(po);
                        } catch (Exception ex) {
                        }
                    }
                });
    }

    /**
     * Same as on_filmix_rating_up, but sends -1 as go_rate.
     */
    public void on_filmix_rating_down(View view) {
        Ion.with(this)
                .load(Domain.Get(this) + "/engine/ajax/rating.php?go_rate=-1&news_id=" + ID + "&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            JSONObject object = new JSONObject(result.getResult()).getJSONObject("error");
                            String po = object.getString("p_votes");
                            String n = object.getString("n_votes");
                            String pp = object.getString("p_rate");
                            String pn = object.getString("n_rate");
                            TextView txt = findViewById(R.id.filmix_negative_percentage);
                            txt.setText(String.format("%s%%", pn.trim()));
                            int percent = Integer.parseInt(pn);
                            View view = findViewById(R.id.filmix_negative_slider);
                            percent = ((percent * 160) / (100));
                            final float scale = ProfileFilmix.this.getResources().getDisplayMetrics().density;
                            int pixels = (int) (percent * scale + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixels, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);

                            TextView label = findViewById(R.id.filmix_prositive_percentage);
                            label.setText(String.format("%s%%", pp.trim()));
                            TextView negativeVotes = findViewById(R.id.filmix_negative);
                            negativeVotes.setText(n);
                            TextView positiveVotes = findViewById(R.id.filmix_prositive);
                            positiveVotes.setText(po);
                        } catch (Exception ex) {
                        }
                    }
                });
    }

    /**
     * Takes the "uri" of the last entry in the decoded trailer array and launches it with a title
     * prefix. A null TRAILER, bad JSON or an empty array all end in the same "not found" toast.
     */
    public void on_trailer_click(View view) {
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        try {
            JSONArray array = new JSONArray(TRAILER);
            String uri = array.getJSONObject(array.length() - 1).getString("uri");
            VideoLauncher.Launch(this, uri, "Трейлер " + FILM_TITLE, null, "0");
        } catch (Exception e) {
            Toast.makeText(this, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts ID with browser-like AJAX headers, using the current domain and the page address as
     * Referer. It shows the episode schedule from the reply in a dialog. Network errors are only
     * logged, and parse errors are only printed.
     */
    public void on_episodes_info_click(View view) {
        Ion.with(this)
                .load("POST", Domain.Get(this) + "/api/episodes/get")
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();
                            try {
                                // The first key of the "episodes" object becomes the season number
                                // in the title, and only that season's entries are listed.
                                JSONObject object = new JSONObject(res).getJSONObject("message").getJSONObject("episodes");
                                String name = object.names().get(0).toString();
                                JSONArray array = object.getJSONArray(name);
                                String data = "";
                                for (int i = 0; i < array.length(); i++) {
                                    // An entry with a non-empty "sd" value is bold and shows that
                                    // value as the remaining time. The others show only the
                                    // episode number. Each entry is then followed by its "n" and
                                    // "d" fields on their own lines.
                                    if (array.getJSONObject(i).getString("sd").length() > 0) {
                                        data += "<b>" + array.getJSONObject(i).getString("e") + " серия, осталось " + array.getJSONObject(i).getString("sd") + "</b>";
                                    } else {
                                        data += array.getJSONObject(i).getString("e") + " серия";
                                    }
                                    data += "<br/>" + array.getJSONObject(i).getString("n");
                                    data += "<br/>" + array.getJSONObject(i).getString("d") + "<br/> <br/>";
                                }
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .content(Html.fromHtml(data))
                                        .title(name + " сезон")
                                        .positiveText(R.string.ok_button)
                                        .show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Log.e("e", String.valueOf(e.getMessage()));
                        }
                    }
                });
    }

    public void on_download_clicked(View view) {
        // 2 marks the download action for the play path, which then opens the same source choice
        // as playing.
        Settings.DEFAULT_PLAY_ACTION.set(this, 2);
        on_play_checked();
    }

    /**
     * Marks the title as watched and stores the source label with it. An existing entry is removed
     * and written again, so the record carries the newest source, poster, genres and description.
     * Both branches end with the same icon.
     */
    private void SetCheck(String service) {
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * Picks the player from the saved default-source setting. The "always ask" value shows the
     * SERVICES chooser. Each other value launches its player directly with the matching extras.
     * Every path that launches first records history through SetCheck. The player that needs an
     * extra plugin does that only after the plugin check passes.
     */
    public void on_play_checked() {
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(ProfileFilmix.this)) {
            case "Всегда спрашивать":
                new MaterialDialog.Builder(this)
                        .title(R.string.change_source)
                        .items(SERVICES)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(final MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (text.toString()) {
                                    case "Filmix":
                                        SetCheck("Filmix");
                                        Intent filmixIntent = new Intent(ProfileFilmix.this, Filmix.class);
                                        filmixIntent.putExtra("u", URI);
                                        filmixIntent.putExtra("t", R_FilmName);
                                        startActivity(filmixIntent);
                                        break;
                                    case "Zona":
                                        boolean serial = false;
                                        // Only this launcher gets the series flag. It gets the
                                        // year as well, while the others get the lookup id.
                                        if (TYPE.equals("S")) {
                                            serial = true;
                                        }
                                        SetCheck("Zona");
                                        Intent zonaIntent = new Intent(ProfileFilmix.this, Zona.class);
                                        zonaIntent.putExtra("u", R_FilmName);
                                        zonaIntent.putExtra("y", FilmYear);
                                        zonaIntent.putExtra("s", serial);
                                        startActivity(zonaIntent);
                                        break;
                                    case "Moonwalk":
                                        // An empty address gives a toast.
                                        if (MOONWALK_URI.length() > 0) {
                                            // When the plugin is missing, the user is offered its
                                            // store page. If no app handles the market scheme, the
                                            // ActivityNotFoundException falls back to the web
                                            // address of the same page.
                                            if (Launchers.checkMW(ProfileFilmix.this)) {
                                                SetCheck("Moonwalk");
                                                Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                                            } else {
                                                new MaterialDialog.Builder(ProfileFilmix.this)
                                                        .title(R.string.profile_plugin_not_exist)
                                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                                        .positiveText(R.string.profile_yes_btn)
                                                        .negativeText(R.string.profile_no_btn)
                                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                if (which == DialogAction.POSITIVE) { //ok
                                                                    try {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.khd.lib.mw")));
                                                                    } catch (ActivityNotFoundException ignored) {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.khd.lib.mw")));
                                                                    }
                                                                }
                                                            }
                                                        }).show();
                                            }
                                        } else {
                                            Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case "HDGo":
                                        SetCheck("HDGo");
                                        Intent hdgoIntent = new Intent(ProfileFilmix.this, HDGO.class);
                                        hdgoIntent.putExtra("t", R_FilmName);
                                        hdgoIntent.putExtra("kpid", KPID);
                                        startActivity(hdgoIntent);
                                        break;
                                    case "Kodik":
                                        SetCheck("Kodik");
                                        Intent kodikIntent = new Intent(ProfileFilmix.this, Kodik.class);
                                        kodikIntent.putExtra("t", R_FilmName);
                                        kodikIntent.putExtra("kp", KPID);
                                        startActivity(kodikIntent);
                                        break;
                                    case "VideoFrame":
                                        SetCheck("VideoFrame");
                                        Intent videoFrameIntent = new Intent(ProfileFilmix.this, VideoFrame.class);
                                        videoFrameIntent.putExtra("t", R_FilmName);
                                        videoFrameIntent.putExtra("kp", KPID);
                                        startActivity(videoFrameIntent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            // This label launches the same way as the first entry in the chooser: it passes the
            // page address and name, with no lookup id.
            case "Filmix (рекомендуем)":
                SetCheck("Filmix");
                Intent filmixIntent = new Intent(ProfileFilmix.this, Filmix.class);
                filmixIntent.putExtra("u", URI);
                filmixIntent.putExtra("t", R_FilmName);
                startActivity(filmixIntent);
                break;

            case "Zona":
                SetCheck("Zona");
                boolean serial = false;
                if (TYPE.equals("S")) {
                    serial = true;
                }
                Intent zonaIntent = new Intent(ProfileFilmix.this, Zona.class);
                zonaIntent.putExtra("u", R_FilmName);
                zonaIntent.putExtra("y", FilmYear);
                zonaIntent.putExtra("s", serial);
                startActivity(zonaIntent);
                break;

            case "HDGo":
                SetCheck("HDGo");
                Intent hdgoIntent = new Intent(ProfileFilmix.this, HDGO.class);
                hdgoIntent.putExtra("t", R_FilmName);
                hdgoIntent.putExtra("kpid", KPID);
                startActivity(hdgoIntent);
                break;
            case "Kodik":
                SetCheck("Kodik");
                Intent kodikIntent = new Intent(ProfileFilmix.this, Kodik.class);
                kodikIntent.putExtra("t", R_FilmName);
                kodikIntent.putExtra("kp", KPID);
                startActivity(kodikIntent);
                break;
            case "VideoFrame":
                SetCheck("VideoFrame");
                Intent videoFrameIntent = new Intent(ProfileFilmix.this, VideoFrame.class);
                videoFrameIntent.putExtra("t", R_FilmName);
                videoFrameIntent.putExtra("kp", KPID);
                startActivity(videoFrameIntent);
                break;
            case "Moonwalk":
                // A null address from a failed or empty lookup and an empty one both give the
                // toast. The launch needs the plugin that is checked next.
                if (MOONWALK_URI != null && MOONWALK_URI.length() > 0) {
                    if (Launchers.checkMW(ProfileFilmix.this)) {
                        SetCheck("Moonwalk");
                        Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI, R_FilmName);
                    } else {
                        new MaterialDialog.Builder(ProfileFilmix.this)
                                .title(R.string.profile_plugin_not_exist)
                                .content(R.string.profile_mw_plguin_not_exist_message)
                                .positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (which == DialogAction.POSITIVE) { //ok
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.khd.lib.mw")));
                                            } catch (ActivityNotFoundException ignored) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.khd.lib.mw")));
                                            }
                                        }
                                    }
                                }).show();
                    }
                } else {
                    Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up R_FilmName with an external title search to get the lookup id and a player address.
     * It then fills SERVICES: six labels when the search finds the title, two otherwise. OkHttp
     * runs both callbacks on a background thread, so every change to SERVICES, KPID and
     * MOONWALK_URI is posted to the main thread.
     */
    private void GetKPID() {
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title=" + Uri.encode(R_FilmName))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ioe) {
                Log.e("err", String.valueOf(ioe.getMessage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The size check stops a fallback from adding the two labels a second time
                        // when the list already has entries.
                        if (SERVICES.size() == 0) {
                            SERVICES.add("Filmix");
                            SERVICES.add("Zona");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread; a failed read falls back as a
                    // failed request does.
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
                                try {
                                    JSONObject json = new JSONObject(res);
                                    // getBoolean throws when "founded" is missing. That lands in
                                    // the inner catch, which applies the same two-label fallback.
                                    if (json.getBoolean("founded")) {
                                        json = json.getJSONObject("result");
                                        KPID = json.getString("kinopoisk_id");
                                        MOONWALK_URI = json.getString("iframe_url");
                                        SERVICES.add("Filmix");
                                        SERVICES.add("HDGo");
                                        SERVICES.add("Kodik");
                                        SERVICES.add("Moonwalk");
                                        SERVICES.add("VideoFrame");
                                        SERVICES.add("Zona");
                                    } else {
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Zona");
                                    }
                                } catch (Exception e) {
                                    if (SERVICES.size() == 0) {
                                        SERVICES.add("Filmix");
                                        SERVICES.add("Zona");
                                    }

                                }


                            } catch (Exception e) {
                                if (SERVICES.size() == 0) {
                                    SERVICES.add("Filmix");
                                    SERVICES.add("Zona");
                                }
                            }

                        }
                    });

                } else {
                    // An unsuccessful response is closed here because its body is never read.
                    // Reading the body in the successful branch releases it.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SERVICES.size() == 0) {
                                SERVICES.add("Filmix");
                                SERVICES.add("Zona");
                            }
                        }
                    });
                }
            }
        });
    }

    public void on_play_clicked(View view) {
        // 0 marks plain playback before the shared source choice runs.
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        on_play_checked();
    }

    public void on_torrent_finder_click(View view) {
        // Passes the name and the type flag, so the torrent search can tell series from movies.
        Launchers.Torrent(ProfileFilmix.this, R_FilmName, TYPE);
    }

    /**
     * Toggles the watch-next entry and its icon. The stored record uses the values Parse scraped,
     * so a click before parsing stores nulls under a null key.
     */
    public void on_eye_clicked(View view) {
        if (Sql.Profile.NextList.exists(FilmID)) {
            Sql.Profile.NextList.remove(FilmID);
            _eye_btn.setImageResource(R.drawable.eye_outline);
        } else {
            Sql.Profile.NextList.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
            _eye_btn.setImageResource(R.drawable.eye_light);
        }
    }

    public void on_heart_clicked(View view) {
        if (Sql.Profile.Favourites.exists(FilmID)) {
            Sql.Profile.Favourites.remove(FilmID);
            _fav_btn.setImageResource(R.drawable.a_heart_outline);
        } else {
            Sql.Profile.Favourites.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
            _fav_btn.setImageResource(R.drawable.a_heart);
        }
    }

    /**
     * A manual check always records the first player label as the source, while playback through
     * SetCheck records the source actually used.
     */
    public void on_check_clicked(View view) {
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /**
     * The clicked view's tag must be a number. It is the start index in IMAGES, so the index of
     * each tag has to match the poster-first order of that list. A non-numeric tag makes parseInt
     * throw.
     */
    public void on_image_clicked(View v) {
        int p = Integer.parseInt(v.getTag().toString());
        new ImageViewer.Builder(this, IMAGES)
                .setStartPosition(p)
                .show();
    }

    /**
     * Replaces SERIAL_EPISODE_INFO with an empty list, then asks for the episode list of ID. The
     * last element of "message" is taken as the newest episode. This refreshes a subscription
     * record only when one already exists; creating one is left to the menu item. The list stays
     * empty when the request or the parse fails.
     */
    private void UpdateEpisodes() {
        SERIAL_EPISODE_INFO = new ArrayList<>();
        Ion.with(this)
                .load("POST", Domain.Get(this) + "/api/movies/get_episodes")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            try {
                                JSONArray array = new JSONObject(result.getResult()).getJSONArray("message");
                                JSONObject object = array.getJSONObject(array.length() - 1);
                                // The add order fixes the indices that both record writers rely
                                // on: 0 episode, 1 season, 2 date, 3 id.
                                SERIAL_EPISODE_INFO.add(object.getString("episode"));
                                SERIAL_EPISODE_INFO.add(object.getString("season"));
                                SERIAL_EPISODE_INFO.add(object.getString("date"));
                                SERIAL_EPISODE_INFO.add(object.getString("id"));
                                if (Sql.Notification.Serials.exists(ID)) {
                                    // The old record is removed before the new one is written, so
                                    // the subscription ends up holding the latest episode.
                                    Sql.Notification.Serials.remove(ID);
                                    Sql.Notification.Serials.set(ID, LINK_WITHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                }
                            } catch (Exception ex) {
                                Log.e("ex", ex.getMessage());
                            }
                        } else {
                            Log.e("e", String.valueOf(e.getMessage()));
                        }
                    }
                });
    }
}
