/*
 * Opens ProfileFilmix on pages from the test server and checks the fields it parses, its buttons
 * and menu items, the stored profile lists, source choice, subscriptions and ads. open waits until
 * the activity's private SERVICES list, read by reflection, is no longer empty, so tests act only
 * after parsing and the title lookup. Stored lists are checked directly in the profile table of
 * kino.db. Started intents are checked through opens, which compares the target class and string
 * extras given as name and value pairs. In the two ad tests, CountingInterstitial replaces
 * InterstitialAd.loadAd and counts its calls in a static field that each test resets first.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Views.CommentsFilmix;
import com.pellato.filmix.Views.ProfileFilmix;
import com.pellato.filmix.Views.ReviewsFilmix;

import net.pellato.Views.new_favs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;

public class TitlePageTest extends Harness {

    @Test
    public void titlePageShowsEveryParsedField() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        // ids and shown are parallel arrays: each field's expected text sits at the same index.
        int[] ids = {R.id.filmix_title, R.id.filmix_subtitle, R.id.filmix_kp, R.id.filmix_imdb, R.id.filmix_prositive,
                R.id.filmix_negative, R.id.filmix_prositive_percentage, R.id.filmix_negative_percentage, R.id.filmix_quality,
                R.id.filmix_mpaa, R.id.filmix_tizer, R.id.filmix_country, R.id.filmix_year, R.id.filmix_directors,
                R.id.filmix_translate, R.id.filmix_actors, R.id.filmix_genres, R.id.filmix_duration, R.id.filmix_description,
                R.id.filmix_added};
        String[] shown = {"Звёздная гавань", "Star Harbor", "7.4", "7.1", "120", "30", "80%", "20%", "WEB-DL", "13+",
                "«Каждый корабль однажды возвращается»", "США", "2015", "Линда Мор", "Дубляж", "Пол Грин, Эмма Лейк, Ник Бауэр",
                "Фантастика, Драма", "118 мин.", "Смотрите на Кино HD фильм о маленьком порте на краю галактики.\nКапитан возвращается домой.",
                "01.03.2018"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(a, ids[i]));
            // isShown is also false when a parent is hidden, so this catches a hidden panel as
            // well as a hidden field. The expected text is the failure message.
            assertTrue(shown[i], a.findViewById(ids[i]).isShown());
        }
        assertTrue(a.findViewById(R.id.filmix_screen_panel).isShown());
        // A film page must keep the serial status panel hidden.
        assertFalse(a.findViewById(R.id.filmix_serials_status_panel).isShown());
        ImageView poster = a.findViewById(R.id.filmix_poster);
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable); // Picasso has set the poster
    }

    @Test
    public void titlePageLoadErrorShowsErrorDialog() throws Exception {
        String page = site.base() + "/film/101-star-harbor.html";
        // Stopping the server before the start makes the page load fail.
        site.stop();
        start(ProfileFilmix.class, new Intent().putExtra("u", page));
        // The error dialog appears after the failed asynchronous load, so the test polls for it.
        waitFor(() -> dialog() != null);
        assertEquals(app.getString(R.string.filmix_page_load_err_title), dialog().getTitleView().getText().toString());
    }

    @Test
    public void fieldsWithoutTheirMarkerStayHidden() throws Exception {
        ProfileFilmix film = open("119-quiet-river"); // no MPAA, tagline, screenshots; a film
        // Each of these views must be hidden.
        for (int id : new int[]{R.id.filmix_mpaa, R.id.filmix_tizer_panel, R.id.filmix_screen_panel, R.id.filmix_serials_status_panel})
            assertFalse(film.findViewById(id).isShown());
        assertFalse(open("105-star-garden").findViewById(R.id.filmix_mpaa).isShown()); // MPAA "R": no digits
        ProfileFilmix serial = open("102-star-patrol");
        assertTrue(serial.findViewById(R.id.filmix_serials_status_panel).isShown());
        assertEquals("В ЭФИРЕ", text(serial, R.id.filmix_serials_status));
        // The serial page must show its status and the latest added episode.
        assertEquals("Сезон 2, серия 2", text(serial, R.id.filmix_added_episodes));
    }

    @Test
    public void ratingUpDownPostsVoteAndShowsNewCounts() throws Exception {
        ProfileFilmix a = open("119-quiet-river"); // 0 votes either way
        tap(a, "Нравится");
        // After one up vote out of one, the split is 100% to 0%.
        waitFor(() -> text(a, R.id.filmix_prositive).equals("1"));
        assertEquals("100%", text(a, R.id.filmix_prositive_percentage));
        assertEquals("0%", text(a, R.id.filmix_negative_percentage));
        tap(a, "Не нравится");
        waitFor(() -> text(a, R.id.filmix_negative).equals("1"));
        assertEquals("1", text(a, R.id.filmix_prositive));
        // With one vote each way, each side shows 50%.
        assertEquals("50%", text(a, R.id.filmix_prositive_percentage));
        assertEquals("50%", text(a, R.id.filmix_negative_percentage));
        View slider = a.findViewById(R.id.filmix_negative_slider);
        // The slider width is 80dp converted to pixels with rounding; at density 1.5, for example,
        // 80 × 1.5 + 0.5 = 120.5 truncates to 120.
        assertEquals((int) (80 * a.getResources().getDisplayMetrics().density + 0.5f), slider.getLayoutParams().width);
        // The height comes from a dimension resource, not from the vote counts.
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight), slider.getLayoutParams().height);
    }

    @Test
    public void trailerPlaysLastDecodedEntry() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        // A non-zero play action is stored first, so the check below shows the trailer tap resets
        // it to 0.
        Settings.DEFAULT_PLAY_ACTION.set(app, 2);
        tap(a, "Трейлер");
        Intent play = started(a);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The started URL must be the 1080 file.
        assertEquals(site.base() + "/files/101/trailer/1080.mp4", play.getDataString());
        // The title extra is the title prefixed with "Трейлер".
        assertEquals("Трейлер Звёздная гавань", play.getStringExtra("title"));
        assertEquals(0, (int) Settings.DEFAULT_PLAY_ACTION.get(app));
    }

    @Test
    public void titleWithoutTrailerShowsToast() throws Exception {
        ProfileFilmix a = open("119-quiet-river");
        tap(a, "Трейлер");
        assertEquals(app.getString(R.string.trailer_not_founded), ShadowToast.getTextOfLatestToast());
        // Without a trailer, only the toast appears and no intent is started.
        assertNull(started(a));
    }

    @Test
    public void episodesInfoShowsFirstSeasonsEpisodes() throws Exception {
        ProfileFilmix a = open("102-star-patrol"); // seasons of 3 and 2
        a.findViewById(R.id.filmix_added_episodes).performClick();
        waitFor(() -> dialog() != null);
        // The dialog is titled after the first season and lists only its episodes, each as number,
        // name and date.
        assertEquals("1 сезон", dialog().getTitleView().getText().toString());
        String shown = dialog().getContentView().getText().toString();
        assertTrue(shown, shown.startsWith("1 серия\nStar Patrol 1x1\n10.09.2017"));
        assertTrue(shown, shown.contains("3 серия\nStar Patrol 1x3\n24.09.2017"));
        // No episode of the second season may appear.
        assertFalse(shown, shown.contains("2x1"));
    }

    @Test
    public void heartEyeCheckToggleStoredListsAndIcons() throws Exception {
        // on and off hold each button's icon resource in the same order as buttons.
        int[] buttons = {R.id.filmix_heart_btn, R.id.filmix_eye_btn, R.id.filmix_check_btn};
        int[] on = {R.drawable.a_heart, R.drawable.eye_light, R.drawable.check_all};
        int[] off = {R.drawable.a_heart_outline, R.drawable.eye_outline, R.drawable.a_check};
        ProfileFilmix a = open("101-star-harbor");
        for (int b : buttons) a.findViewById(b).performClick();
        // Each row reads list, id, uri, title and service. Only the history row stores a service,
        // and the others end with "null" because a null column prints as "null".
        String row = " f_101 " + site.base() + "/film/101-star-harbor.html Звёздная гавань ";
        assertEquals(List.of("favourites" + row + "null", "next" + row + "null", "history" + row + "Filmix"), rows());
        for (int i = 0; i < 3; i++) assertEquals(on[i], icon(a, buttons[i]));
        // A new page must read the lists back, so the icons reflect stored state and not only the
        // last click.
        ProfileFilmix again = open("101-star-harbor");
        for (int i = 0; i < 3; i++) assertEquals(on[i], icon(again, buttons[i]));
        for (int b : buttons) again.findViewById(b).performClick();
        for (int i = 0; i < 3; i++) assertEquals(off[i], icon(again, buttons[i]));
        // A second click on each button must delete its row.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void storedListsShowOnTheirLauncherScreensAndOpenTheTitle() throws Exception {
        ProfileFilmix harbor = open("101-star-harbor");
        harbor.findViewById(R.id.filmix_heart_btn).performClick();
        harbor.findViewById(R.id.filmix_check_btn).performClick();
        // Harbor goes into favourites and history, and patrol into favourites only.
        open("102-star-patrol").findViewById(R.id.filmix_heart_btn).performClick();
        MainPage main = start(MainPage.class, new Intent());
        ListView rows = main.findViewById(R.id.main_page_list);
        // Each row of shown gives the screen title first, then the titles that screen lists, in
        // order.
        String[][] shown = {{"Избранное", "Звёздная гавань", "Звёздный патруль"}, {"Посмотреть позже"}, {"Просмотрено", "Звёздная гавань"}};
        List<ActivityController<new_favs>> screens = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Rows 8 to 10 of MainPage are its three new_favs entries.
            rows.performItemClick(null, 8 + i, 8 + i);
            assertEquals(shown[i][0], rows.getAdapter().getItem(8 + i));
            // The started intent is built into an activity by hand, so its controller can be
            // paused and resumed later.
            screens.add(Robolectric.buildActivity(new_favs.class, started(main)).setup());
            new_favs favs = screens.get(i).get();
            ListView list = favs.findViewById(R.id.new_favs_list);
            assertEquals(shown[i][0], favs.getTitle().toString());
            assertEquals(shown[i].length - 1, SearchTest.count(list));
            for (int j = 1; j < shown[i].length; j++) assertEquals(shown[i][j], SearchTest.title(list, j - 1));
        }
        ListView favourites = screens.get(0).get().findViewById(R.id.new_favs_list);
        // getView with a null convertView builds row 0 to read its genres and poster.
        View row = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("Фантастика, Драма", text(row, R.id.item_genres));
        ImageView poster = row.findViewById(R.id.item_poster);
        waitFor(() -> poster.getDrawable() instanceof BitmapDrawable);
        // Position 1 is the patrol entry, so its page is opened.
        favourites.performItemClick(null, 1, 1);
        opens(started(screens.get(0).get()), ProfileFilmix.class, "u", site.base() + "/film/102-star-patrol.html");
        harbor.findViewById(R.id.filmix_heart_btn).performClick(); // unfavoured: gone when the list shows again
        // Pausing and resuming makes the screen reload its list, which is then read from the same
        // ListView.
        screens.get(0).pause().resume();
        assertEquals(1, SearchTest.count(favourites));
        assertEquals("Звёздный патруль", SearchTest.title(favourites, 0));
    }

    @Test
    public void playOpensDefaultSourceOrAsksAndDownloadGoesTheSameWay() throws Exception {
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Filmix (рекомендуем)");
        ProfileFilmix a = open("101-star-harbor");
        tap(a, "Смотреть");
        opens(started(a), Filmix.class, "u", site.base() + "/film/101-star-harbor.html", "t", "Звёздная гавань");
        // A play through the default source stores play action 0.
        assertEquals(0, (int) Settings.DEFAULT_PLAY_ACTION.get(app));
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Всегда спрашивать");
        tap(a, "Скачать");
        // The download button stores play action 2 before the source list appears.
        assertEquals(2, (int) Settings.DEFAULT_PLAY_ACTION.get(app));
        // With "Всегда спрашивать" stored, the full source list is offered in this order.
        assertEquals(List.of("Filmix", "HDGo", "Kodik", "Moonwalk", "VideoFrame", "Zona"), dialog().getItems());
        pick("Kodik");
        opens(started(a), Kodik.class, "t", "Звёздная гавань", "kp", "500101");
        // The first stored profile row must now record Kodik as its service.
        assertTrue(rows().get(0).endsWith(" Kodik"));
    }

    @Test
    public void eachSourceOpensWithTheTitlesExtras() throws Exception {
        ProfileFilmix a = open("102-star-patrol");
        // Each row holds the dialog label, then two name and value pairs of string extras.
        String[][] sources = {{"Filmix", "u", site.base() + "/film/102-star-patrol.html", "t", "Звёздный патруль"},
                {"HDGo", "t", "Звёздный патруль", "kpid", "500102"}, {"VideoFrame", "t", "Звёздный патруль", "kp", "500102"},
                {"Zona", "u", "Звёздный патруль", "y", "2016"}};
        Class<?>[] screens = {Filmix.class, HDGO.class, VideoFrame.class, Zona.class};
        for (int i = 0; i < sources.length; i++) {
            tap(a, "Смотреть");
            pick(sources[i][0]);
            Intent intent = started(a);
            // copyOfRange(1, 5) takes the four strings after the label, which are the two extra
            // pairs.
            opens(intent, screens[i], Arrays.copyOfRange(sources[i], 1, 5));
            // For this serial page, Zona must also receive s set to true.
            if (screens[i] == Zona.class) assertTrue(intent.getBooleanExtra("s", false));
        }
        String[] defaults = {"HDGo", "Kodik", "VideoFrame", "Zona"}; // a default source opens without the list
        Class<?>[] defaultScreens = {HDGO.class, Kodik.class, VideoFrame.class, Zona.class};
        for (int i = 0; i < defaults.length; i++) {
            Settings.VIDEO_SOURCES_DEFAULT.set(app, defaults[i]);
            tap(a, "Смотреть");
            // With a default source stored, the play tap starts that screen without showing the
            // list.
            assertEquals(defaultScreens[i].getName(), started(a).getComponent().getClassName());
        }
    }

    @Test
    public void moonwalkGoesToPluginOrOffersItsInstall() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        tap(a, "Смотреть");
        pick("Moonwalk");
        assertEquals(app.getString(R.string.profile_plugin_not_exist), dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the plugin's store page.
        assertEquals("market://details?id=ru.khd.lib.mw", started(a).getDataString());
        install("ru.khd.lib.mw");
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Moonwalk");
        tap(a, "Смотреть");
        Intent mw = started(a);
        // With the plugin installed and set as the default, the intent is addressed to its
        // package, and its URL holds the same 500101 the other sources receive as an extra.
        assertEquals("ru.khd.lib.mw", mw.getPackage());
        assertEquals(site.base() + "/iframe/500101/", mw.getDataString());
        assertEquals("Звёздная гавань", mw.getStringExtra("title"));
    }

    @Test
    public void withoutKinopoiskHitOnlyFilmixAndZonaAreOffered() throws Exception {
        ProfileFilmix a = open("105-star-garden");
        tap(a, "Смотреть");
        // This page offers only the two sources that do not need the id.
        assertEquals(List.of("Filmix", "Zona"), dialog().getItems());
        pick("Zona");
        Intent zona = started(a);
        opens(zona, Zona.class, "u", "Звёздный сад", "y", "2012");
        // s is false on a film page.
        assertFalse(zona.getBooleanExtra("s", true));
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Moonwalk");
        tap(a, "Смотреть");
        // Moonwalk as the default cannot open without the id, so it toasts and starts nothing.
        assertEquals(app.getString(R.string.mw_profile_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
    }

    @Test
    public void torrentFinderSearchesTheTitlesTorrents() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        tap(a, "Торренты");
        Intent search = started(a);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query is the title followed by fixed search words.
        assertEquals("Звёздная гавань фильм торрент", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void screenshotViewerOpensAtTappedImage() throws Exception {
        ProfileFilmix a = open("101-star-harbor"); // poster + 4 screenshots
        a.findViewById(R.id.filmix_screen_2).performClick();
        // The viewer is looked up inside the window of the latest dialog.
        ViewPager pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class, null);
        assertEquals(5, pager.getAdapter().getCount());
        // Tapping filmix_screen_2 opens page 2, and the poster tap below opens page 0.
        assertEquals(2, pager.getCurrentItem());
        a.findViewById(R.id.filmix_poster).performClick();
        assertEquals(0, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class, null).getCurrentItem());
    }

    @Test
    public void menuOpensCommentsAndReviews() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        shadowOf(a).clickMenuItem(R.id.filmix_menu_comments);
        // The comments screen receives the relative path and the page's title.
        opens(started(a), CommentsFilmix.class, "u", "/comments/101", "t", "Звёздная гавань");
        shadowOf(a).clickMenuItem(R.id.filmix_menu_reviews);
        opens(started(a), ReviewsFilmix.class, "u", "/reviews/101", "t", "Звёздная гавань");
    }

    @Test
    public void menuWithoutPostsShowsEmptyToasts() throws Exception {
        ProfileFilmix a = open("119-quiet-river");
        shadowOf(a).clickMenuItem(R.id.filmix_menu_comments);
        assertEquals(app.getString(R.string.filmix_profile_comments_empty), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.filmix_menu_reviews);
        assertEquals(app.getString(R.string.filmix_profile_review_empty), ShadowToast.getTextOfLatestToast());
        // Neither empty menu item starts a screen, only a toast.
        assertNull(started(a));
    }

    @Test
    public void castToTvNeedsCastAppThenPlaysThroughIt() throws Exception {
        ProfileFilmix a = open("101-star-harbor");
        shadowOf(a).clickMenuItem(R.id.filmix_menu_cast_to_tv);
        // With no cast app installed, the menu shows a dialog and offers no player.
        assertEquals(app.getString(R.string.cast_app_not_found), dialog().getTitleView().getText().toString());
        install("de.stefanpledl.localcast");
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Filmix (рекомендуем)");
        shadowOf(a).clickMenuItem(R.id.filmix_menu_cast_to_tv);
        // Only the installed cast app is offered.
        assertEquals(List.of("LocalCast"), dialog().getItems());
        pick("LocalCast");
        assertEquals("LocalCast", Settings.DEFAULT_CAST_PLAYER.get(app));
        // The intent the profile started is replayed into a real Filmix screen, so the cast flow
        // can be followed to the final intent.
        Filmix source = start(Filmix.class, started(a));
        // The file list loads asynchronously.
        waitFor(() -> dialog().getItems() != null);
        pick("1080p");
        Intent cast = started(source);
        // The cast intent is addressed to the chosen app's package and carries the 1080 file.
        assertEquals("de.stefanpledl.localcast", cast.getPackage());
        assertEquals(site.base() + "/files/101/filmix/1080.mp4", cast.getDataString());
    }

    @Test
    public void subscribeStoresLatestEpisodeAndUnsubscribeRemovesIt() throws Exception {
        ProfileFilmix a = open("106-star-mail"); // one season of 4 episodes
        waitFor(() -> !list(a, "SERIAL_EPISODE_INFO").isEmpty()); // its latest episode has come
        // The first click subscribes, storing one JSON row for the serial.
        shadowOf(a).clickMenuItem(R.id.filmix_menu_notification);
        String[] rows = Sql.Notification.Serials.json();
        assertEquals(1, rows.length);
        JSONObject row = new JSONObject(rows[0]);
        // Fields are joined with spaces so that every stored value is checked in one comparison.
        assertEquals("106 /film/106-star-mail.html Звёздная почта 1 4 2013-02-22 20:00:00 1060104",
                String.join(" ", row.getString("id"), row.getString("link"), row.getString("name"), row.getString("season"),
                        row.getString("episode"), row.getString("date"), row.getString("sid")));
        assertEquals(1, (int) Settings.NOTIFICATIONS_COUNT.get(app));
        // A second click on the same item unsubscribes and decrements the count.
        shadowOf(a).clickMenuItem(R.id.filmix_menu_notification);
        assertFalse(Sql.Notification.Serials.exists("106"));
        assertEquals(0, (int) Settings.NOTIFICATIONS_COUNT.get(app));
    }

    @Test
    public void subscriptionLimitAndDisabledNotificationsShowToasts() throws Exception {
        Settings.NOTIFICATIONS_COUNT.set(app, 10);
        ProfileFilmix a = open("102-star-patrol");
        waitFor(() -> !list(a, "SERIAL_EPISODE_INFO").isEmpty());
        shadowOf(a).clickMenuItem(R.id.filmix_menu_notification);
        // At a count of 10 the subscription is refused with the limit toast.
        assertEquals(app.getString(R.string.service_limit_error), ShadowToast.getTextOfLatestToast());
        Settings.NOTIFICATIONS_COUNT.set(app, 9);
        Settings.NOTIFICATIONS_STATE.set(app, false);
        // At 9 the limit passes, but notifications are turned off, which gives a different toast
        // and still stores nothing.
        shadowOf(a).clickMenuItem(R.id.filmix_menu_notification);
        assertEquals(app.getString(R.string.service_disabled_error), ShadowToast.getTextOfLatestToast());
        assertFalse(Sql.Notification.Serials.exists("102"));
    }

    @Test
    public void pagesKeepTheirOwnTitleWhenAnotherOpens() throws Exception {
        ProfileFilmix serial = open("102-star-patrol");
        waitFor(() -> !list(serial, "SERIAL_EPISODE_INFO").isEmpty());
        ProfileFilmix film = open("101-star-harbor"); // the film does not subscribe with the serial's episode
        // Subscribing from the film page must not use the serial's episode.
        shadowOf(film).clickMenuItem(R.id.filmix_menu_notification);
        assertFalse(Sql.Notification.Serials.exists("101"));
        Settings.VIDEO_SOURCES_DEFAULT.set(app, "Filmix (рекомендуем)"); // back on the serial's page
        tap(serial, "Смотреть");
        String link = site.base() + "/film/102-star-patrol.html";
        opens(started(serial), Filmix.class, "u", link, "t", "Звёздный патруль");
        // The serial page's play must record history under the serial's own id and link.
        assertEquals(List.of("history f_102 " + link + " Звёздный патруль Filmix"), rows());
    }

    @Test
    @Config(shadows = CountingInterstitial.class)
    public void adsShowBannerAndEveryThirdProfileVisitAnInterstitial() throws Exception {
        // Reset because the static count outlives a single test.
        CountingInterstitial.loads = 0;
        for (int visit = 1; visit <= 3; visit++) {
            ProfileFilmix a = open("119-quiet-river");
            // Only the third visit loads an interstitial: the count is 0 after visits 1 and 2, and
            // 1 after visit 3.
            assertEquals(visit == 3 ? 1 : 0, CountingInterstitial.loads);
            AdView banner = a.findViewById(R.id.filmix_profile_ads);
            assertTrue(banner.isShown());
            // The banner must show on every visit.
            assertEquals("Реклама", banner.getText().toString());
        }
    }

    @Test
    @Config(shadows = CountingInterstitial.class)
    public void adFreePackageCountsOnlyFromTheStore() throws Exception {
        CountingInterstitial.loads = 0;
        install("ru.khd.lib.ads");
        // A package installed from another source does not count as ad-free, so the banner still
        // shows.
        app.getPackageManager().setInstallerPackageName("ru.khd.lib.ads", "com.example.sideload");
        assertTrue(open("119-quiet-river").findViewById(R.id.filmix_profile_ads).isShown());
        // Once the installer is the store, the banner hides from the next visit on.
        app.getPackageManager().setInstallerPackageName("ru.khd.lib.ads", "com.android.vending");
        for (int visit = 2; visit <= 3; visit++)
            assertFalse(open("119-quiet-river").findViewById(R.id.filmix_profile_ads).isShown());
        assertEquals(0, CountingInterstitial.loads); // the third visit loads none either
    }

    /** Counts the interstitials the app loads (the stand-in leaves no other trace). */
    @Implements(InterstitialAd.class)
    public static class CountingInterstitial {
        /**
         * Static so that every InterstitialAd shadow adds to one count, which each ad test resets.
         */
        static int loads;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }
    }

    /**
     * extras alternate names and values, so it expects an even count; each pair is checked with
     * the name as the failure message.
     */
    private static void opens(Intent intent, Class<?> screen, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
    }

    private static int icon(Activity a, int id) {
        // Returns the resource id the button's drawable was made from, so icons compare as
        // resource ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The profile lists' rows as "list id uri title service". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opened read-only, and try-with-resources closes both the cursor and the database. Rows
        // are in rowid order, which is insertion order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("kino.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT list, id, uri, title, service FROM profile ORDER BY rowid", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        return rows;
    }

    private ProfileFilmix open(String page) throws Exception {
        // The page path is joined to the server's film route, so "101-star-harbor" becomes
        // site.base() + "/film/101-star-harbor.html".
        ProfileFilmix a = start(ProfileFilmix.class, new Intent().putExtra("u", site.base() + "/film/" + page + ".html"));
        waitFor(() -> !list(a, "SERVICES").isEmpty()); // the page is parsed and the title lookup has answered
        return a;
    }

    private static List<?> list(ProfileFilmix a, String name) throws Exception {
        // SERVICES and SERIAL_EPISODE_INFO are private fields of ProfileFilmix, so reflection with
        // setAccessible is needed to read them.
        Field f = ProfileFilmix.class.getDeclaredField(name);
        f.setAccessible(true);
        return (List<?>) f.get(a);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, String label) {
        // Finds the button by its label in the whole window, so the tests do not depend on button
        // ids.
        find(a.getWindow().getDecorView(), Button.class, label).performClick();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(String item) {
        // Picks by label; indexOf gives -1 for a label that is not listed, and that value is
        // passed on as is.
        pick(dialog(), dialog().getItems().indexOf(item));
    }

}
