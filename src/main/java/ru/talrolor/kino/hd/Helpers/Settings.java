/*
 * Every setting is read and written through an Entry, which maps one preference key to a typed
 * default. get falls back to that default while the key is unset, and set writes the typed value
 * and commits it at once. Each nested class holds one private Entry and passes calls through to
 * it, so the key names stay in this file.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, all in one SharedPreferences file. Each entry keeps its key and
 * default; the nested classes give some entries the method names their callers use.
 */
public class Settings {

    /**
     * Domain defaults, used until another domain is stored; HDGO builds its API URL from
     * DEFAULT_HDGO_DOMAIN.
     */
    public static final Entry<String> DEFAULT_FILMIX_DOMAIN = new Entry<>("DEFAULT_FILMIX_DOMAIN", "https://filmix.example");
    public static final Entry<String> DEFAULT_KODIK_DOMAIN = new Entry<>("DEFAULT_KODIK_DOMAIN", "https://kodik.example");
    public static final Entry<String> DEFAULT_ZONA_DOMAIN = new Entry<>("DEFAULT_ZONA_DOMAIN", "https://zona.example");
    public static final Entry<String> DEFAULT_HDGO_DOMAIN = new Entry<>("DEFAULT_HDGO_DOMAIN", "https://hdgo.example");
    public static final Entry<String> DEFAULT_VIDEOFRAME_DOMAIN = new Entry<>("DEFAULT_VIDEOFRAME_DOMAIN", "https://videoframe.example");
    public static final Entry<String> LAST_DOMAIN = new Entry<>("LAST_DOMAIN", "");
    public static final Entry<String> VIDEO_SOURCES_DEFAULT = new Entry<>("VIDEO_SOURCES_DEFAULT", "Всегда спрашивать");
    public static final Entry<String> DEFAULT_NEW_LIST_TYPE = new Entry<>("DEFAULT_NEW_LIST_TYPE", "Список");
    public static final Entry<String> DEFAULT_CAST_PLAYER = new Entry<>("DEFAULT_CAST_PLAYER", "no");
    public static final Entry<Integer> Launched = new Entry<>("Launched", 0);
    public static final Entry<Integer> DEFAULT_PLAY_ACTION = new Entry<>("DEFAULT_PLAY_ACTION", 0);
    public static final Entry<Integer> NOTIFICATIONS_COUNT = new Entry<>("NOTIFICATIONS_COUNT", 0);
    public static final Entry<Integer> DEFAULT_TOPBAR_PAGE = new Entry<>("DEFAULT_TOPBAR_PAGE", 0);
    public static final Entry<Boolean> CAMRIP_SETTINGS = new Entry<>("CAMRIP_SETTINGS", false);
    /**
     * App.onCreate reads this at each start to schedule or cancel the new-episode alarm; it is on
     * by default.
     */
    public static final Entry<Boolean> NOTIFICATIONS_STATE = new Entry<>("NOTIFICATIONS_STATE", true);

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // One stored setting: its key, its default, and the type of both.
    public static class Entry<T> {
        private final String key;
        private final T def;

        Entry(String key, T def) {
            this.key = key;
            this.def = def;
        }

        @SuppressWarnings("unchecked")
        public T get(Context context) {
            // getAll returns the stored object whatever its type, so each key must only ever be
            // written through its own Entry type. The cast is unchecked here, and a value of
            // another type fails only where the caller uses it.
            Object value = prefs(context).getAll().get(key);
            return value == null ? def : (T) value;
        }

        public void set(Context context, T value) {
            SharedPreferences.Editor editor = prefs(context).edit();
            // Dispatch is by runtime type: Integer and Boolean get their own putters, and anything
            // else is cast to String. A null value goes to putString, which removes the key, so
            // the next get returns the default.
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
    }

    public static class Theme {
        /**
         * The default is White; the screens' onCreate applies the light theme to names containing
         * White and the dark action-bar theme to names containing Dark.
         */
        private static final Entry<String> THEME = new Entry<>("Theme", "White");

        public static String GetTheme(Context context) {
            return THEME.get(context);
        }

        public static void SetTheme(Context context, String theme) {
            THEME.set(context, theme);
        }
    }

    public static class Player {
        /**
         * The default is the always-ask label that PlayerHelper.GetPlayers puts first, so
         * GetSelectedItem picks index 0 until a player is chosen.
         */
        private static final Entry<String> PLAYER = new Entry<>("Player", "Всегда спрашивать");

        public static String Get(Context context) {
            return PLAYER.get(context);
        }

        public static void Set(Context context, String player) {
            PLAYER.set(context, player);
        }
    }

    public static class Ads {
        private static final Entry<Integer> ADS = new Entry<>("Ads", 0);

        public static int Get(Context context) {
            return ADS.get(context);
        }

        public static void Set(Context context, int ads) {
            ADS.set(context, ads);
        }
    }

    public static class DownloadMaster {
        /**
         * The default "0" selects the system DownloadManager branch of Download.Film.Get.
         */
        private static final Entry<String> DOWNLOADER = new Entry<>("DownloadMaster", "0");

        public static String GetDownloader(Context context) {
            return DOWNLOADER.get(context);
        }

        public static void SetDownloader(Context context, String downloader) {
            DOWNLOADER.set(context, downloader);
        }
    }

    public static class Quality {
        private static final Entry<String> QUALITY = new Entry<>("Quality", "0");

        public static String GetQuality(Context context) {
            return QUALITY.get(context);
        }

        public static void SetQuality(Context context, String quality) {
            QUALITY.set(context, quality);
        }
    }

    public static class DonateBtn {
        private static final Entry<Boolean> DONATE = new Entry<>("DonateBtn", false);

        public static boolean get(Context context) {
            return DONATE.get(context);
        }

        /**
         * Only ever sets the flag to true; nothing in this class clears it.
         */
        public static void set(Context context) {
            DONATE.set(context, true);
        }
    }
}
