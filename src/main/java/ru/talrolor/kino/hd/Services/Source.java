package ru.talrolor.kino.hd.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The flow every video source shares: the service's reply for the title is read into labels and
 * file links, the labels are offered, and the picked file goes to VideoLauncher. Nothing found or
 * a failed request shows a toast and closes the screen.
 */
public abstract class Source extends AppCompatActivity {
    private String NAME;
    private String FILM_ID;

    /**
     * The service's address for this title, built from the extras.
     */
    protected abstract String Url();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(String.format(getString(R.string.video_from_source), getClass().getSimpleName()));
        // Zona gets the name in "u"; the others in "t" (Filmix's "u" is the title page).
        NAME = getIntent().hasExtra("t") ? getIntent().getStringExtra("t") : getIntent().getStringExtra("u");
        getSupportActionBar().setSubtitle(NAME);
        final MaterialDialog loading = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .content(R.string.source_searching)
                .cancelable(false)
                .show();
        Ion.with(this)
                .load(Url())
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        loading.dismiss();
                        final ArrayList<String> labels = new ArrayList<>();
                        final ArrayList<String> files = new ArrayList<>();
                        // A failed request leaves result null, so it ends in the same toast as an
                        // empty or unreadable reply.
                        try {
                            Parse(result.getResult(), labels, files);
                        } catch (Exception ignored) {
                        }
                        if (labels.isEmpty()) {
                            Toast.makeText(Source.this, R.string.source_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // The list stays open after a pick, so the player's result comes back to
                        // this screen; cancelling the list closes it.
                        new MaterialDialog.Builder(Source.this)
                                .title(R.string.source_choose_file)
                                .items(labels)
                                .autoDismiss(false)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        FILM_ID = Source.this.getClass().getSimpleName() + "_" + NAME + "_" + text;
                                        VideoLauncher.Launch(Source.this, files.get(position), NAME, null, FILM_ID);
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Reads the reply {"links":{label:{"src":url}, ...}} in its order. Each file is added before
     * its label, so the labels never outrun the files.
     */
    protected void Parse(String res, ArrayList<String> labels, ArrayList<String> files) throws Exception {
        JSONObject links = new JSONObject(res).getJSONObject("links");
        Iterator<String> keys = links.keys();
        while (keys.hasNext()) {
            String label = keys.next();
            files.add(links.getJSONObject(label).getString("src"));
            labels.add(label);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
    }
}
