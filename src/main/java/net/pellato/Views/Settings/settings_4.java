/*
 * Shows the page where the three source domains are edited, plus a button action that fetches all
 * three from a remote JSON file. onCreate fills the fields from the stored values. Edits are
 * written back only when the page is left with the back key or the up arrow, while a successful
 * fetch updates the stored values and the fields together.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_4 extends AppCompatActivity {
    TextInputEditText filmix;
    TextInputEditText kodik;
    TextInputEditText zona;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_4);

        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setSubtitle(getString(R.string.settings_domain));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        filmix = findViewById(R.id.filmix_domain);
        kodik = findViewById(R.id.kodik_domain);
        zona = findViewById(R.id.zona_domain);


        filmix.setText(Settings.DEFAULT_FILMIX_DOMAIN.get(this));
        kodik.setText(Settings.DEFAULT_KODIK_DOMAIN.get(this));
        zona.setText(Settings.DEFAULT_ZONA_DOMAIN.get(this));
    }


    @Override
    public void onBackPressed(){
        // Whatever is in the fields is stored as typed, including an empty string.
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        // Calls the superclass back handling instead of this class's onBackPressed, so the three
        // values are saved once here rather than twice.
        super.onBackPressed();
        return true;
    }



    /**
     * The View argument is not read. unixTime counts whole seconds, so two taps within the same
     * second send the same URL.
     */
    public void update_all_domains(View v){
        long unixTime = System.currentTimeMillis() / 1000L;

        // The indeterminate progress dialog stays up until the callback dismisses it, after either
        // success or failure.
        final MaterialDialog dialog = new MaterialDialog.Builder(settings_4.this)
                .content(R.string.getting_info_about_domains)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();


        // The timestamp parameter keeps intermediate caches from serving a stale list
        Ion.with(this)
                .load("https://raw.githubusercontent.com/example-user/pellato/master/api/domains.json?timestamp=" + unixTime)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        try {
                            String res = result.getResult();
                            JSONObject object = new JSONObject(res);

                            // All three keys are read before anything is stored, so a response
                            // missing any of them changes nothing and only shows the error toast.
                            String FILMIX = object.getString("filmix");
                            String KODIK = object.getString("kodik");
                            String ZONA = object.getString("zona");

                            Settings.DEFAULT_FILMIX_DOMAIN.set(settings_4.this, FILMIX);
                            Settings.DEFAULT_KODIK_DOMAIN.set(settings_4.this, KODIK);
                            Settings.DEFAULT_ZONA_DOMAIN.set(settings_4.this, ZONA);

                            filmix.setText(FILMIX);
                            kodik.setText(KODIK);
                            zona.setText(ZONA);
                        } catch (Exception e1){
                            Toast.makeText(settings_4.this, R.string.domains_not_downloaded_error, Toast.LENGTH_SHORT).show();
                        }

                        // Placed outside the try so the dialog closes whichever branch ran.
                        dialog.dismiss();
                    }
                });
    }
}
