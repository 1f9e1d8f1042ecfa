/*
 * Reads the stored base addresses for the filmix, zona and kodik services, and checks a remote
 * JSON file for a different filmix address. Check fetches the file with caching off and reads its
 * "filmix" field. If that field differs from the stored default, it shows a dialog that cannot be
 * dismissed by tapping outside it. Choosing update saves the new address and restarts the app, so
 * later Get calls return it. Parse failures are swallowed silently, while request errors are only
 * logged.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Domain {
    /**
     * Returns whatever address is stored in settings. The notification receiver prepends it to
     * relative paths and uses it as the API origin.
     */
    public static String Get(Context context) {
        return Settings.DEFAULT_FILMIX_DOMAIN.get(context);
    }

    public static String Zona(Context context) {
        return Settings.DEFAULT_ZONA_DOMAIN.get(context);
    }

    public static String Kodik(Context context) {
        return Settings.DEFAULT_KODIK_DOMAIN.get(context);
    }

    public static void Check(final Activity activity) {
        Ion.with(activity)
          .load("https://raw.githubusercontent.com/example-user/pellato/master/api/domains.json")
          .noCache()
          .asString()
          .withResponse()
          .setCallback(new FutureCallback<Response<String>>() {
              @Override
              public void onCompleted(Exception e, Response<String> result) {
                  // A request error only writes a log line; the user is shown nothing and the
                  // stored address stays unchanged.
                  if (e == null) {
                      try {
                          JSONObject object = new JSONObject(result.getResult());
                          // getString throws if the key is absent, which lands in the empty catch
                          // below, so no dialog appears.
                          final String domain = object.getString("filmix");

                          // The comparison is an exact string match, so any difference in the
                          // text, even a trailing slash, triggers the dialog.
                          if (!Settings.DEFAULT_FILMIX_DOMAIN.get(activity).equals(domain)) {
                              // The negative button is the one labelled update; the neutral button
                              // just closes the dialog and leaves settings unchanged.
                              new MaterialDialog.Builder(activity)
                                .title(R.string.domain_for_filmix_title)
                                .content(String.format(activity.getString(R.string.domain_for_filmix_message),
                                  Settings.DEFAULT_FILMIX_DOMAIN.get(activity), domain))
                                .negativeText(R.string.update_btn)
                                .neutralText(R.string.btn_not_now)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Both keys are written before the restart so the new
                                        // process reads the new address on startup.
                                        Settings.LAST_DOMAIN.set(activity, domain);
                                        Settings.DEFAULT_FILMIX_DOMAIN.set(activity, domain);

                                        // Relaunches this app's own launcher entry; the flags
                                        // clear the existing task so the app starts fresh.
                                        Intent mStartActivity = activity.getBaseContext().getPackageManager()
                                          .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());

                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.startActivity(mStartActivity);
                                        activity.finish();
                                        // Ending the process discards any in-memory state that
                                        // still holds the old address.
                                        System.exit(0);
                                    }
                                })
                                .cancelable(false)
                                .show();
                          }
                      } catch (Exception ignored) {

                      }

                  } else Log.e("DOMAIN_CHECKER", String.format(activity.getString(R.string.domain_check_error), e.getMessage()));
              }
          });
    }
}
