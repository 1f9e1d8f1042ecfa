/*
 * Fills the launcher list from R.array.main_page_screens and maps a tapped row's position straight
 * onto SCREENS, so the array and SCREENS must keep the same order and length. The theme from
 * Settings is applied before the layout is inflated. The domain check runs once per creation, and
 * every start re-runs the memory cache check.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.SearchFilmix;

import java.util.Arrays;

import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.Settings.settings_4;
import net.pellato.Views.new_favs;
import net.pellato.Views.new_search;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Views.Donate;
import ru.talrolor.kino.hd.Views.MaterialSearch;

/**
 * The launcher: lists the app's screens and opens the one tapped. It also checks for a newer
 * Filmix domain.
 */
public class MainPage extends AppCompatActivity {
    /**
     * In the order of R.array.main_page_screens; Donate, the last, is left out once its switch
     * hides it.
     */
    private static final Class[] SCREENS = {SearchFilmix.class, MaterialSearch.class, new_search.class,
            settings_1.class, settings_2.class, settings_3.class, settings_4.class, Plugins.class,
            new_favs.class, new_favs.class, new_favs.class, Donate.class};
    /**
     * The row of the first new_favs list; the next two rows open the other two, in new_favs' order.
     */
    private static final int FIRST_LIST = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme only takes effect before super.onCreate and setContentView build the views. A
        // theme naming neither White nor Dark keeps the activity's declared theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        ListView lst = findViewById(R.id.main_page_list);
        String[] rows = getResources().getStringArray(R.array.main_page_screens);
        // Dropping the last row removes Donate only because it is last in both the array and
        // SCREENS; positions 0 to 10 still line up.
        if (Settings.DonateBtn.get(this)) {
            rows = Arrays.copyOf(rows, rows.length - 1);
        }
        lst.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainPage.this, SCREENS[position]);
                if (SCREENS[position] == new_favs.class) {
                    // Rows 8, 9 and 10 give list 0, 1 and 2; for example, a tap on row 9 opens
                    // new_favs with list 1.
                    intent.putExtra("list", position - FIRST_LIST);
                }
                startActivity(intent);
            }
        });
        Domain.Check(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
}
