/*
 * For each stored serial record, posts a request for its episode list to the filmix domain. When
 * the reply arrives, it shows a notification about the last episode in that list. The loop sends
 * all requests without waiting for replies. Each callback therefore uses copies of the title, link
 * and position taken before its request was sent. The record's position becomes the notification
 * id, so a later run over the same list replaces earlier notifications. A failure for one record
 * inside a callback drops only that record.
 */
package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Sql;

public class NotificationReceiver extends BroadcastReceiver {
    String LINK, TITLE, SUBTITLE, TICKER, TEXT;
    Context context;
    /**
     * NOTIFICATION_INDEX starts at zero and is advanced only by the loop below.
     */
    int id, NOTIFICATION_INDEX = 0;
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            final String[] json = Sql.Notification.Serials.json();
            int NOTIFICATIONS_COUNT = json.length;
            // A parse error on any record jumps to the outer catch and skips every record after
            // it.
            while (NOTIFICATION_INDEX < NOTIFICATIONS_COUNT) {
                JSONObject object = new JSONObject(json[NOTIFICATION_INDEX]);
                final String ID = object.getString("id");
                // The "sid" value is not kept, but getString still throws if the key is missing.
                object.getString("sid");
                TITLE = object.getString("name");
                LINK = object.getString("link");

                // Keep this item's values for the asynchronous callback
                final String title = TITLE;
                // The stored link is appended to the current domain, so the notification opens a
                // full address.
                final String link = Domain.Get(context) + LINK;
                // The field keeps advancing before any reply arrives, so the callback needs this
                // copy.
                final int index = NOTIFICATION_INDEX;

                Ion.with(context)
                    .load("POST", Domain.Get(context)+"/api/movies/get_episodes")
                    .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                    .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Host", Uri.parse(Domain.Get(context)).getHost())
                    .addHeader("Origin", Domain.Get(context))
                    .addHeader("Referer", Domain.Get(context))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .setBodyParameter("post_id", ID)
                    .asString()
                    .withResponse().setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null)
                            try {
                                JSONObject obj = new JSONObject(result.getResult());
                                JSONArray mes = obj.getJSONArray("message");
                                // The last element of "message" is treated as the newest episode;
                                // an empty array throws here and no notification is shown.
                                JSONObject message = mes.getJSONObject(mes.length() - 1);
                                // The ticker text reads "Episode N of season M is out".
                                TICKER = "Вышла " + message.getString("episode") + " серия "+message.getString("season")+" сезона";
                                SUBTITLE = message.getString("translation");
                                String date = message.getString("date");

                                // The date is parsed in the device's default time zone and
                                // rendered as GMT text, which is appended to the translation name.
                                SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date inputDate = inputSdf.parse(date);
                                date = inputDate.toGMTString();

                                SUBTITLE = SUBTITLE+", "+date;

                                // The notification id is the record's position in the list.
                                NewMessageNotification.notify(context, TICKER, index, title, link, SUBTITLE);
                            } catch (Exception ignored) {}
                    }
                });

                NOTIFICATION_INDEX++;
            }
        } catch (Exception ignored) {

        }
    }

}
