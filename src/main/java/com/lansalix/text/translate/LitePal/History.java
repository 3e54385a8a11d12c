/*
 * Stores and reads translation pairs in the history table of history.db. Each call opens its own
 * helper and closes it with try-with-resources. The helper creates the table on first open, and
 * rows get increasing ids, which findLast uses to pick the newest. The static context from
 * TranslateApp must already be set.
 */
package com.lansalix.text.translate.LitePal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansalix.text.translate.TranslateApp;

/** One translation kept in the app's history, in SQLite. */
public class History {
    private int sourceLang;
    private int targetLang;
    private String fromText;
    private String toText;

    public void setSourceLang(int sourceLang) {
        this.sourceLang = sourceLang;
    }

    public void setTargetLang(int targetLang) {
        this.targetLang = targetLang;
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setToText(String toText) {
        this.toText = toText;
    }

    public String getFromText() {
        return fromText;
    }

    public String getToText() {
        return toText;
    }

    public boolean save() {
        ContentValues values = new ContentValues();
        values.put("source_lang", sourceLang);
        values.put("target_lang", targetLang);
        values.put("from_text", fromText);
        values.put("to_text", toText);
        try (Database database = new Database()) {
            // insert returns -1 on failure, so true means one new row was written.
            return database.getWritableDatabase().insert("history", null, values) != -1;
        }
    }

    /** The latest entry, or null when there is none. */
    public static History findLast() {
        try (Database database = new Database();
             Cursor cursor = database.getReadableDatabase().query("history", null, null, null, null, null,
                     "id DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            History history = new History();
            // Only the two texts are read back; the language fields of the returned object stay 0.
            history.fromText = cursor.getString(cursor.getColumnIndexOrThrow("from_text"));
            history.toText = cursor.getString(cursor.getColumnIndexOrThrow("to_text"));
            return history;
        }
    }

    private static class Database extends SQLiteOpenHelper {
        Database() {
            // At version 1, the helper calls onCreate only when the file holds no database yet.
            super(TranslateApp.getContext(), "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, source_lang INTEGER,"
                    + " target_lang INTEGER, from_text TEXT, to_text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
