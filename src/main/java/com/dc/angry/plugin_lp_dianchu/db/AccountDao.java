/*
 * Stores saved game accounts in one SQLite table keyed by uid, through the owning
 * SQLiteOpenHelper. Every read goes through query, which orders rows newest login first and builds
 * each GameAccountBean along with its icon. Every write maps a bean to columns through values.
 * saveCurrentAccount moves the current flag inside one transaction, so at most one row is current.
 */
package com.dc.angry.plugin_lp_dianchu.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dc.angry.plugin_lp_dianchu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts (table "account"). A deleted account stays in the table, marked, and is
 * shown no more; one account is the current one.
 */
public class AccountDao {
    /**
     * AppDatabase.onCreate builds this schema, and its column names must match values and query.
     * values leaves out is_current, so only saveCurrentAccount and clearCurrent ever change it.
     */
    static final String CREATE = "CREATE TABLE account (uid TEXT PRIMARY KEY, account TEXT, user_name TEXT,"
            + " phone_num TEXT, password TEXT, type TEXT, longe_token TEXT, refresh_token TEXT,"
            + " last_login_time INTEGER, is_delete INTEGER, is_current INTEGER)";
    private final SQLiteOpenHelper helper;

    /**
     * Package-private, so the DAO is built only inside this package, as AppDatabase does.
     */
    AccountDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public GameAccountBean getCurrentAccount() {
        // A row must be both current and not deleted, so a deleted current account is not
        // returned. Returns null when nothing matches.
        List<GameAccountBean> list = query("is_current = 1 AND is_delete = 0", null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The accounts not deleted, the most recently logged in first. */
    public List<GameAccountBean> getAccountByTimeSort() {
        return query("is_delete = 0", null);
    }

    public GameAccountBean getAccountToUid(String uid) {
        // Unlike the other lookups, this one also matches deleted rows. It returns null for an
        // unknown uid.
        List<GameAccountBean> list = query("uid = ?", new String[]{uid});
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateAccount(GameAccountBean bean) {
        // Writes every column in values but not is_current, so the current flag is kept. An
        // unknown uid changes no rows and inserts nothing.
        helper.getWritableDatabase().update("account", values(bean), "uid = ?", new String[]{bean.getUid()});
    }

    /** Keeps the account (new or known) as the current one. */
    public synchronized void saveCurrentAccount(GameAccountBean bean) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing every row and setting is_current on the saved row inside one transaction
            // leaves exactly one current account.
            clearCurrent(db);
            ContentValues values = values(bean);
            values.put("is_current", 1);
            // With CONFLICT_REPLACE, a known uid has its whole row replaced, so this serves new
            // and returning accounts alike.
            db.insertWithOnConflict("account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // If the insert throws, this is skipped and endTransaction rolls back everything,
            // including the cleared flags.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** After a logout no account is current. */
    public void clearCurrentAccount() {
        clearCurrent(helper.getWritableDatabase());
    }

    public void deleteAccountByaccountType(String type) {
        // Removes rows of this type outright instead of marking them deleted.
        helper.getWritableDatabase().delete("account", "type = ?", new String[]{type});
    }

    private static void clearCurrent(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("is_current", 0);
        // There is no where clause, so every row, deleted or not, loses the flag.
        db.update("account", values, null, null);
    }

    private static ContentValues values(GameAccountBean bean) {
        ContentValues values = new ContentValues();
        values.put("uid", bean.getUid());
        values.put("account", bean.getAccount());
        values.put("user_name", bean.getUser_name());
        values.put("phone_num", bean.getPhoneNum());
        values.put("password", bean.getPassword());
        values.put("type", bean.getType());
        values.put("longe_token", bean.getLonge_token());
        values.put("refresh_token", bean.getRefresh_token());
        values.put("last_login_time", bean.getLast_login_time());
        // Booleans are stored as 1 or 0, and query reads only 1 as deleted.
        values.put("is_delete", bean.isDelete() ? 1 : 0);
        return values;
    }

    private List<GameAccountBean> query(String where, String[] args) {
        List<GameAccountBean> list = new ArrayList<>();
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = helper.getReadableDatabase().query("account", null, where, args, null, null,
                "last_login_time DESC")) {
            while (c.moveToNext()) {
                GameAccountBean bean = new GameAccountBean();
                // getColumnIndexOrThrow throws IllegalArgumentException if the schema lacks the
                // column, rather than reading from index -1.
                bean.setUid(c.getString(c.getColumnIndexOrThrow("uid")));
                bean.setAccount(c.getString(c.getColumnIndexOrThrow("account")));
                bean.setUser_name(c.getString(c.getColumnIndexOrThrow("user_name")));
                bean.setPhoneNum(c.getString(c.getColumnIndexOrThrow("phone_num")));
                bean.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
                bean.setType(c.getString(c.getColumnIndexOrThrow("type")));
                bean.setLonge_token(c.getString(c.getColumnIndexOrThrow("longe_token")));
                bean.setRefresh_token(c.getString(c.getColumnIndexOrThrow("refresh_token")));
                bean.setLast_login_time(c.getLong(c.getColumnIndexOrThrow("last_login_time")));
                bean.setDelete(c.getInt(c.getColumnIndexOrThrow("is_delete")) == 1);
                // resId is not stored; it is worked out from type on every read.
                bean.resId = iconOf(bean.getType());
                list.add(bean);
            }
        }
        return list;
    }

    /** The icon of a login type: guest, WeChat, QQ, or the plain account icon. */
    static int iconOf(String type) {
        // Each comparison puts the literal first, so a null type falls through to the default
        // icon.
        if ("-2".equals(type)) return R.mipmap.sdk_login_icon;
        if ("132".equals(type) || "535".equals(type)) return R.mipmap.sdk_wchat;
        if ("152".equals(type) || "534".equals(type)) return R.mipmap.sdk_qq;
        return R.mipmap.sdk_dgames_controller_grey;
    }
}
