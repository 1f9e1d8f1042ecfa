/*
 * Runs at each process start, before any screen, so Sql is ready for every caller and the alarm
 * matches the stored notification switch.
 */
package ru.talrolor.kino.hd;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pellato.filmix.Notification.NotificationReceiver;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;

/**
 * Opens the database and, while notifications are on, schedules the new-episode check; once they
 * are off, it cancels that check.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Sql.init(this);
        // Request code 0 and an equal intent give the same PendingIntent at each start, so
        // scheduling replaces the earlier alarm and cancel finds it.
        PendingIntent check = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), 0);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Settings.NOTIFICATIONS_STATE.get(this)) {
            // The first check comes an hour after this start, then about every three hours;
            // inexact timing lets the system batch it, and WAKEUP fires even while the device
            // sleeps.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR * 3, check);
        } else {
            alarms.cancel(check);
        }
    }
}
