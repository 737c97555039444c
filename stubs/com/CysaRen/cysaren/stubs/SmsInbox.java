/*
 * Stand-in for the phone's SMS store: the system content provider behind content://sms (authority
 * "sms"). It keeps the messages a run puts there (_id, address, person, body, date, type) in an
 * in-memory SQLite table and answers queries, inserts, updates and deletes on it as the phone's
 * provider does; content://sms/inbox covers the received messages (type 1) only.
 */
package com.CysaRen.cysaren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SmsInbox extends ContentProvider {
    private static final int TYPE_INBOX = 1;
    private SQLiteDatabase db;

    /** Registers a new, empty store for content://sms on the phone. */
    static SmsInbox register() {
        return Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person TEXT,"
                + " body TEXT, date INTEGER, type INTEGER)");
        return true;
    }

    /** A message arrives from address at date (ms); returns its _id. */
    public long receive(String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", TYPE_INBOX);
        return db.insert("sms", null, v);
    }

    /** The bodies of the inbox's messages, by _id. */
    public List<String> bodies() {
        List<String> list = new ArrayList<>();
        try (Cursor c = query(Uri.parse("content://sms/inbox"), new String[] {"body"}, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        return list;
    }

    private static String where(Uri uri, String selection) {
        if (!"inbox".equals(uri.getLastPathSegment())) {
            return selection;
        }
        return "type=" + TYPE_INBOX + (selection == null ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("sms", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, where(uri, selection), args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, "" + db.insert("sms", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
