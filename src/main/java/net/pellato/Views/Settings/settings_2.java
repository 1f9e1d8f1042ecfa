/*
 * Shows the second settings page, where two switches and two spinners each mirror one stored
 * preference. After applying the stored theme, onCreate attaches a listener to each control that
 * writes its new value, then loads the stored value into the control, so loading can echo back
 * through the listener.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fedorvlasov.lazylist.MemoryCache;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_2 extends AppCompatActivity {
    private boolean HC = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Index 1 of settings_list names this page.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[1]);
        setTitle(R.string.settings);


        SwitchCompat camrip = findViewById(R.id.new_camrip_button);
        camrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.CAMRIP_SETTINGS.set(settings_2.this, isChecked);
            }
        });
        // Restoring after the listener is attached means a stored true is written back unchanged;
        // the notifications switch below behaves the same way.
        camrip.setChecked(Settings.CAMRIP_SETTINGS.get(this));


        SwitchCompat notifications = findViewById(R.id.notifications_toggle);
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.NOTIFICATIONS_STATE.set(settings_2.this, isChecked);
            }
        });
        notifications.setChecked(Settings.NOTIFICATIONS_STATE.get(this));


        Spinner lst_type = findViewById(R.id.new_list_items_type_setting);
        lst_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The preference stores the entry text, not the position, so a saved value
                // survives reordering of the array as long as the switch below still matches the
                // texts.
                final String selected = getResources().getStringArray(R.array.new_items_list_types_array)[i];
                Settings.DEFAULT_NEW_LIST_TYPE.set(settings_2.this, selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Maps the stored text back to a position; the two literals must equal entries 0 and 1 of
        // new_items_list_types_array. Any other stored text leaves the default position 0, and the
        // spinner's initial callback then stores entry 0 in place of the unknown value.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Список":
                lst_type.setSelection(0);
                break;
            case "Сетка":
                lst_type.setSelection(1);
                break;
        }


        Spinner topbar_page = findViewById(R.id.new_topbar_items_settings);
        topbar_page.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Unlike the list type, this preference stores the raw position, so reordering the
                // topbar entries changes which page a saved value points to.
                Settings.DEFAULT_TOPBAR_PAGE.set(settings_2.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        topbar_page.setSelection(Settings.DEFAULT_TOPBAR_PAGE.get(this));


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
