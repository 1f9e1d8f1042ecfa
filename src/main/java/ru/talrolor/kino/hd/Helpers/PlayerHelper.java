/*
 * GetPlayers and GetSelectedItem work as a pair: the first builds the list of labels, and the
 * second maps the label stored in Settings.Player to an index in that list.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import java.util.ArrayList;

/**
 * The players that VideoLauncher can start, as the labels settings page 3 offers.
 */
public class PlayerHelper {

    public static String MXPLAYER_PACKAGE(Context context) {
        // Prefers the paid MX package when it is installed; otherwise this returns the free
        // package, which GetPlayers still tests, so MX is listed only when one of the two is
        // present.
        return Launchers.installed(context, "com.mxtech.videoplayer.pro")
                ? "com.mxtech.videoplayer.pro" : "com.mxtech.videoplayer.ad";
    }

    // The two fixed choices, then each installed player under the label VideoLauncher matches.
    public static ArrayList<String> GetPlayers(Context context) {
        String[][] players = {
                {"MX Player", MXPLAYER_PACKAGE(context)},
                {"VLC Player", "org.videolan.vlc"},
                {"ViMu Player", "net.gtvbox.videoplayer"},
                {"KMPlayer", "com.kmplayer"},
                {"321 Player", "my.bhul.video.player"},
                {"BSPlayer", "com.bsplayer.bspandroid.free"},
                {"MoboPlayer", "com.clov4r.android.nil.noplug"},
                {"GOM Player", "com.gretech.gomplayerko"}
        };
        ArrayList<String> list = new ArrayList<>();
        list.add("Всегда спрашивать");
        list.add("Встроенный плеер");
        for (String[] player : players) {
            if (Launchers.installed(context, player[1])) {
                list.add(player[0]);
            }
        }
        return list;
    }

    public static int GetSelectedItem(ArrayList<String> players, Context context) {
        // indexOf gives -1 for a stored player that is no longer installed; max turns that into 0,
        // the always-ask entry, which is also the stored default.
        return Math.max(players.indexOf(Settings.Player.Get(context)), 0);
    }
}
