/*
 * Get filters APPS down to the installed apps for the settings list, Has tells whether the stored
 * choice is among them, and Launch sends a video URL to that app, with the title as an extra.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Casting to a TV through an installed cast app, chosen by name (Settings.DEFAULT_CAST_PLAYER).
 */
public class Cast {
    private static final String[][] APPS = {
            {"LocalCast", "de.stefanpledl.localcast"},
            {"Web Video Cast", "com.instantbits.cast.webvideo"},
            {"AllCast", "com.koushikdutta.cast"}
    };

    public static ArrayList<String> Get(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (String[] app : APPS) {
            if (Launchers.installed(context, app[1])) {
                names.add(app[0]);
            }
        }
        return names;
    }

    public static boolean Has(Context context) {
        // The default "no" matches no APPS name, so this is false until a cast app is chosen, and
        // again once that app is uninstalled.
        return Get(context).contains(Settings.DEFAULT_CAST_PLAYER.get(context));
    }

    public static void Launch(Activity activity, String url, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        String chosen = Settings.DEFAULT_CAST_PLAYER.get(activity);
        for (String[] app : APPS) {
            // If no name matches, the intent keeps no package and the system resolves any app that
            // views video.
            if (app[0].equals(chosen)) {
                intent.setPackage(app[1]);
            }
        }
        intent.putExtra("title", name);
        activity.startActivity(intent);
    }
}
