package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

/**
 * The stored switch of the update checker (settings page 1).
 */
public class NewVersionSettings {
    private static final Settings.Entry<Boolean> NEW_VERSION = new Settings.Entry<>("NEW_VERSION_CHECK", true);

    public static boolean Read(Context context) {
        return NEW_VERSION.get(context);
    }

    public static void Write(Context context, boolean state) {
        NEW_VERSION.set(context, state);
    }
}
