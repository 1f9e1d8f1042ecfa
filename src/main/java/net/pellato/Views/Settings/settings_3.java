/*
 * Shows the third settings page, where four spinners each save one preference: the player, the
 * default video source, the quality and the default cast player. The player and cast lists are
 * built at runtime and matched against stored names. The source spinner is restored by name and
 * the quality spinner by a parsed number, both against fixed entries. Whether a listener is
 * attached before or after the stored selection is set, the spinner still reports its position
 * once laid out, so the current choice is written back when the page opens.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fedorvlasov.lazylist.MemoryCache;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_3 extends AppCompatActivity {
    Spinner player_spinner;
    Spinner qualities;
    Spinner source_spinner;
    Spinner cast_player;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate. The player listener
     * indexes it by spinner position, so it must hold the same list the adapter shows.
     */
    private static ArrayList<String> PLAYERS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_3);
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[2]);
        setTitle(R.string.settings);

        PLAYERS = PlayerHelper.GetPlayers(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PLAYERS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        player_spinner = findViewById(R.id.new_s_player);
        player_spinner.setAdapter(adapter);
        // GetSelectedItem turns the stored player into a position within PLAYERS; the listener
        // below then stores PLAYERS.get(i) for each selection, including the initial one.
        player_spinner.setSelection(PlayerHelper.GetSelectedItem(PLAYERS, this));
        player_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String player = PLAYERS.get(i);
                Settings.Player.Set(settings_3.this, player); // Сохранение плеера
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        source_spinner = findViewById(R.id.new_s_sources);
        // Maps the stored source name to its spinner position. These positions must follow the
        // order of new_video_sources, because the listener stores the array entry at the chosen
        // position. Example: the name mapped to 4 restores position 4, and selecting position 4
        // writes array entry 4, which must be that same name. An unmatched name leaves position 0.
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)){
            case "Filmix (рекомендуем)":
                source_spinner.setSelection(1);
                break;
            case "Zona":
                source_spinner.setSelection(6);
                break;
            case "VideoFrame":
                source_spinner.setSelection(5);
                break;
            case "HDGo":
                source_spinner.setSelection(2);
                break;
            case "Moonwalk":
                source_spinner.setSelection(4);
                break;
            case "Kodik":
                source_spinner.setSelection(3);
                break;
            case "Всегда спрашивать":
                source_spinner.setSelection(0);
                break;
        }
        source_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selected = getResources().getStringArray(R.array.new_video_sources)[i];
                Settings.VIDEO_SOURCES_DEFAULT.set(settings_3.this, selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        qualities = findViewById(R.id.new_qualtys);
        // Quality is stored as the selected item id in string form and parsed back as a position,
        // so ids and positions must agree; a non-numeric stored value makes parseInt throw.
        qualities.setSelection(Integer.parseInt(Settings.Quality.GetQuality(this)));
        qualities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.Quality.SetQuality(settings_3.this, Long.toString(qualities.getSelectedItemId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        cast_player = findViewById(R.id.new_cast_player);
        // With no cast players, a single placeholder entry is shown and no listener is attached
        // below, so the placeholder text is never stored.
        if(Cast.Get(this).size() < 1){
            String[] cast_def = {getString(R.string.cast_player_not_choosed)};
            ArrayAdapter<String> cast_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cast_def);
            cast_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(cast_adapter);
        } else {
            ArrayAdapter<String> cast_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Cast.Get(this));
            cast_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(cast_adapter);
            // The literal "no" marks that no default cast player was stored, so the search is
            // skipped and position 0 stays selected. Otherwise each entry is compared in turn:
            // with duplicate names the last match wins, and a stored name no longer in the list
            // leaves position 0.
            if(!Settings.DEFAULT_CAST_PLAYER.get(this).equals("no")){
                for(int i=0; i < Cast.Get(this).size(); i++){
                    if(Settings.DEFAULT_CAST_PLAYER.get(this).equals(Cast.Get(this).get(i))){
                        cast_player.setSelection(i);
                    }
                }
            }

        }

        if(Cast.Get(this).size() > 0) {
            cast_player.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is resolved against a fresh Cast.Get result, so that call must
                    // return the same order as the list given to the adapter. When no stored name
                    // matched, the initial callback stores entry 0.
                    Settings.DEFAULT_CAST_PLAYER.set(settings_3.this, Cast.Get(settings_3.this).get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }



    }
    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }




}
