/*
 * Fetches a comments or reviews page with Ion, cuts each post's avatar, author, date and text out
 * of the HTML by string markers, and passes the four parallel arrays to the Comments adapter.
 * onCreate sets the theme and header, shows a progress dialog and starts the request. The callback
 * dismisses the dialog, then either closes the screen with a toast or fills the list. TITLE and
 * EMPTY are the only per-screen state; both are read after construction, so a subclass can replace
 * them in its constructor.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pellato.filmix.Helpers.Domain;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Adapters.Comments;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Lists the posts of a title's comments page (extra "u", the title in "t"). ReviewsFilmix shows
 * the reviews page the same way.
 */
public class CommentsFilmix extends AppCompatActivity {
    /**
     * Field initialisers run before a subclass constructor body, so ReviewsFilmix's assignments
     * replace these values before onCreate reads them.
     */
    int TITLE = R.string.filmix_comments_title;
    int EMPTY = R.string.filmix_profile_comments_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with it; a theme name
        // that contains neither White nor Dark keeps the manifest's theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(TITLE);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("t"));
        String uri = getIntent().getStringExtra("u");
        // The title page links the page from the site root.
        if (uri.startsWith("/")) uri = Domain.Get(this) + uri;
        // Dismissed at the top of the callback on every outcome, before any finish.
        final MaterialDialog loading = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.comments_loading)
                .show();
        // noCache makes each opening fetch the page again rather than reuse an earlier response.
        Ion.with(this)
                .load(uri)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        loading.dismiss();
                        // A failed request closes the screen, so nothing below runs without a
                        // page.
                        if (e != null) {
                            Toast.makeText(CommentsFilmix.this, R.string.filmix_page_load_error, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        ArrayList<String> ava = new ArrayList<>(), user = new ArrayList<>(), date = new ArrayList<>(), text = new ArrayList<>();
                        String res = result.getResult();
                        // Each post is a comment-item block; its text is read last, so a post cut
                        // short leaves the other lists at least as long as the text list.
                        try {
                            while (res.contains("<div class=\"comment-item\">")) {
                                // Skips the 26 characters of the comment-item marker, so the next
                                // contains test looks past this post and the loop ends after the
                                // last one.
                                res = res.substring(res.indexOf("<div class=\"comment-item\">") + 26);
                                ava.add(Cut(res, "<img class=\"comment-ava\" src=\"", "\""));
                                user.add(Html.fromHtml(Cut(res, "<span class=\"comment-user\">", "<")).toString());
                                date.add(Cut(res, "<span class=\"comment-date\">", "<"));
                                text.add(Html.fromHtml(Cut(res, "<div class=\"comment-text\">", "</div>")).toString());
                            }
                        } catch (Exception ignored) {
                        }
                        // Posts are counted by their text entries, so a page with no complete
                        // post, including one where the first Cut threw, closes with the EMPTY
                        // message.
                        if (text.isEmpty()) {
                            Toast.makeText(CommentsFilmix.this, EMPTY, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        ListView lst = findViewById(R.id.comments_filmix_list);
                        lst.setAdapter(new Comments(CommentsFilmix.this, ava.toArray(new String[0]), user.toArray(new String[0]),
                                date.toArray(new String[0]), text.toArray(new String[0])));
                    }
                });
    }

    /**
     * The text after the first marker up to the next end mark.
     */
    private static String Cut(String res, String marker, String end) {
        // Example: for the text <span class="comment-date">today</span>, the marker <span
        // class="comment-date"> and the end mark <, this returns today. If no end mark follows,
        // substring throws, and the catch in onCompleted turns that into the end of parsing.
        String value = res.substring(res.indexOf(marker) + marker.length());
        return value.substring(0, value.indexOf(end));
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the action bar that the up press was handled; finishing returns to
        // the screen that opened this one.
        finish();
        return true;
    }
}
