/*
 * Defines and versions the SQLite schema that DB reads and writes: five tables, each with an
 * autoincrement _id and a file path column that every lookup in DB keys on.
 */
package com.vellarix.videoreaderlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBCore extends SQLiteOpenHelper {

    private static final String NOME_BD = "videoBD";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int VERSAO_BD = 2;

    public DBCore(Context context) {
        super(context, NOME_BD, null, VERSAO_BD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // time is an integer position; markok holds the 1 or 0 written by DB.insert.
        db.execSQL("create table marker" +
                "(" +
                    "_id integer primary key autoincrement," +
                    "file text not null," +
                    "name text not null," +
                    "time integer," +
                    "markok integer," +
                    "color text not null" +
                ");");

        db.execSQL("create table init" +
                "(" +
                    "_id integer primary key autoincrement," +
                    "file text not null," +
                    "time integer" +
                ");");

        db.execSQL("create table info" +
                "(" +
                    "_id integer primary key autoincrement," +
                    "file text not null," +
                    "name text not null," +
                    "cover blob" +
                ");");

        // No unique constraint on file and name, so the same chapter inserted twice stays as two
        // rows, and update or delete by file and name then affects both.
        db.execSQL("create table favchap" +
                "(" +
                    "_id integer primary key autoincrement," +
                    "file text not null," +
                    "name text not null," +
                    "time integer" +
                ");");

        db.execSQL("create table favfile" +
                "(" +
                    "_id integer primary key autoincrement," +
                    "file text not null" +
                ");");

    }

    /**
     * Any version change drops all five tables and recreates them empty, so stored markers, start
     * times, info and favourites are lost rather than carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("drop table marker;");
        db.execSQL("drop table init;");
        db.execSQL("drop table info;");
        db.execSQL("drop table favchap;");
        db.execSQL("drop table favfile;");

        onCreate(db);

    }

}
