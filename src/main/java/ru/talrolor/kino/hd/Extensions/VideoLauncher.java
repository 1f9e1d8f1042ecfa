package ru.talrolor.kino.hd.Extensions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Download;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.ProcessorHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;

/**
 * Holds only static methods; no state is kept between calls.
 */
public class VideoLauncher {




    // Обрабатываем результат работы с видеоплеерами
    // Handle the results of work with the video players
    public static void activityResult (int requestCode, int resultCode, Intent data, String id) {
        // Players report the stopped position under different keys and types, so both an int
        // "position" and a long "extra_position" are tried, each in its own try so that a failure
        // in one does not skip the other.
        try {
            // A null data or missing extras throws NullPointerException here, which the catch
            // swallows, so nothing is saved.
            String position = Integer.toString(data.getExtras().getInt("position"));
            // A missing key reads as 0, so only positive values are saved and a missing key never
            // overwrites a stored position; for example an int 90000 is saved as the string
            // "90000".
            if (data.getExtras().getInt("position") > 0) {
                Sql.Work(id, position);
            }
        } catch (Exception ignored) {}
        try {
            String position = Long.toString(data.getExtras().getLong("extra_position"));
            // A player that sets both keys gets Sql.Work called twice for the same id.
            if (data.getExtras().getLong("extra_position") > 0) {
                Sql.Work(id, position);
            }
        } catch (Exception ignored) {}
    }
    // Обрабатываем результат работы с видеоплеерами
    // Handle the results of work with the video players




