/*
 * Drives the Kodik screen on the Harness's site. Each case opens it with a title name and
 * kinopoisk id, waits for each list dialog by its title, checks the items in order and picks one.
 * It then checks the player intent the screen starts. Resume positions and watched marks are
 * seeded and read back through Sql, under keys of the form k_ plus the title id.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.Kodik;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Sql;

public class KodikTest extends Harness {

    Kodik open(String name, String kp) {
        return start(Kodik.class, new Intent().putExtra("t", name).putExtra("kp", kp));
    }

    /** Waits for a list dialog with the given title, checks its items and picks one. */
    static void pick(Kodik a, int title, int pos, String... items) throws Exception {
        // Type and showing state alone would accept an earlier dialog of the same flow, such as
        // the voice list, so the title decides which step has been reached.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && a.getString(title).equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (CharSequence c : d.getItems()) shown.add(c.toString());
        assertEquals(List.of(items), shown);
        pick(d, pos);
    }

    static List<String> rows(ListView l) {
        List<String> r = new ArrayList<>();
        // A null adapter before the data arrives gives an empty list, so waitFor keeps polling
        // instead of throwing.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) r.add(String.valueOf(l.getAdapter().getItem(i)));
        return r;
    }

    /** A Kodik file as the app hands it on (https before the site's protocol-relative link). */
    String file(int id, int translation, String rest) {
        // the site's hash of the title's translation
        String hash = Integer.toHexString((id * 31 + translation) * 0x9E3779B1);
        return "https:" + site.base().substring(5) + "/files/" + id + "/kodik/" + hash + "/" + rest;
    }

    @Test
    public void kodikFilmGivesQualitiesThenPlayer() throws Exception {
        Sql.Work("k_101", "5000"); // saved position under the film's resume id
        Kodik a = open("Звёздная гавань", "500101");
        pick(a, R.string.mw_choose_quality, 2, "360p (Среднее)", "480p (Среднее)", "720p (Высокое)", "1080p (Высокое)");
        Intent player = started(a);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(file(101, 0, "720.mp4"), player.getDataString());
        assertEquals("Звёздная гавань", player.getStringExtra("title"));
        // The 5000 seeded above reaches the player as an int extra.
        assertEquals(5000, player.getIntExtra("position", 0));
        // The screen waits for the player's result, saves the position, then closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The quality dialog has closed, but the screen stays until the player's result arrives.
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("position", 9000));
        // The position is already written when receiveResult returns, while the closing has to be
        // waited for.
        assertEquals(9000, Sql.Get("k_101"));
        waitFor(a::isFinishing);
    }

    // Translation, season, episode (watched marks read and written), qualities; back from the
    // episodes returns to the seasons, back again closes.
    @Test
    public void kodikSerialWalksTranslationSeasonEpisode() throws Exception {
        // Marks episode index 0 of season 2 as watched. Stored indexes are zero-based, so it shows
        // as the eye mark on 1 серия.
        Sql.Seasons.set("k_102", "2", "0");
        Kodik a = open("Звёздный патруль", "500102");
        pick(a, R.string.mw_choose_voice, 1, "Дубляж", "Многоголосый");
        ListView list = a.findViewById(R.id.kodik_list_view);
        waitFor(() -> rows(list).equals(List.of("1 сезон", "2 сезон")));
        assertEquals(a.getString(R.string.mw_choos_season), a.getTitle().toString());
        // Position 1 is the second row: season 2 here, then episode 2 at the next click, which is
        // stored as index 1.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of(a.getString(R.string.eye) + " 1 серия", "2 серия"), rows(list));
        list.performItemClick(null, 1, 1);
        assertTrue(Sql.Seasons.get("k_102", "2", "1"));
        pick(a, R.string.mw_choose_quality, 1, "480p (Среднее)", "720p (Высокое)");
        Intent player = started(a);
        // Translation 1 is the second voice picked above, and a serial file carries s2e2 before
        // the quality.
        assertEquals(file(102, 1, "s2e2/720.mp4"), player.getDataString());
        assertEquals("Звёздный патруль (2x2)", player.getStringExtra("title"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals(List.of("1 сезон", "2 сезон"), rows(list));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void kodikM3u8GivesStreamQualities() throws Exception {
        Kodik a = open("Звёзды над Волгой", "500104");
        // a resolution without its own label keeps its place
        pick(a, R.string.mw_choose_quality, 3, "426x240", "360p (Среднее)", "720p (Высокое)", "1080p (Высокое)");
        Intent player = started(a);
        // A stream link is expected on the site's own base, without the https rewrite that file()
        // applies; position 3 picks 1080.
        assertEquals(site.base() + "/files/104/1080/index.m3u8", player.getDataString());
        assertEquals("Звёзды над Волгой", player.getStringExtra("title"));
    }

    @Test
    public void kodikNotFoundToastsAndCloses() throws Exception {
        // Id 999 has no title on the site, so the screen toasts and finishes.
        Kodik a = open("Нет такого", "999");
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.video_not_found_on_kodik), ShadowToast.getTextOfLatestToast());
    }
}
