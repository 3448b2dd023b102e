/*
 * Defines the log table and its queries. Each row holds text content and an insert time in
 * milliseconds, and ids are generated on insert. Reads return the newest 100 rows by id, and clean
 * drops rows whose age exceeds a fixed limit.
 */
package com.dc.angry.plugin_log.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;

@Dao
public interface ILogDao {

    /**
     * Newest first by id; if the table holds fewer than 100 rows, all of them are returned.
     */
    @Query("SELECT * FROM log_table ORDER BY id DESC LIMIT 100")
    Element[] getLogElements();

    @Insert
    void insert(Element element);

    @Delete
    void deleteEventLogs(Element[] logs);

    /**
     * strftime('%s','now') gives epoch seconds, and multiplying by 1000 compares them with
     * insert_time in milliseconds. For example, a row stored 3000000000 ms ago is deleted, while
     * one stored 1000000000 ms ago stays. The return value is the number of deleted rows.
     */
    @Query("DELETE FROM [log_table] WHERE STRFTIME ('%s', 'now') * 1000 - [insert_time] > 2592000000")
    int clean();

    @Entity(tableName = "log_table")
    class Element {

        @ColumnInfo(name = "id")
        @PrimaryKey(autoGenerate = true)
        public long id;

        @NonNull
        @ColumnInfo(name = "content")
        public String content;

        @ColumnInfo(name = "insert_time")
        public long insert_time;

        /**
         * id keeps its default 0, which the insert turns into NULL so that SQLite assigns the next
         * id.
         */
        public Element(String content, long insert_time) {
            this.content = content;
            this.insert_time = insert_time;
        }
    }
}
