/*
 * Drives the four settings screens under Robolectric and checks that each control writes its
 * preference and that a newly started screen shows the stored value again. The select helper sets
 * a spinner position and then idles the main looper, so the screen's selection listener has run
 * before any assertion. downloaderAfter counts shown dialogs around a pick to tell a refused
 * downloader from an accepted one. The page-4 tests reach the domain fields and the update button
 * through the view tree and poll with waitFor until the asynchronous domain download has landed.
 * The failure test swaps the request factory of Ion's shared default instance and restores it in a
 * finally block.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.Settings.settings_4;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * Stored values are read through the Settings accessors with app as the context, not from the
 * widgets, so a widget that shows a value without storing it fails the check.
 */
public class SettingsTest extends Harness {
    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // setSelection hands onItemSelected to the main looper, so without this idle the caller
        // would assert against the old preference value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int selected(Activity screen, int spinner) {
        // Used after a restart to check that a new screen restored the stored choice into its
        // spinner.
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    /** Installs a package with a launcher activity, as getLaunchIntentForPackage needs. */
    private void installLaunchable(String pkg) {
        // The component is registered first because the intent filter below is attached to an
        // activity the shadow package manager must already know.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // getLaunchIntentForPackage only resolves MAIN activities that also carry the LAUNCHER
        // category, so both the action and the category are needed.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Picks a downloader; a missing one (its message given) must bring its dialog and position 0 back. */
    private String downloaderAfter(settings_1 screen, int position, int missingMessage) {
        // Counting before the pick makes the check relative, so dialogs from earlier picks in the
        // same test do not skew it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        select(screen, R.id.new_downloaders, position);
        // A missingMessage of 0 means an accepted pick: with two dialogs shown before, two must
        // still be shown after. Any other value is a string resource, and three must be shown
        // after.
        assertEquals(dialogs + (missingMessage != 0 ? 1 : 0), ShadowDialog.getShownDialogs().size());
        if (missingMessage != 0) {
            AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(missingMessage), ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
            // A refused pick must roll the spinner back to position 0 as well as show the alert.
            assertEquals(0, selected(screen, R.id.new_downloaders));
        }
        // Returns what the app stored after the pick, so a caller can check that a refused pick
        // stored "0".
        return Settings.DownloadMaster.GetDownloader(app);
    }

    @Test
    public void settingsPage1StoresUpdaterThemeAndDownloader() throws Exception {
        settings_1 screen = start(settings_1.class, new Intent());
        SwitchCompat updater = screen.findViewById(R.id.new_updater_button);
        // The switch must start checked, so the single click below must store false.
        assertTrue(updater.isChecked());
        updater.performClick();
        assertFalse(NewVersionSettings.Read(app));
        // With no downloader app set up, position 1 is refused and the stored value reads "0".
        assertEquals("0", downloaderAfter(screen, 1, R.string.dvget_missing));
        // The theme pick is expected to make the screen exit, which exits reports as true, and
        // "Dark" is then stored.
        assertTrue(exits(() -> select(screen, R.id.new_s_themes, 1)));
        assertEquals("Dark", Settings.Theme.GetTheme(app));
        // After the theme change, MainPage is the screen that gets started.
        assertEquals(MainPage.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void settingsPage1DownloaderNeedsLaunchableApp() throws Exception {
        install("com.dv.adm");
        installLaunchable("com.dv.get.old");
        settings_1 screen = start(settings_1.class, new Intent());
        // Position 1 is accepted because com.dv.get.old was given a launcher activity, and it
        // stores "1".
        assertEquals("1", downloaderAfter(screen, 1, 0));
        // Installed but without a launcher activity: as good as missing.
        assertEquals("0", downloaderAfter(screen, 2, R.string.adm_missing));
        // Once the paid package has a launcher activity, position 2 is accepted. Note that the
        // refused pick above left "0" stored, not the earlier "1".
        installLaunchable("com.dv.adm.pay");
        assertEquals("2", downloaderAfter(screen, 2, 0));
        // A new screen must show the stored choice, position 2, in its spinner.
        assertEquals(2, selected(start(settings_1.class, new Intent()), R.id.new_downloaders));
    }

    @Test
    public void settingsPage2StoresAndRestores() throws Exception {
        // The shadow AlarmManager keeps scheduled alarms so the test can inspect them before and
        // after the restart below.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm()); // the new-episode check, scheduled at start
        settings_2 screen = start(settings_2.class, new Intent());
        ((SwitchCompat) screen.findViewById(R.id.new_camrip_button)).performClick();
        ((SwitchCompat) screen.findViewById(R.id.notifications_toggle)).performClick();
        // List type position 1 must store "Сетка", and topbar position 2 must store the integer 2,
        // as the assertions below check.
        select(screen, R.id.new_list_items_type_setting, 1);
        select(screen, R.id.new_topbar_items_settings, 2);
        assertTrue(Settings.CAMRIP_SETTINGS.get(app));
        assertFalse(Settings.NOTIFICATIONS_STATE.get(app));
        assertEquals("Сетка", Settings.DEFAULT_NEW_LIST_TYPE.get(app));
        assertEquals(2, (int) Settings.DEFAULT_TOPBAR_PAGE.get(app));
        settings_2 again = start(settings_2.class, new Intent());
        // Idling lets any posted restoration run before the widgets are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchCompat) again.findViewById(R.id.new_camrip_button)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.notifications_toggle)).isChecked());
        assertEquals(1, selected(again, R.id.new_list_items_type_setting));
        assertEquals(2, selected(again, R.id.new_topbar_items_settings));
        // Checked again so that starting a second screen is known not to overwrite the stored list
        // type.
        assertEquals("Сетка", Settings.DEFAULT_NEW_LIST_TYPE.get(app));
        app.onCreate(); // the next start, with notifications off, cancels the check
        // peekNextScheduledAlarm returns null once nothing remains scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void settingsPage3StoresPlayerSourceQualityAndCastPlayer() throws Exception {
        install("org.videolan.vlc");
        install("de.stefanpledl.localcast");
        install("com.koushikdutta.cast");
        settings_3 screen = start(settings_3.class, new Intent());
        Spinner players = screen.findViewById(R.id.new_s_player);
        // With the player packages installed the player spinner holds three entries, and the
        // installed one is at index 2.
        assertEquals(3, players.getAdapter().getCount());
        assertEquals("VLC Player", players.getAdapter().getItem(2));
        assertEquals("AllCast", ((Spinner) screen.findViewById(R.id.new_cast_player)).getAdapter().getItem(1));
        // Picks by position: player 2, source 6, quality 3, cast player 1. The assertions below
        // show what each stores, for example quality position 3 reading back as the text "3".
        select(screen, R.id.new_s_player, 2);
        select(screen, R.id.new_s_sources, 6);
        select(screen, R.id.new_qualtys, 3);
        select(screen, R.id.new_cast_player, 1);
        assertEquals("VLC Player", Settings.Player.Get(app));
        assertEquals("Zona", Settings.VIDEO_SOURCES_DEFAULT.get(app));
        assertEquals("3", Settings.Quality.GetQuality(app));
        assertEquals("AllCast", Settings.DEFAULT_CAST_PLAYER.get(app));
        settings_3 again = start(settings_3.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // A second screen must restore every spinner to the positions picked above.
        assertEquals(2, selected(again, R.id.new_s_player));
        assertEquals(6, selected(again, R.id.new_s_sources));
        assertEquals(3, selected(again, R.id.new_qualtys));
        assertEquals(1, selected(again, R.id.new_cast_player));
    }

    private static EditText[] domains(settings_4 screen) {
        // Same order as stored(), so index 0 is Filmix, 1 Kodik and 2 Zona in both arrays.
        return new EditText[]{screen.findViewById(R.id.filmix_domain), screen.findViewById(R.id.kodik_domain),
                screen.findViewById(R.id.zona_domain)};
    }

    private static String[] stored(Context a) {
        // Read through the Settings accessors, so it checks what was stored, not what a field
        // shows.
        return new String[]{Settings.DEFAULT_FILMIX_DOMAIN.get(a), Settings.DEFAULT_KODIK_DOMAIN.get(a),
                Settings.DEFAULT_ZONA_DOMAIN.get(a)};
    }

    private static void updateAll(settings_4 screen) {
        // The update button is reached by position, as the last child of the content root's first
        // child. If the layout put another view last, this would click that view instead.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void settingsPage4SavesDomainsOnBackOrUpAndUpdatesAll() throws Exception {
        settings_4 screen = start(settings_4.class, new Intent());
        String[] typed = {"http://f.example", "http://k.example", "http://z.example"};
        for (int i = 0; i < 3; i++) domains(screen)[i].setText(typed[i]);
        // The back press is the step under test: all three typed values must be stored once it
        // runs.
        screen.onBackPressed();
        assertArrayEquals(typed, stored(screen));

        screen = start(settings_4.class, new Intent());
        domains(screen)[1].setText("http://k2.example");
        // The up item, android.R.id.home, must both save the edited field and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals("http://k2.example", Settings.DEFAULT_KODIK_DOMAIN.get(app));
        assertTrue(screen.isFinishing());

        settings_4 updating = start(settings_4.class, new Intent());
        // The update fetches the domain list asynchronously, so waitFor polls until the Kodik
        // field shows site.base(). Then every field and every stored value must equal it.
        updateAll(updating);
        String[] remote = {site.base(), site.base(), site.base()};
        waitFor(() -> site.base().equals(domains(updating)[1].getText().toString()));
        for (int i = 0; i < 3; i++) assertEquals(site.base(), domains(updating)[i].getText().toString());
        assertArrayEquals(remote, stored(updating));
    }

    @Test
    public void settingsPage4RefusesFailedOrPartialDomainList() throws Exception {
        // A list naming the Filmix and Kodik domains but not Zona's, served in place of the remote one.
        File partial = File.createTempFile("domains", ".json");
        // With no zona key, this list is partial.
        Files.writeString(partial.toPath(), "{\"filmix\":\"http://f.example\",\"kodik\":\"http://k.example\"}");
        // Ion.getDefault(app) is the instance the app also uses, so replacing its request factory
        // redirects the screen's own download.
        Ion.Config config = Ion.getDefault(app).configure();
        AsyncHttpRequestFactory toSite = config.getAsyncHttpRequestFactory();
        // Only requests to raw.githubusercontent.com are rewritten to the temp file, and every
        // other URI goes through the saved factory unchanged.
        config.setAsyncHttpRequestFactory((uri, method, headers) -> toSite.createAsyncHttpRequest(
                "raw.githubusercontent.com".equals(uri.getHost()) ? Uri.fromFile(partial) : uri, method, headers));
        // Taken before the screen starts, so any write during the update would show as a
        // difference.
        String[] before = stored(app);
        settings_4 screen = start(settings_4.class, new Intent());
        String error = app.getString(R.string.domains_not_downloaded_error);
        try {
            updateAll(screen);
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The partial list must leave all three stored domains as they were, and the Filmix
            // field must still show site.base().
            assertArrayEquals(before, stored(screen));
            assertEquals(site.base(), domains(screen)[0].getText().toString());
        } finally {
            // Restored in finally so a failed assertion does not leave the redirect in place for
            // later tests.
            config.setAsyncHttpRequestFactory(toSite);
            partial.delete();
        }
        // Reset first so the wait below cannot be satisfied by the toast left from the
        // partial-list case.
        ShadowToast.reset();
        // With the server stopped the download fails outright, which must give the same toast and
        // leave the stored domains unchanged.
        site.stop();
        updateAll(screen);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(before, stored(screen));
    }
}
