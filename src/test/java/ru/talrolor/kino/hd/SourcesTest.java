/*
 * Starts each video-source screen with the extras a title page sends, waits for its file list
 * dialog and checks the labels, the player intent and the resumed position. Before each start, a
 * resume position is written through Sql.Work under a key made of the source's simple class name,
 * the title and the 720 label. The launched intent must carry that position back as an int extra.
 * Further tests cover a serial's episode list, titles a service lacks (which end with a toast and
 * a finished screen), and the post lists of CommentsFilmix and ReviewsFilmix.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Views.CommentsFilmix;
import com.pellato.filmix.Views.ReviewsFilmix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

public class SourcesTest extends Harness {
    /**
     * Sent as an extra, expected back as the player's title extra, and part of each resume key.
     */
    static final String NAME = "Звёздная гавань";

    /** Waits for the source's file list and checks its labels. */
    static MaterialDialog files(String... labels) throws Exception {
        // listDialog supplies the file list dialog, and this method then compares its items.
        MaterialDialog d = listDialog();
        List<String> shown = new ArrayList<>();
        // Items are CharSequence, so they are turned into strings before they are compared with
        // the expected List, in order.
        for (CharSequence c : d.getItems()) shown.add(c.toString());
        assertEquals(List.of(labels), shown);
        return d;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void otherSourcesFindTitleAndPlayThroughVideoLauncher() throws Exception {
        // Each row holds the screen class, the extras it is started with, the path segment its
        // files are served under, and the suffix its labels carry ("p" only for Filmix).
        Object[][] cases = {
                {Filmix.class, new Intent().putExtra("u", site.base() + "/film/101-star-harbor.html").putExtra("t", NAME), "filmix", "p"},
                {HDGO.class, new Intent().putExtra("t", NAME).putExtra("kpid", "500101"), "hdgo", ""},
                {Zona.class, new Intent().putExtra("u", NAME).putExtra("y", "2015").putExtra("s", false), "zona", ""},
                {VideoFrame.class, new Intent().putExtra("t", NAME).putExtra("kp", "500101"), "videoframe", ""}};
        for (Object[] c : cases) {
            Class<? extends Activity> type = (Class<? extends Activity>) c[0];
            String p = (String) c[3];
            // the resume id the source keys the saved position by
            Sql.Work(type.getSimpleName() + "_" + NAME + "_720" + p, "7000");
            Activity a = start(type, (Intent) c[1]);
            MaterialDialog d = files("360" + p, "480" + p, "720" + p, "1080" + p);
            // Index 2 is the 720 entry, the one the resume key names.
            pick(d, 2);
            Intent player = started(a);
            assertEquals(Intent.ACTION_VIEW, player.getAction());
            assertEquals(site.base() + "/files/101/" + c[2] + "/720.mp4", player.getDataString());
            assertEquals(NAME, player.getStringExtra("title"));
            // The "7000" stored as text must come back as the int extra 7000.
            assertEquals(7000, player.getIntExtra("position", 0));
        }
    }

    // A serial on Zona lists its episodes; a title a service lacks gives the toast and closes.
    @SuppressWarnings("unchecked")
    @Test
    public void sourceListsEpisodesOrToastsAndClosesWhenTitleMissing() throws Exception {
        // With s true, Zona treats the title as a serial and lists four episodes instead of
        // qualities.
        start(Zona.class, new Intent().putExtra("u", "Звёздная почта").putExtra("y", "2013").putExtra("s", true));
        files("S1E1", "S1E2", "S1E3", "S1E4");
        Object[][] lacking = {
                {Zona.class, new Intent().putExtra("u", "Тихая река").putExtra("y", "2008").putExtra("s", false)},
                {HDGO.class, new Intent().putExtra("t", "Тихая река").putExtra("kpid", "500119")}};
        for (Object[] c : lacking) {
            // Reset so the assertion reads this case's toast, not one left from the previous case.
            ShadowToast.reset();
            Activity a = start((Class<? extends Activity>) c[0], (Intent) c[1]);
            // The screen must finish by itself once the lookup fails.
            waitFor(a::isFinishing);
            assertEquals(a.getString(R.string.source_not_found), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void commentsAndReviewsListPostsThroughCommentsAdapter() throws Exception {
        String title = "Звёздная гавань / Star Harbor";
        Activity c = start(CommentsFilmix.class, new Intent().putExtra("u", "/comments/101").putExtra("t", title));
        ListView list = c.findViewById(R.id.comments_filmix_list);
        waitFor(() -> list.getAdapter() != null);
        // The comments page must yield two posts.
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a new row, so the second post's fields can be
        // read without the list laying itself out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Пётр", text(row, R.id.comment_user_name));
        assertEquals("02.03.2018", text(row, R.id.comment_date));
        assertEquals("Смотрел дважды.", text(row, R.id.comment_text));
        ImageView ava = row.findViewById(R.id.comment_user_avatar);
        // The avatar loads asynchronously, so the test polls until a bitmap has been set.
        waitFor(() -> ava.getDrawable() instanceof BitmapDrawable);
        Activity r = start(ReviewsFilmix.class, new Intent().putExtra("u", "/reviews/101").putExtra("t", title));
        ListView reviews = r.findViewById(R.id.comments_filmix_list);
        waitFor(() -> reviews.getAdapter() != null);
        assertEquals(1, reviews.getAdapter().getCount());
        View review = reviews.getAdapter().getView(0, null, reviews);
        assertEquals("Добротная фантастика с хорошим финалом.", text(review, R.id.comment_text));
        ImageView none = review.findViewById(R.id.comment_user_avatar); // the critic has no avatar
        // getCreatedFromResId shows which resource the drawable was made from, here the
        // null_poster placeholder.
        assertEquals(R.drawable.null_poster, shadowOf(none.getDrawable()).getCreatedFromResId());
        // The title must come from the string resource, not from the t extra.
        assertEquals(r.getString(R.string.filmix_reviews_title), r.getTitle().toString());
    }

    @Test
    public void postsPageWithoutPostsToastsAndCloses() throws Exception {
        Activity r = start(ReviewsFilmix.class, new Intent().putExtra("u", "/reviews/119").putExtra("t", "Тихая река"));
        waitFor(r::isFinishing);
        // A page with no posts must toast and finish instead of showing an empty list.
        assertEquals(r.getString(R.string.filmix_profile_review_empty), ShadowToast.getTextOfLatestToast());
    }
}
