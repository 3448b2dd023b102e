/*
 * Reads and writes ProtocolBean rows in the agreement table of the AppDatabase that owns it, with
 * language_and_code as the only key. The constructor is package-private, so callers get an
 * instance from AppDatabase.getAgreementDao.
 */
package com.dc.angry.plugin_dc_protocol.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dc.angry.plugin_dc_protocol.bean.ProtocolBean;

/**
 * The cached documents, keyed by language + doc type.
 */
public class AgreementDao {

    static final String TABLE = "agreement";

    private final AppDatabase database;

    AgreementDao(AppDatabase database) {
        this.database = database;
    }

    /**
     * The row stored under languageAndCode (language + doc type), or null.
     */
    public ProtocolBean getAgreementByLanguage(String languageAndCode) {
        // try-with-resources closes the cursor. Columns are read by position, so the projection
        // order must match the getString indexes 0 to 4.
        try (Cursor cursor = database.getReadableDatabase().query(TABLE,
                new String[]{"language_and_code", "language", "content", "version", "doc_type"},
                "language_and_code = ?", new String[]{languageAndCode}, null, null, null)) {
            // Since language_and_code is the primary key, at most one row matches; with no row the
            // result is null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ProtocolBean bean = new ProtocolBean();
            bean.setLanguageAndCode(cursor.getString(0));
            bean.language = cursor.getString(1);
            bean.content = cursor.getString(2);
            bean.version = cursor.getString(3);
            bean.setDocType(cursor.getString(4));
            return bean;
        }
    }

    /**
     * Stores the row, replacing the one under the same key.
     */
    public void insert(ProtocolBean bean) {
        ContentValues values = new ContentValues();
        values.put("language_and_code", bean.getLanguageAndCode());
        values.put("language", bean.language);
        values.put("content", bean.content);
        values.put("version", bean.version);
        values.put("doc_type", bean.getDocType());
        // CONFLICT_REPLACE deletes any row with the same key and then inserts, so storing a
        // document again for the same language and type leaves one row with the latest content and
        // version.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
