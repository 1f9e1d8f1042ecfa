package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands a title to other installed apps: the MW plugin and a web search for torrents.
 */
public class Launchers {
    private static final String MW_PACKAGE = "ru.khd.lib.mw";

    // Whether the package is installed; shared by the helpers that hand videos to other apps.
    static boolean installed(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The first of the packages that is installed, or null when none is.
    static String firstInstalled(Context context, String... packages) {
        for (String pkg : packages) {
            if (installed(context, pkg)) {
                return pkg;
            }
        }
        return null;
    }

    public static boolean checkMW(Context context) {
        return installed(context, MW_PACKAGE);
    }

    public static void Moonwalk(Activity activity, String uri, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(MW_PACKAGE);
        intent.putExtra("title", name);
        activity.startActivity(intent);
    }

    // type is "S" for a serial, "M" for a film.
    public static void Torrent(Activity activity, String name, String type) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, name + ("S".equals(type) ? " сериал" : " фильм") + " торрент");
        activity.startActivity(intent);
    }
}
