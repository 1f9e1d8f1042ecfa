/*
 * Tests how the HDGo source screen launches a picked video file, assuming the Harness helpers
 * start, drive and inspect the screen. Each test calls play to open the title once, choose the 720
 * entry and take the intent the screen started. The tests then check that intent for the chosen
 * player, cast target or download request, and feed results back to check the playback position
 * kept under ID.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.HDGO;

import org.junit.Test;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;

public class VideoLauncherTest extends Harness {
    /**
     * ID is the key that the position assertions read through Sql.Get, so seeding it with Sql.Work
     * sets the position the next launch sends.
     */
    private static final String NAME = "Звёздная гавань", ID = "HDGO_" + NAME + "_720";
    /**
     * JUnit makes a new instance for each test, so screen starts null in each one and is then
     * reused by every later play call in that test.
     */
    private HDGO screen;

    /** Opens the HDGo source of title 101 and picks its 720 file, as a viewer does. */
    private Intent play() throws Exception {
        if (screen == null) {
            screen = start(HDGO.class, new Intent().putExtra("t", NAME).putExtra("kpid", "500101"));
        }
        MaterialDialog files = listDialog();
        // Index 2 of the list is expected to read "720", which ties the pick to the key in ID.
        assertEquals("720", files.getItems().get(2).toString());
        pick(files, 2);
        return started(screen);
    }

    private String file() {
        return site.base() + "/files/101/hdgo/720.mp4";
    }

    @Test
    public void videoLaunchingPlaysCastsDownloadsAndSavesPosition() throws Exception {
        // The stored "5000" should come back as the int extra "position" on the launch intent.
        Sql.Work(ID, "5000");
        Settings.Player.Set(app, "MX Player");
        install("com.mxtech.videoplayer.ad");
        Intent player = play();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(file(), player.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", player.getPackage());
        assertEquals(NAME, player.getStringExtra("title"));
        assertEquals(5000, player.getIntExtra("position", -1));
        shadowOf(screen).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("position", 7000));
        assertEquals(7000, Sql.Get(ID));

        // Action 1 sends the file to the cast player's package rather than to the MX Player set
        // above.
        Settings.DEFAULT_PLAY_ACTION.set(app, 1);
        Settings.DEFAULT_CAST_PLAYER.set(app, "LocalCast");
        Intent cast = play();
        assertEquals(file(), cast.getDataString());
        assertEquals("de.stefanpledl.localcast", cast.getPackage());

        Settings.DEFAULT_PLAY_ACTION.set(app, 2);
        // With action 2 play returns null because no activity is started; the only trace is one
        // download request for the same URL.
        assertNull(play());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(file(), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void videoLauncherPlayerCasesUseInstalledPlayerElseAsk() throws Exception {
        Sql.Work(ID, "4200");
        String[][] players = {{"Всегда спрашивать", null}, {"Встроенный плеер", null},
                {"MX Player", "com.mxtech.videoplayer.ad"}, {"VLC Player", "org.videolan.vlc"},
                {"ViMu Player", "net.gtvbox.videoplayer"}, {"KMPlayer", "com.kmplayer"}, {"321 Player", "my.bhul.video.player"},
                {"BSPlayer", "com.bsplayer.bspandroid.free"}, {"MoboPlayer", "com.clov4r.android.nil.noplug"},
                {"GOM Player", "com.gretech.gomplayerko"}};
        for (String[] p : players) {
            Settings.Player.Set(app, p[0]);
            Intent ask = play();
            // With the player's package not yet installed, the intent names no package or
            // component, but it still carries the file, position and return_result.
            assertNull(p[0], ask.getPackage());
            assertNull(p[0], ask.getComponent());
            assertEquals(p[0], file(), ask.getDataString());
            assertEquals(p[0], 4200, ask.getIntExtra("position", -1));
            assertTrue(p[0], ask.getBooleanExtra("return_result", false));
            // The first two choices have no package, so only the ask case is checked for them.
            if (p[1] == null) continue;
            install(p[1]);
            Intent own = play();
            // Either the component or the bare package may carry the player, so whichever is set
            // is compared.
            assertEquals(p[0], p[1], own.getComponent() != null ? own.getComponent().getPackageName() : own.getPackage());
            assertEquals(p[0], 4200, own.getIntExtra("position", -1));
        }
        Settings.Player.Set(app, "VLC Player");
        // VLC is reached by its explicit activity class, not just by its package.
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", play().getComponent().getClassName());
    }

    @Test
    public void videoLauncherSavesPositionFromEitherExtra() throws Exception {
        Intent ask = play();
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("position", 1500));
        assertEquals(1500, Sql.Get(ID));
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("extra_position", 125000L));
        assertEquals(125000, Sql.Get(ID));
        // Both extras: the long one is written last.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("position", 10).putExtra("extra_position", 20L));
        assertEquals(20, Sql.Get(ID));
        // A cancelled result and a position of 0 leave the stored 20 unchanged, and the next
        // launch sends 20.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("position", 0));
        assertEquals(20, Sql.Get(ID));
        assertEquals(20, play().getIntExtra("position", -1));
    }
}
