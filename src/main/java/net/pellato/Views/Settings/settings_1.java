/*
 * Shows the first settings page, with three controls. A switch holds one boolean preference. A
 * spinner switches the app between a light and a dark theme and then restarts it. A second spinner
 * picks the download handler. onCreate applies the stored theme before building the view, then
 * attaches each control's listener before loading its stored value, so that loading can itself
 * reach the listener. The theme spinner skips its first callback through a shared flag, while the
 * downloader spinner checks that the chosen external app is installed and falls back to position 0
 * when it is not.
 */
package net.pellato.Views.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_1 extends AppCompatActivity {
    Spinner THEMES;
    Spinner downloader;
    SwitchCompat new_ver;
    /**
     * Stays false until the theme spinner delivers its first selection callback, which reports the
     * restored selection rather than a user choice. It is set to true at the end of every
     * callback, so only later callbacks change the theme.
     */
    boolean initialSelectionDone = false;
    private PackageManager packageManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; a stored value containing neither word leaves the activity on its manifest
        // theme.
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_1);
        setTitle(R.string.settings);
        // Each settings page uses its own entry of settings_list as the subtitle; this page uses
        // index 0.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[0]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        new_ver = findViewById(R.id.new_updater_button);
        if(new_ver != null){
            new_ver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    NewVersionSettings.Write(settings_1.this, b);

                }
            });
        }
        // Runs after the listener is attached, so restoring a true value fires onCheckedChanged
        // and writes the same value back; restoring false onto an unchecked switch fires nothing.
        new_ver.setChecked(NewVersionSettings.Read(this));



        THEMES = findViewById(R.id.new_s_themes);
        THEMES.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The first callback comes from the initial selection and is skipped
                if(initialSelectionDone){
                    // Position 0 stores the light theme and position 1 the dark one. Both then
                    // start the package's launch activity in a cleared new task and end the
                    // process, so the next onCreate reads the new value. Example: choosing
                    // position 1 stores "Dark"; after the restart GetTheme contains "Dark", so
                    // onCreate applies AppDarkTheme_actionBar and restores position 1.
                    switch (pos){
                        case 0:
                            Settings.Theme.SetTheme(settings_1.this, "White");
                            new MaterialDialog.Builder(settings_1.this)
                                    .title(R.string.restrart)
                                    .content(R.string.restart_for_set)
                                    .neutralText(R.string.ok_button).show();
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                            System.exit(0);
                            break;

                        case 1:
                            Settings.Theme.SetTheme(settings_1.this, "Dark");
                            new MaterialDialog.Builder(settings_1.this)
                                    .title(R.string.restrart)
                                    .content(R.string.restart_for_set)
                                    .neutralText(R.string.ok_button).show();
                            Intent i1 = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                            i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i1);
                            finish();
                            System.exit(0);
                            break;
                    }
                }
                initialSelectionDone = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // This restored selection produces the first callback, which the flag skips. If the stored
        // theme is White, the spinner keeps its default position 0 and the callback still arrives
        // once for it.
        if(Settings.Theme.GetTheme(this).contains("White")){
            THEMES.setSelection(0);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            THEMES.setSelection(1);
        }

        packageManager = this.getPackageManager();
        downloader = findViewById(R.id.new_downloaders);
        // The stored downloader is the string form of the selected item id, parsed back here as a
        // position, so ids and positions must agree. A non-numeric stored value makes parseInt
        // throw here.
        downloader.setSelection(Integer.parseInt(Settings.DownloadMaster.GetDownloader(this)));
        // This listener has no first-callback guard, so the restored selection is checked again
        // each time the page opens, and an app removed since it was chosen is caught at that
        // point.
        downloader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 2 is accepted when any of three package names has a launch intent.
                // Otherwise a dialog says the app is missing, the stored value is reset to "0" and
                // the spinner moves to 0. That move fires this listener again, and the i == 0
                // branch stores "0" once more.
                if(i == 2){
                    try{
                        Intent intent = packageManager.getLaunchIntentForPackage("com.dv.adm");
                        if (intent != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else if (packageManager.getLaunchIntentForPackage("com.dv.adm.old") != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else if (packageManager.getLaunchIntentForPackage("com.dv.adm.pay") != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(settings_1.this);
                            builder.setMessage(R.string.adm_missing);
                            builder.setNeutralButton(R.string.ok_button, null);
                            builder.setTitle(R.string.adm_missing_title);
                            builder.setCancelable(true);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            Settings.DownloadMaster.SetDownloader(settings_1.this, "0");
                            downloader.setSelection(0);
                        }
                    } catch (Exception e){
                    }
                }

                // Same check as position 2, but for a different set of three package names and
                // with its own missing-app messages.
                if(i == 1){
                    try{
                        Intent intent = packageManager.getLaunchIntentForPackage("com.dv.get");
                        if (intent != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else if (packageManager.getLaunchIntentForPackage("com.dv.get.old") != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else if (packageManager.getLaunchIntentForPackage("com.dv.get.pay") != null) {
                            Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId()));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(settings_1.this);
                            builder.setMessage(R.string.dvget_missing);
                            builder.setNeutralButton(R.string.ok_button, null);
                            builder.setTitle(R.string.dvget_missing_title);
                            builder.setCancelable(true);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            Settings.DownloadMaster.SetDownloader(settings_1.this, "0");
                            downloader.setSelection(0);
                        }
                    } catch (Exception e){
                    }
                }
                // Position 0 needs no installed app and is always accepted.
                if(i == 0){
                    Settings.DownloadMaster.SetDownloader(settings_1.this, Long.toString(downloader.getSelectedItemId())); // По умолчанию
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow only closes this page, returning to whatever activity started it; returning
        // true marks the navigation as handled.
        finish();
        return true;
    }
}
