/*
 * Checks the MainPage menu, the theme applied to each screen, the Donate and Plugins screens, and
 * the range of Generate.INTEGER. SCREENS lists the activity each MainPage row must start, in row
 * order, so its indices double as list positions. The first test stores an old Filmix domain and
 * waits for MainPage's dialog offering the server's domain. It presses the dialog's negative
 * button and then expects both domain settings set to site.base() and MainPage restarted with a
 * cleared task. The Donate tests show that the help row disappears once the donate switch is on,
 * and that the other rows keep their targets.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Generate;
import com.pellato.filmix.Views.SearchFilmix;

import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.Settings.settings_4;
import net.pellato.Views.new_favs;
import net.pellato.Views.new_search;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.MaterialSearch;

public class StartTest extends Harness {
    /**
     * The three new_favs entries are rows 8 to 10, and Donate is the last row, which is the one
     * removed once DonateBtn is stored.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(SearchFilmix.class, MaterialSearch.class,
            new_search.class, settings_1.class, settings_2.class, settings_3.class, settings_4.class, Plugins.class,
            new_favs.class, new_favs.class, new_favs.class, Donate.class);

    @Test
    public void startListsScreensAndOffersNewerDomain() throws Exception {
        Settings.DEFAULT_FILMIX_DOMAIN.set(app, "http://old.example");
        MainPage main = start(MainPage.class, new Intent());
        ListView list = main.findViewById(R.id.main_page_list);
        assertEquals(SCREENS.size(), list.getAdapter().getCount());
        assertEquals(app.getString(R.string.help_to_project), list.getAdapter().getItem(SCREENS.size() - 1));
        for (int i = 0; i < SCREENS.size(); i++) {
            // performItemClick with a null view still reaches the list's click listener with the
            // position.
            list.performItemClick(null, i, i);
            assertEquals(SCREENS.get(i).getName(), started(main).getComponent().getClassName());
        }
        // The offer arrives after a network check, so the test polls for a MaterialDialog instead
        // of reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.getContentView().getText().toString().contains(site.base()));
        // The click is expected to make MainPage exit, which exits reports as true.
        assertTrue(exits(() -> offer.getActionButton(DialogAction.NEGATIVE).performClick()));
        assertEquals(site.base(), Settings.DEFAULT_FILMIX_DOMAIN.get(app));
        assertEquals(site.base(), Settings.LAST_DOMAIN.get(app));
        Intent restart = started(main);
        assertEquals(MainPage.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK shows that the restart replaces the back stack instead of
        // stacking a second MainPage.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void themesDarkAppliedOnEveryScreen() {
        Settings.Theme.SetTheme(app, "Dark");
        // The screens that start without extras or network.
        for (Class<? extends Activity> screen : SCREENS.subList(3, SCREENS.size())) {
            TypedValue light = new TypedValue();
            // Under a dark theme, isLightTheme resolves to 0. The screen's name is the assertion
            // message, so a failure names the screen.
            start(screen, new Intent()).getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
            assertEquals(screen.getName(), 0, light.data);
        }
    }

    @Test
    public void donateOpensPaymentLinksAndShowsRewardedAd() throws Exception {
        Donate donate = start(Donate.class, new Intent());
        // The payment buttons are found through switch1's parent. Children 0 to 3 open the links
        // in array order, and child 4 shows the rewarded ad.
        ViewGroup buttons = (ViewGroup) donate.findViewById(R.id.switch1).getParent();
        String[] links = {"http://money.yandex.ru/", "https://qiwi.me/", "https://www.paypal.me/", "https://funding.webmoney.ru/"};
        for (int i = 0; i < links.length; i++) {
            buttons.getChildAt(i).performClick();
            Intent pay = started(donate);
            assertEquals(Intent.ACTION_VIEW, pay.getAction());
            // Compared with startsWith because each link carries more after the listed prefix.
            assertTrue(pay.getDataString().startsWith(links[i]));
        }
        buttons.getChildAt(4).performClick();
        waitFor(() -> app.getString(R.string.thanks_for_help).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void donateSwitchShowsAfterTenVisitsAndStoresDonateBtn() {
        // The switch stays hidden on the first ten starts and shows on the eleventh, so the visit
        // count must persist across starts.
        for (int i = 0; i < 10; i++) {
            SwitchCompat hidden = start(Donate.class, new Intent()).findViewById(R.id.switch1);
            assertEquals(View.GONE, hidden.getVisibility());
        }
        Donate donate = start(Donate.class, new Intent());
        SwitchCompat sw = donate.findViewById(R.id.switch1);
        assertEquals(View.VISIBLE, sw.getVisibility());
        sw.setChecked(true);
        // Checking the switch must write DonateBtn to the "settings" preferences and return to
        // MainPage.
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("DonateBtn", false));
        assertEquals(MainPage.class.getName(), started(donate).getComponent().getClassName());
        MainPage main = start(MainPage.class, new Intent());
        ListView list = main.findViewById(R.id.main_page_list);
        // With DonateBtn stored, MainPage drops the help row, leaving one row fewer than SCREENS.
        assertEquals(SCREENS.size() - 1, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotEquals(app.getString(R.string.help_to_project), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            // Donate was the last row, so every remaining row still starts the class at the same
            // index in SCREENS.
            assertEquals(SCREENS.get(i).getName(), started(main).getComponent().getClassName());
        }
    }

    @Test
    public void pluginsListsInstalledMwAndRefreshesOnReturn() throws Exception {
        install("ru.khd.lib.mw");
        Plugins plugins = start(Plugins.class, new Intent());
        ListView list = plugins.findViewById(R.id.plugins_list_view);
        assertEquals(app.getString(R.string.plugin_mw), list.getAdapter().getItem(0));
        // The add button is hidden while the only plugin is installed.
        assertEquals(View.GONE, plugins.findViewById(R.id.fab).getVisibility());
        list.performItemClick(null, 0, 0);
        Intent delete = started(plugins);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:ru.khd.lib.mw"), delete.getData());
        // The package is removed before the result arrives, so the refresh on return finds no
        // plugin.
        shadowOf(app.getPackageManager()).deletePackage("ru.khd.lib.mw");
        shadowOf(plugins).receiveResult(delete, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, plugins.findViewById(R.id.plugins_empty).getVisibility());
        waitFor(() -> list.getChildCount() == 0); // the uninstalled plugin's row is gone
        assertEquals(View.VISIBLE, plugins.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void pluginsAddOpensStoreElseWebPage() {
        Plugins plugins = start(Plugins.class, new Intent());
        assertEquals(View.VISIBLE, plugins.findViewById(R.id.plugins_empty).getVisibility());
        // Before checkActivities is turned on, the shadow app records any started intent, so the
        // store link is returned as is.
        assertEquals("market://details?id=ru.khd.lib.mw", addPlugin(plugins));
        // No store app: the market link resolves to nothing, so the web page opens instead.
        shadowOf(app).checkActivities(true);
        // A browser handling https VIEW intents gives the web fallback something to resolve to
        // once unresolvable intents are no longer accepted.
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("https://play.google.com/store/apps/details?id=ru.khd.lib.mw", addPlugin(plugins));
    }

    private static String addPlugin(Plugins plugins) {
        // Taps add, picks the dialog's first entry and returns the data URI of the intent that was
        // started.
        plugins.findViewById(R.id.fab).performClick();
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        return started(plugins).getDataString();
    }

    @Test
    public void generateIntegerStaysInRange() {
        for (int i = 0; i < 1000; i++) {
            int n = Generate.INTEGER();
            // Each of 1000 draws must lie in the half-open range from 0 up to but not including
            // 999999999.
            assertTrue(n >= 0 && n < 999999999);
        }
    }
}
