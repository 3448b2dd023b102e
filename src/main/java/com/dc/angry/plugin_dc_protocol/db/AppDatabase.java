/*
 * Opens dc_protocol.db at schema version 1 through SQLiteOpenHelper and owns the single
 * AgreementDao. onCreate builds the agreement table the first time the file is opened.
 */
package com.dc.angry.plugin_dc_protocol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The agreement plugin's database: the documents last fetched, one row per language + doc type.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String NAME = "dc_protocol.db";
    private static volatile AppDatabase sInstance;

    /**
     * Each AppDatabase owns its DAO, and the DAO opens its readable and writable databases through
     * this helper.
     */
    private final AgreementDao agreementDao = new AgreementDao(this);
    private final Context context;

    private AppDatabase(Context context) {
        super(context, NAME, null, 1);
        this.context = context;
    }

    /**
     * The database of this application, opened on the first call.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call whose application context differs from the cached one closes the old helper and
        // opens a new one; otherwise the cached instance is returned.
        if (sInstance == null || sInstance.context != app) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new AppDatabase(app);
        }
        return sInstance;
    }

    /**
     * The database getInstance(Context) opened.
     */
    public static AppDatabase getInstance() {
        // Returns null until getInstance(Context) has run once.
        return sInstance;
    }

    public AgreementDao getAgreementDao() {
        return agreementDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // language_and_code is the primary key and NOT NULL, so every insert needs a key.
        db.execSQL("CREATE TABLE " + AgreementDao.TABLE + " (language_and_code TEXT PRIMARY KEY NOT NULL, "
                + "language TEXT, content TEXT, version TEXT, doc_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
