package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Views.ProfileFilmix;

import net.pellato.Adapters.Favs;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Lists one of the lists that the title page's heart, eye and check buttons fill, chosen by the
 * "list" extra (an index into LISTS); a tap opens the title's page.
 */
public class new_favs extends AppCompatActivity {
    private static final Sql.Profile.Entries[] LISTS = {Sql.Profile.Favourites, Sql.Profile.NextList, Sql.Profile.History};
    private static final int[] TITLES = {R.string.favourites, R.string.next_list, R.string.watched};
    int list;
    ListView lst;
    String[] rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = getIntent().getIntExtra("list", 0);
        setTitle(TITLES[list]);
        lst = findViewById(R.id.new_favs_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent in = new Intent(new_favs.this, ProfileFilmix.class);
                    in.putExtra("u", new JSONObject(rows[position]).getString("uri"));
                    startActivity(in);
                } catch (JSONException ignored) {
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    // Read each time the screen shows, so a title changed on its page is up to date on return.
    @Override
    protected void onResume() {
        super.onResume();
        try {
            rows = LISTS[list].json();
            lst.setAdapter(new Favs(this, rows));
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
