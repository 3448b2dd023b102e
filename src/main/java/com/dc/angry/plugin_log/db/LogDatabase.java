/*
 * Room database holding only the log table at schema version 2. Each host gets its own file, named
 * after the host. Opening a version 1 file runs a hand-written migration that rebuilds the table
 * with an insert_time column. A file whose version is higher than 2 is wiped and recreated
 * instead.
 */
package com.dc.angry.plugin_log.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {ILogDao.Element.class}, version = 2)
public abstract class LogDatabase extends RoomDatabase {

    // Each call builds a new database object, so callers must keep the returned object to reuse
    // one connection. For example, host "events" opens "events.db". allowMainThreadQueries lets
    // DAO calls run on the UI thread.
    public static LogDatabase getInstance(Context context, String host) {
        return Room.databaseBuilder(
            context,
            LogDatabase.class,
            host + ".db"
        ).allowMainThreadQueries()
            .addMigrations(MIGRATION_1_2)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build();
    }

    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The new layout is built in a temporary table, filled from the old one, and then
            // swapped in by the drop and rename below.
            database.execSQL(
                "CREATE TABLE [temp_log_table](" +
                    "  [id] INTEGER PRIMARY KEY NOT NULL," +
                    "  [content] TEXT NOT NULL," +
                    "  [insert_time] INTEGER NOT NULL" +
                    ");"
            );
            // Old rows keep their id and content, and all of them receive the migration moment as
            // insert_time, so clean measures their age from the migration.
            database.execSQL(
                "INSERT INTO [temp_log_table] " +
                    " (" +
                    "  [id]," +
                    "  [content]," +
                    "  [insert_time])" +
                    "  SELECT " +
                    "      [id]," +
                    "       [content]," +
                    "       " + System.currentTimeMillis() + " AS [insert_time]" +
                    "FROM   [log_table];"
            );
            database.execSQL("DROP TABLE [log_table];");
            database.execSQL("ALTER TABLE [temp_log_table] RENAME TO [log_table];");
        }
    };

    public abstract ILogDao getEventLogDao();
}
