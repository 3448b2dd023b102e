/*
 * Process-wide SQLiteOpenHelper singleton that owns the one AccountDao and hands it this helper.
 * initApplication must run first; until then getInstance returns null.
 */
package com.dc.angry.plugin_lp_dianchu.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The plugin's database in the app ("dianchu_sdk.db").
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;
    /**
     * Built in the field initializer, before the constructor body runs; the DAO only keeps the
     * helper reference.
     */
    private final AccountDao accountDao = new AccountDao(this);
    private final Application application;

    private AppDatabase(Application application) {
        // Schema version 1. onCreate builds the account table the first time the database file is
        // opened.
        super(application, "dianchu_sdk.db", null, 1);
        this.application = application;
    }

    public static synchronized void initApplication(Application application) {
        // A repeat call with the same Application keeps the existing helper; a different
        // Application replaces it.
        if (instance == null || instance.application != application) {
            instance = new AppDatabase(application);
        }
    }

    public static AppDatabase getInstance() {
        return instance;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AccountDao.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
