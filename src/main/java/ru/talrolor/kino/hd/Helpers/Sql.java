/*
 * A single static SQLiteOpenHelper is created by init and shared by every method, and db() opens
 * the database lazily on first use, so init must run before any other call. Private helpers build
 * ContentValues from name/value pairs, test whether a row matches, and turn query rows into JSON
 * strings. Each nested class wraps one table, and Profile.Entries splits the profile table into
 * lists by its list column. The tables are created on first open at version 1.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's database: resume positions, watched episodes, the profile lists and the serials
 * subscribed to new-episode notifications. App.onCreate opens it once with Sql.init.
 */
public class Sql {
    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // A second init closes the earlier helper before replacing it, so only one helper stays
        // open.
        if (helper != null) {
            helper.close();
        }
        // Holding the application context means this static field keeps no screen alive.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "kino.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // work.id is the primary key, so the CONFLICT_REPLACE in Work keeps one position
                // per id; seasons, profile and serials have no key, so each insert adds a row.
                db.execSQL("CREATE TABLE work (id TEXT PRIMARY KEY, position INTEGER)");
                db.execSQL("CREATE TABLE seasons (key TEXT, season TEXT, episode TEXT)");
                db.execSQL("CREATE TABLE last_item (uri TEXT)");
                db.execSQL("CREATE TABLE profile (list TEXT, id TEXT, uri TEXT, poster TEXT, genres TEXT,"
                        + " description TEXT, title TEXT, a TEXT, b TEXT, service TEXT)");
                db.execSQL("CREATE TABLE serials (id TEXT, link TEXT, name TEXT, season TEXT, episode TEXT,"
                        + " date TEXT, sid TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static SQLiteDatabase db() {
        // getWritableDatabase opens, and if needed creates, the database on the first call and
        // returns the cached connection afterwards.
        return helper.getWritableDatabase();
    }

    private static boolean exists(String table, String where, String... args) {
        Cursor cursor = db().query(table, null, where, args, null, null, null);
        try {
            // True when at least one row matches; the cursor is closed even if the move throws.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // One JSON object string per row, in stored order, each column under the key of its index.
    private static String[] json(String table, String[] columns, String[] keys, String where, String... args) throws JSONException {
        ArrayList<String> rows = new ArrayList<>();
        Cursor cursor = db().query(table, columns, where, args, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    // Column i of the projection goes under keys[i], so keys must be at least as
                    // long as columns; putting a null from an SQL NULL column drops that key.
                    // Example: a favourites row titled Film with uri /film/1 gives
                    // {"name":"Film",...,"uri":"/film/1"}.
                    row.put(keys[i], cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            cursor.close();
        }
        return rows.toArray(new String[rows.size()]);
    }

    // ContentValues from alternating column names and values.
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        // Needs an even number of arguments; a null value is stored as SQL NULL, which is how the
        // six-argument Entries.set fills a, b and service.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    // Saves the resume position (milliseconds) reported by a player.
    public static void Work(String id, String position) {
        // The position arrives as text; the INTEGER column's affinity stores numeric text such as
        // "93500" as the integer 93500.
        db().insertWithOnConflict("work", null, values("id", id, "position", position), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int Get(String id) {
        Cursor cursor = db().query("work", new String[]{"position"}, "id = ?", new String[]{id}, null, null, null);
        try {
            // An id with no saved row gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // Watched episodes, keyed by title, season and episode.
    public static class Seasons {
        public static boolean get(String key, String season, String episode) {
            return exists("seasons", "key = ? AND season = ? AND episode = ?", key, season, episode);
        }

        public static void set(String key, String season, String episode) {
            // Marking an episode twice inserts a second row; get only tests for any match, so
            // duplicates don't change its answer.
            db().insert("seasons", null, values("key", key, "season", season, "episode", episode));
        }
    }

    public static class Profile {
        public static final Entries Favourites = new Entries("favourites");
        public static final Entries NextList = new Entries("next");
        public static final Entries History = new Entries("history");

        // The last title page opened.
        public static class LastItem {
            public static void set(String uri) {
                // Deleting first and then inserting keeps at most one row, holding the latest uri.
                db().delete("last_item", null, null);
                db().insert("last_item", null, values("uri", uri));
            }
        }

        public static class Entries {
            // The columns that the Favs adapter shows, under its keys, and the title's uri.
            private static final String[] COLUMNS = {"title", "description", "genres", "poster", "uri"};
            private static final String[] KEYS = {"name", "desc", "genres", "poster", "uri"};
            /**
             * The tag stored in the list column, one of favourites, next or history, which keeps
             * the three lists apart in one table.
             */
            private final String list;

            Entries(String list) {
                this.list = list;
            }

            public boolean exists(String id) {
                return Sql.exists("profile", "list = ? AND id = ?", list, id);
            }

            public void remove(String id) {
                // Deletes every row of this list with the id, including repeats left by earlier
                // set calls.
                db().delete("profile", "list = ? AND id = ?", new String[]{list, id});
            }

            // The list's rows as JSON object strings, oldest first.
            public String[] json() throws JSONException {
                return Sql.json("profile", COLUMNS, KEYS, "list = ?", list);
            }

            public void set(String id, String uri, String poster, String genres, String desc, String title) {
                set(id, uri, poster, genres, desc, title, null, null, null);
            }

            public void set(String id, String uri, String poster, String genres, String desc, String title,
                            String a, String b, String service) {
                // Inserts without checking for an existing row; a caller can call exists first to
                // avoid a second copy.
                db().insert("profile", null, values("list", list, "id", id, "uri", uri, "poster", poster,
                        "genres", genres, "description", desc, "title", title, "a", a, "b", b, "service", service));
            }
        }
    }

    public static class Notification {
        // Serials subscribed to new-episode notifications, with their latest known episode.
        public static class Serials {
            private static final String[] COLUMNS = {"id", "link", "name", "season", "episode", "date", "sid"};

            public static boolean exists(String id) {
                return Sql.exists("serials", "id = ?", id);
            }

            public static void remove(String id) {
                db().delete("serials", "id = ?", new String[]{id});
            }

            public static void set(String id, String link, String name, String season, String episode,
                                   String date, String sid) {
                db().insert("serials", null, values("id", id, "link", link, "name", name, "season", season,
                        "episode", episode, "date", date, "sid", sid));
            }

            // One JSON object string per row, keyed by the column names.
            public static String[] json() throws JSONException {
                // A null where clause with no arguments selects every subscribed serial.
                return Sql.json("serials", COLUMNS, COLUMNS, null);
            }
        }
    }
}
