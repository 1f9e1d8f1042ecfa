/*
 * Runs NotificationReceiver's scheduled check directly on serials stored through
 * Sql.Notification.Serials and reads what it posts from the shadow NotificationManager. Each
 * serial's title, text, subtext start and tap target are checked. A second check must replace the
 * first check's notifications, not add to them.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pellato.filmix.Notification.NewMessageNotification;
import com.pellato.filmix.Notification.NotificationReceiver;
import com.pellato.filmix.Views.ProfileFilmix;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Sql;

public class NotificationTest extends Harness {
    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the scheduled check, waits for the given number of notifications it posts, and checks
     * that each replaced the one an earlier check posted for the same serial.
     */
    private Map<String, Notification> receive(int count) throws Exception {
        // The snapshot lets the wait count only the notifications new to this run, which includes
        // those posted in place of earlier ones.
        List<Notification> before = shadowOf(nm()).getAllNotifications();
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class));
        waitFor(() -> shadowOf(nm()).getAllNotifications().stream().filter(n -> !before.contains(n)).count() == count);
        // The total equalling count shows the replacements took the old ones' places instead of
        // adding to them.
        assertEquals(count, shadowOf(nm()).getAllNotifications().size());
        Map<String, Notification> byTitle = new HashMap<>();
        // Keyed by title, so two serials with the same title would collapse into one entry.
        for (Notification n : shadowOf(nm()).getAllNotifications()) byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        return byTitle;
    }

    @Test
    public void newEpisodeNotificationsPostOnePerSerialAndOpenItsPage() throws Exception {
        // Links as ProfileFilmix stores them: the path without the domain.
        Sql.Notification.Serials.set("102", "/film/102-star-patrol.html", "Звёздный патруль", "2", "1", "2017-10-01", "1");
        Sql.Notification.Serials.set("106", "/film/106-star-mail.html", "Звёздная почта", "1", "3", "2013-02-15", "2");
        receive(2);
        Map<String, Notification> posted = receive(2); // checked again: each serial's notification is replaced
        String[][] expected = {{"Звёздный патруль", "Вышла 2 серия 2 сезона", "Дубляж, ", "/film/102-star-patrol.html"},
                {"Звёздная почта", "Вышла 4 серия 1 сезона", "Многоголосый, ", "/film/106-star-mail.html"}};
        for (String[] e : expected) {
            Notification n = posted.get(e[0]);
            assertEquals(e[1], n.extras.getString(Notification.EXTRA_TEXT));
            // Only the start is compared: the expected voice name with its trailing comma.
            assertTrue(n.extras.getString(Notification.EXTRA_SUB_TEXT).startsWith(e[2]));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ProfileFilmix.class.getName(), tap.getComponent().getClassName());
            // The stored path gains the site's base on the way to ProfileFilmix; the serial's name
            // serves as the failure message.
            assertEquals(e[0], site.base() + e[3], tap.getStringExtra("u"));
        }
    }

    @Test
    public void newMessageNotificationCancelRemovesIt() throws Exception {
        Sql.Notification.Serials.set("106", "/film/106-star-mail.html", "Звёздная почта", "1", "3", "2013-02-15", "2");
        receive(1);
        // cancel must remove the notification the check posted, leaving none.
        NewMessageNotification.cancel(app);
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }
}