    // Разная обрабатка параметров запуска видео
    // Different treatment video parameters
    public static void Launch (Activity context, String URL, String FilmName, Uri[] file_list, String id) {

        // 0 plays, 1 casts and 2 downloads; any other value starts nothing.
        switch (Settings.DEFAULT_PLAY_ACTION.get(context)) {
            case 0:

                // pm is used only by the named player cases below, to test whether their package
                // is installed.
                PackageManager pm = context.getPackageManager();

                // The stored name is compared with each case label exactly; a name that matches no
                // label starts nothing.
                switch (Settings.Player.Get(context)) {

                    case "Всегда спрашивать":
                        // Ask is also the fallback of every named case below, so playback ends
                        // there whenever a player cannot be started.
                        Ask(URL, FilmName, context, file_list, id);
                        break;

                    // This choice also goes through Ask whatever isARMV7 returns, so the system
                    // picks the handler.
                    case "Встроенный плеер":
                        if (ProcessorHelper.isARMV7()) {
                            Ask(URL, FilmName, context, file_list, id);
                        } else {
                            Ask(URL, FilmName, context, file_list, id);
                        }
                        break;

                    case "MX Player":
                        try {

                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, so the catch below is the not-installed path and leads to
                            // Ask.
                            final PackageInfo pi = pm.getPackageInfo((PlayerHelper.MXPLAYER_PACKAGE(context)), 0);

                            if (pi != null) {
                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra("title", FilmName);
                                // The whole file_list is passed under video_list alongside the
                                // single URL.
                                player.putExtra("video_list", file_list);
                                player.setPackage(PlayerHelper.MXPLAYER_PACKAGE(context));

                                // return_result asks the player to send a result, and with
                                // startActivityForResult below, that result comes back to the
                                // activity's onActivityResult with request code 0.
                                player.putExtra("return_result", true);
                                // Sql.Get(id) gives the position saved by activityResult for this
                                // id, which lets the player resume from there.
                                player.putExtra("position", Sql.Get(id));

                                context.startActivityForResult(player, 0);
                            }

                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "VLC Player":
                        try {
                            final PackageInfo pi = pm.getPackageInfo("org.videolan.vlc", 0);
                            if (pi != null) {
                                final Uri uri = Uri.parse(URL);
                                final Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                                vlcIntent.setPackage("org.videolan.vlc");
                                vlcIntent.setDataAndType(uri, "video/*");
                                vlcIntent.putExtra("title", FilmName);
                                vlcIntent.putExtra("from_start", false);

                                vlcIntent.putExtra("position", Sql.Get(id));
                                // setComponent names the exact activity inside the package, so the
                                // intent goes straight to it instead of being resolved within the
                                // package.
                                vlcIntent.setComponent(new ComponentName(
                                        "org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));

                                // Started for a result with code 0, so the position the player
                                // returns comes back to the activity's onActivityResult.
                                context.startActivityForResult(vlcIntent, 0);
                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "ViMu Player":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("net.gtvbox.videoplayer", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra("forcename", FilmName);
                                player.putExtra("forceresume", true);
                                player.setPackage("net.gtvbox.videoplayer");

                                player.putExtra("position", Sql.Get(id));

                                // Unlike the two cases above, this player is started with
                                // startActivity, so no result comes back and no position is saved
                                // through activityResult; the same holds for every case below.
                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            // Both outcomes of isARMV7 call Ask, so any failure in these cases
                            // ends in the generic intent.
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "KMPlayer":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("com.kmplayer", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                // The film name goes under many keys, so whichever key the player
                                // reads, it finds the title.
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_TEXT, FilmName);
                                player.putExtra("title", FilmName);
                                player.putExtra("filename", FilmName);
                                player.putExtra("file", FilmName);
                                player.putExtra("name", FilmName);
                                player.setPackage("com.kmplayer");

                                player.putExtra("position", Sql.Get(id));

                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "321 Player":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("my.bhul.video.player", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_TEXT, FilmName);
                                player.putExtra("title", FilmName);
                                player.putExtra("filename", FilmName);
                                player.putExtra("file", FilmName);
                                player.putExtra("name", FilmName);
                                player.setPackage("my.bhul.video.player");

                                player.putExtra("position", Sql.Get(id));

                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "BSPlayer":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("com.bsplayer.bspandroid.free", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_TEXT, FilmName);
                                player.putExtra("title", FilmName);
                                player.putExtra("filename", FilmName);
                                player.putExtra("file", FilmName);
                                player.putExtra("name", FilmName);
                                player.setPackage("com.bsplayer.bspandroid.free");

                                player.putExtra("position", Sql.Get(id));

                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "MoboPlayer":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("com.clov4r.android.nil.noplug", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_TEXT, FilmName);
                                player.putExtra("title", FilmName);
                                player.putExtra("filename", FilmName);
                                player.putExtra("file", FilmName);
                                player.putExtra("name", FilmName);
                                player.setPackage("com.clov4r.android.nil.noplug");

                                player.putExtra("position", Sql.Get(id));

                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                    case "GOM Player":

                        try {
                            final PackageInfo pi = pm.getPackageInfo("com.gretech.gomplayerko", 0);

                            if (pi != null) {

                                final Intent player = new Intent(Intent.ACTION_VIEW);
                                final Uri videoUri = Uri.parse(URL);

                                player.setDataAndType(videoUri, "video/*");
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_SUBJECT, FilmName);
                                player.putExtra(Intent.EXTRA_TITLE, FilmName);
                                player.putExtra(Intent.EXTRA_TEXT, FilmName);
                                player.putExtra("title", FilmName);
                                player.putExtra("filename", FilmName);
                                player.putExtra("file", FilmName);
                                player.putExtra("name", FilmName);
                                player.setPackage("com.gretech.gomplayerko");

                                player.putExtra("position", Sql.Get(id));

                                context.startActivity(player);

                            }
                        } catch (Exception e) {
                            if (ProcessorHelper.isARMV7()) {
                                Ask(URL, FilmName, context, file_list, id);
                            } else {
                                Ask(URL, FilmName, context, file_list, id);
                            }
                        }
                        break;

                }

                break;

            case 1:
                // Cast and download get only the URL, plus the title for cast, so no resume
                // position from Sql is involved in either.
                Cast.Launch(context, URL, FilmName);
                break;

            case 2:
                Download.Film.Get(context, URL);
                break;
        }
    }
    // Разная обрабатка параметров запуска видео
    // Different treatment video parameters




    // Просим пользователя выбрать плеер для воспроизведения видео
    // We ask the user to select the player for video playback
    public static void Ask(String URL, String FilmName, Activity context, Uri[] file_list, String id) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(URL), "video/*");

        // Each title key gets the film name, so whichever key the chosen player reads, it shows
        // the title.
        intent.putExtra(Intent.EXTRA_SUBJECT, FilmName);
        intent.putExtra(Intent.EXTRA_TITLE, FilmName);
        intent.putExtra(Intent.EXTRA_TEXT, FilmName);
        intent.putExtra("title", FilmName);
        intent.putExtra("filename", FilmName);
        intent.putExtra("file", FilmName);
        intent.putExtra("name", FilmName);

        // The extras used by the separate player cases are merged here, namely video_list,
        // from_start, position and return_result, so any player that reads them can take the list,
        // resume and report back.
        intent.putExtra("video_list", file_list);
        intent.putExtra("from_start", false);
        intent.putExtra("position", Sql.Get(id));

        intent.putExtra("return_result", true);

        // Started for a result with request code 0, the same code as the other launches that want
        // the stopped position returned.
        context.startActivityForResult(intent, 0);
    }
    // Просим пользователя выбрать плеер для воспроизведения видео
    // We ask the user to select the player for video playback
}
