/*
 * Film.Get reads the downloader setting and either opens the URL in a DVGet or ADM package with an
 * ACTION_VIEW intent or queues it with the system DownloadManager.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Downloads a video with the downloader chosen on settings page 1: "0" the system DownloadManager,
 * "1" DVGet, "2" ADM.
 */
public class Download {
    public static class Film {
        public static void Get(Context context, String url) {
            switch (Settings.DownloadMaster.GetDownloader(context)) {
                case "1":
                    // firstInstalled tries the packages in order and returns null when none is
                    // installed; setPackage(null) then leaves the intent open to any app that
                    // views the URL.
                    View(context, url, Launchers.firstInstalled(context, "com.dv.get", "com.dv.get.old", "com.dv.get.pay"));
                    break;
                case "2":
                    View(context, url, Launchers.firstInstalled(context, "com.dv.adm", "com.dv.adm.old", "com.dv.adm.pay"));
                    break;
                // Covers "0" and any other stored value. Example: a URL ending in /films/movie.mp4
                // gets the title movie.mp4, and its notification stays after completion.
                default:
                    Uri uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setTitle(uri.getLastPathSegment());
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    break;
            }
        }

        private static void View(Context context, String url, String pkg) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(pkg);
            context.startActivity(intent);
        }
    }
}
