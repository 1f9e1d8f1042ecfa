/*
 * Lists the installed plugins, offers to uninstall one on tap, and offers to install a missing one
 * from the floating button. The list is built from Launchers.checkMW, the only plugin check here,
 * and the same check decides whether the button is shown. Install and uninstall both start an
 * activity for a result. onActivityResult then rebuilds the list, the empty view and the button,
 * so the screen matches what is installed once the user comes back.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Plugins extends AppCompatActivity {

    ListView lst;
    RelativeLayout empty;
    FloatingActionButton fab;
    ArrayList<String> plugins_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Тема оформления из настроек // Theme taken from the settings
        if (Settings.Theme.GetTheme(this).contains("White")) { setTheme(R.style.AppTheme); }
        else if (Settings.Theme.GetTheme(this).contains("Dark")) {setTheme(R.style.AppDarkTheme_actionBar);}

        // setTheme runs before super.onCreate and setContentView, so the chosen theme is in place
        // when the layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);

        // настраиваем кнопку возрата на экран
        // set up back-to-screen button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // настраиваем кнопку возрата на экран

        setTitle(R.string.plugins);

        plugins_list = new ArrayList<>();
        empty = findViewById(R.id.plugins_empty);
        lst = findViewById (R.id.plugins_list_view);
        // The listener reads the plugins_list field at click time, so it also sees the list that
        // onActivityResult puts in that field later.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap matches the displayed row text against the case literal, so that literal
                // must equal the text of R.string.plugin_mw; any other text makes the tap do
                // nothing.
                switch (plugins_list.get(position)) {
                    case "Плагин MW":
                        // ACTION_DELETE with a package: URI asks the system to uninstall that
                        // package. It is started for a result so that the list is refreshed when
                        // the user returns.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:ru.khd.lib.mw"));
                        startActivityForResult(intent, 0);
                        break;
                }
            }
        });

        MemoryCache.checkCache(this);

        if (Launchers.checkMW(this)) {
            plugins_list.add(getString(R.string.plugin_mw));
        }

        // With no plugin found, the list gets no adapter and the empty layout is shown in its
        // place.
        if (plugins_list.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, plugins_list); // создаем адаптер
            empty.setVisibility(View.GONE);
            lst.setAdapter(adapter); // присваиваем адаптер списку
        } else {
            empty.setVisibility(View.VISIBLE);
        }

        fab = findViewById(R.id.fab);
        // The button is shown only while checkMW reports the plugin missing.
        if (Launchers.checkMW(this)) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Выбираем плагин, который хотим установить
                // Choose the plugin that we want to install
                new MaterialDialog.Builder(Plugins.this)
                        .title(R.string.plugins_add_dialog_title)
                        .items(R.array.plugins)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                // Only the first entry of R.array.plugins is handled; any other
                                // position starts nothing.
                                switch (position) {
                                    case 0:
                                        try {
                                            // The market: URI needs an app store app to handle it;
                                            // when none is present, ActivityNotFoundException is
                                            // thrown and the same page is opened as an https link
                                            // instead.
                                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.khd.lib.mw")), 0);
                                        } catch (ActivityNotFoundException ex) {
                                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.khd.lib.mw")), 0);
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
                // Выбираем плагин, который хотим установить
                // Choose the plugin that we want to install

            }});
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code, because the uninstall and both store launches all use code
        // 0 and any of them can change what is installed.
        super.onActivityResult(requestCode, resultCode, data);

        // The list is rebuilt from scratch, so an uninstalled plugin drops out and a newly
        // installed one appears.
        plugins_list = new ArrayList<>();

        if (Launchers.checkMW(Plugins.this)) {
            plugins_list.add(getString(R.string.plugin_mw));
        }

        if (plugins_list.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(Plugins.this, android.R.layout.simple_list_item_1, plugins_list); // создаем адаптер
            empty.setVisibility(View.GONE);
            lst.setAdapter(adapter); // присваиваем адаптер списку
        } else {
            // Clearing the adapter removes the row left from before, which the old adapter would
            // otherwise keep showing.
            lst.setAdapter(null);
            empty.setVisibility(View.VISIBLE);
        }

        if (Launchers.checkMW(this)) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        }
    }
