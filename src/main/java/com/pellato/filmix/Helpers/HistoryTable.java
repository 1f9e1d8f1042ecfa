package com.pellato.filmix.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lapism.searchview.SearchItem;

/**
 * The search history: the newest queries, each once.
 */
public class HistoryTable extends SQLiteOpenHelper {
    // -1 keeps every query (SQLite reads a negative LIMIT as none).
    private int historySize = -1;

    public HistoryTable(Context context) {
        super(context.getApplicationContext(), "search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setHistorySize(int size) {
        historySize = size;
    }

    // A repeated query is removed first, so it comes back as the newest.
    public void addItem(SearchItem item) {
        String query = item.getText().toString();
        SQLiteDatabase db = getWritableDatabase();
        db.delete("history", "query = ?", new String[]{query});
        ContentValues values = new ContentValues();
        values.put("query", query);
        db.insert("history", null, values);
        db.execSQL("DELETE FROM history WHERE _id NOT IN (SELECT _id FROM history ORDER BY _id DESC LIMIT ?)",
                new Object[]{historySize});
    }
}
