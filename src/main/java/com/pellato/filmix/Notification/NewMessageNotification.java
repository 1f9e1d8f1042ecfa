/*
 * Builds and posts a notification that opens ProfileFilmix with a link passed as the "u" extra.
 * The public notify assembles the ticker, a pending intent and the builder, then hands the result
 * to the private overload. That overload posts it under a fixed tag with the caller's id, so
 * posting again with the same id replaces the earlier notification. cancel clears all
 * notifications.
 */
package com.pellato.filmix.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pellato.filmix.Views.ProfileFilmix;

import ru.talrolor.kino.hd.R;

public class NewMessageNotification
{
    /**
     * The tag and the id together identify a posted notification.
     */
    private static String NOTIFICATION_TAG = "updates_";

    public static void notify(final Context context, String text, int id, String title, String LINK, String SUBTITLE)
    {
        String ticker = title+" "+text+" "+SUBTITLE;

        Intent notificationIntent = new Intent(context, ProfileFilmix.class);
        notificationIntent.putExtra("u", LINK);
        // Using id as the request code keeps pending intents for different ids distinct instead of
        // sharing one.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                id, notificationIntent,
                0);

        // DEFAULT_ALL turns on the default sound, vibration and lights; auto-cancel removes the
        // notification once it is tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_stat_new_message)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker(ticker)
            .setSubText(SUBTITLE)
            .setContentIntent(contentIntent)
            .setAutoCancel(true);

        notify(context, builder.build(), id);
    }

    private static void notify(final Context context, final Notification notification, int id)
    {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * Cancel the notifications from context: each serial's has its own id
     */
    public static void cancel(final Context context)
    {
        // cancelAll removes every notification this app has posted, whatever its tag or id.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
