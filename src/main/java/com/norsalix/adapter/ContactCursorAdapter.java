/*
 * Drop-down adapter that offers stored numbers matching the typed text. runQueryOnBackgroundThread
 * asks ContactDatabase for matches. The number in column 1 of each row is both shown in the list
 * and put into the field when chosen.
 */
package com.norsalix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalix.database.ContactDatabase;

/**
 * Suggests kept numbers for what has been typed, filtered through the database.
 */
public class ContactCursorAdapter extends CursorAdapter {

    private ContactDatabase database;

    public ContactCursorAdapter(Context context, Cursor cursor, int flags, ContactDatabase database) {
        super(context, cursor, flags);
        // Opened by this adapter before every search.
        this.database = database;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(1));
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The chosen row's text replaces what was typed, so this returns the same number that is
        // shown.
        return cursor.getString(1);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is searched as "", so a query always gets a string.
        database.open();
        return database.searchNumbers(constraint == null ? "" : constraint.toString());
    }
}
