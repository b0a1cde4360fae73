/*
 * Wraps an SQLite file with a numbers table, one row per phone number with its amount, type and
 * service code, and a services table, one row per service code with its name and colour. Every
 * query uses the handle that open() stores, so open() must run first. Lookups close their own
 * cursors, while searchNumbers leaves its cursor to the caller.
 */
package com.norsalix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norsalix.model.Service;
import com.norsalix.model.SmsRecord;

/**
 * Keeps the numbers requests were sent to, for suggestions, and the user's services with their
 * names and colours. Callers open it around each use.
 */
public class ContactDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public ContactDatabase(Context context) {
        super(context, "contacts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on number makes a second insertRecord for a known number fail, and
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
        db.execSQL("CREATE TABLE numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE, amount REAL, type TEXT, service TEXT)");
        db.execSQL("CREATE TABLE services (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE, name TEXT, color INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /** Kept numbers starting with the given text: _id, then the number in column 1. */
    public Cursor searchNumbers(String prefix) {
        // A prefix of 017 becomes the pattern 017%, and any % or _ in the prefix also acts as a
        // wildcard. The caller owns the returned cursor and must close it.
        return db.rawQuery("SELECT _id, number FROM numbers WHERE number LIKE ? ORDER BY number", new String[]{prefix + "%"});
    }

    public boolean hasNumber(String number) {
        Cursor c = db.rawQuery("SELECT _id FROM numbers WHERE number = ?", new String[]{number});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    private ContentValues values(SmsRecord record) {
        ContentValues values = new ContentValues();
        values.put("number", record.getNumber());
        values.put("amount", record.getAmount());
        values.put("type", record.getType());
        values.put("service", record.getServiceCode());
        return values;
    }

    public void insertRecord(SmsRecord record) {
        db.insert("numbers", null, values(record));
    }

    public void updateRecord(SmsRecord record) {
        // The number is both written and matched, so only amount, type and service change; an
        // unknown number updates zero rows without error.
        db.update("numbers", values(record), "number = ?", new String[]{record.getNumber()});
    }

    public void saveService(Service service) {
        ContentValues values = new ContentValues();
        values.put("code", service.getCode());
        values.put("name", service.getName());
        values.put("color", service.getColor());
        // On an existing code, REPLACE deletes the old row and inserts a new one, so the row gets
        // a new _id.
        db.insertWithOnConflict("services", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean contains(String code) {
        // A stored service whose name is null counts as absent.
        return getName(code) != null;
    }

    public String getName(String code) {
        Cursor c = db.rawQuery("SELECT name FROM services WHERE code = ?", new String[]{code});
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    public int getColor(String code) {
        Cursor c = db.rawQuery("SELECT color FROM services WHERE code = ?", new String[]{code});
        // 0 for an unknown code, the same value a stored colour of 0 gives.
        int color = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return color;
    }
}
