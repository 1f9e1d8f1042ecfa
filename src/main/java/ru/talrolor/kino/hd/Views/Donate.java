/*
 * Shows the donation screen. The theme comes from the stored setting, four buttons open payment
 * pages in a browser, and one shows a rewarded ad through Reward. Each button click, and each
 * opening of the screen while the switch is hidden, adds one to the Settings.Launched counter. The
 * switch appears only once that counter is above 9, and turning it on stores Settings.DonateBtn
 * and relaunches the app's launch activity.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import ru.talrolor.kino.hd.Extensions.Reward;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Donate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; a value containing neither word keeps the manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.help_to_project));

        SwitchCompat switchCompat = findViewById(R.id.switch1);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Settings.DonateBtn.set(Donate.this);
                    // The package's launcher intent with FLAG_ACTIVITY_CLEAR_TOP brings back the
                    // app's entry activity and clears anything stacked above it if it is already
                    // in the task.
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                }
            }
        });
        // For example, with Launched at 9 the switch stays hidden and the counter becomes 10, so
        // the next opening shows it; once it is shown, openings stop incrementing.
        if (Settings.Launched.get(this) > 9) {
            switchCompat.setVisibility(View.VISIBLE);
        } else {
            switchCompat.setVisibility(View.GONE);
            Settings.Launched.set(this, Settings.Launched.get(this) + 1);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void on_yandex_click(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with a text/html type lets a browser take the page; the handlers below
        // repeat this and count the click in Launched after starting it.
        i.setDataAndType(Uri.parse("http://money.yandex.ru/to/000000000000000"), "text/html");
        startActivity(i);
        Settings.Launched.set(this, Settings.Launched.get(this) + 1);
    }

    public void on_qiwi_click(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("https://qiwi.me/00000000-0000-0000-0000-000000000000"), "text/html");
        startActivity(i);
        Settings.Launched.set(this, Settings.Launched.get(this) + 1);
    }

    public void on_pp_click(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("https://www.paypal.me/exampledonor"), "text/html");
        startActivity(i);
        Settings.Launched.set(this, Settings.Launched.get(this) + 1);
    }

    public void on_web_money_click(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("https://funding.webmoney.ru/example-project/donate"), "text/html");
        startActivity(i);
        Settings.Launched.set(this, Settings.Launched.get(this) + 1);
    }

    public void on_ads_click(View view) {
        Reward.Show(this);
        Settings.Launched.set(this, Settings.Launched.get(this) + 1);
    }
}
