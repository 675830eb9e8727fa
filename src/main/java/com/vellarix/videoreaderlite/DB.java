/*
 * Keeps per-video data in a local SQLite database: markers with name, time, done flag and colour,
 * a start time per file, a name and cover per file, favourite chapters and favourite files. The
 * constructor opens one writable handle through DBCore, and every method works on that handle, so
 * the table and column names here must match DBCore's schema. Each read opens a cursor, copies
 * rows into lists or model objects by column position and closes it. The two favourites reads also
 * delete rows whose file is gone from storage. timePrev and timeNext walk the time-ordered markers
 * to pick a time to jump to.
 */
package com.vellarix.videoreaderlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DB {

    /**
     * Opened once in the constructor and shared by every method; nothing in this class closes it.
     */
    private SQLiteDatabase db;

    public DB (Context ctx) {

        DBCore auxdb = new DBCore(ctx);
        // Opening the writable database runs DBCore.onCreate or onUpgrade when needed, so the
        // tables exist before any method below uses them.
        db = auxdb.getWritableDatabase();

    }

    public void insert (String file, VideoActivity.MarkInfo markInfo) {     // inserir dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("name", markInfo.getName());
        dados.put("time", markInfo.getTime());
        // The column is an integer, so the flag is written as 1 or 0; search turns it back into a
        // boolean with ==1.
        dados.put("markok", markInfo.isMarkOk() ? 1 : 0);
        dados.put("color", markInfo.getColor());

        db.insert("marker", null, dados);

    }

    /**
     * Always adds a new row, even when the file already has one; searchInit then returns the
     * smallest of them.
     */
    public void insertInit (String file, int time) {     // inserir dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("time", time);

        db.insert("init", null, dados);

    }

    /**
     * Only rewrites rows that already exist for the file; with no row yet nothing is stored, so
     * insertInit has to come first.
     */
    public void updateInit (String file, int time) {     // atualizar dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("time", time);

        db.update("init", dados, "file = ?", new String[]{file});

    }

    /**
     * The cover bytes go into the blob column and come back through getBlob in searchInfo.
     */
    public void insertInfo (String file, String name, byte[] cover) {     // inserir dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("name", name);
        dados.put("cover", cover);

        db.insert("info", null, dados);

    }

    public void insertFavChap (String file, String name, int time) {     // inserir dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("name", name);
        dados.put("time", time);

        db.insert("favchap", null, dados);

    }

    public void updateFavChap (String file, String name, int time) {     // atualizar dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);
        dados.put("name", name);
        dados.put("time", time);

        // A favourite chapter is keyed by file and name, as in removeFavChap, so only its time
        // changes.
        db.update("favchap", dados, "file = ? AND name = ?", new String[]{file, name});

    }

    /**
     * Returns favourite chapters sorted by name. Reading also prunes the table, because a row
     * whose file no longer exists is deleted and left out of the list.
     */
    public List<MainActivity.FavChap> searchFavChap  () {

        List<MainActivity.FavChap> favsList = new ArrayList<>();
        String[] colunas = {"file","name","time"};

        Cursor cursor = db.query("favchap", colunas, "",null, null, null, "name asc", null);

        // The count check keeps the do-while from reading a row out of an empty cursor.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {

                MainActivity.FavChap favChap = new MainActivity.FavChap();
                // Columns are read by their position in colunas: 0 is file, 1 is name, 2 is time.
                File ffile = new File(cursor.getString(0));

                if (!ffile.exists()){
                    removeFavChap(ffile.getAbsolutePath(),cursor.getString(1));
                } else {
                    favChap.setFile(cursor.getString(0));
                    favChap.setTitle(cursor.getString(1));
                    favChap.setTime(cursor.getInt(2));

                    favsList.add(favChap);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();
        return favsList;

    }

    public void removeFavChap(String fullPath, String title) {

        String stringSeparada[] = {fullPath, title};
        String whereClause = "file = ? AND name = ?";

        db.delete("favchap", whereClause, stringSeparada);

    }

    /**
     * No check for an existing row, so adding the same path twice stores two rows, and
     * removeFavFile deletes both because it matches on file alone.
     */
    public void insertFavFile (String file) {     // inserir dados no banco de dados

        ContentValues dados = new ContentValues();
        dados.put("file", file);

        db.insert("favfile", null, dados);

    }

    /**
     * The title is the last path segment, so a stored path /sdcard/a/b.mp4 gives the title b.mp4.
     * Paths that no longer exist are deleted and skipped.
     */
    public List<MainActivity.FavFile> searchFavFile  () {

        List<MainActivity.FavFile> favFiles = new ArrayList<>();
        String[] colunas = {"file"};

        Cursor cursor = db.query("favfile", colunas, "",null, null, null, null, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {
                MainActivity.FavFile favFile = new MainActivity.FavFile();
                File ffile = new File(cursor.getString(0));

                if (!ffile.exists()){
                    removeFavFile(ffile.getAbsolutePath());
                } else {
                    favFile.setFile(ffile.getAbsolutePath());
                    favFile.setTitle(ffile.getName());

                    favFiles.add(favFile);
                }

            } while (cursor.moveToNext());

        }

        cursor.close();
        return favFiles;

    }

    public void removeFavFile(String fullPath) {

        String stringSeparada[] = {fullPath};
        String whereClause = "file = ?";

        db.delete("favfile", whereClause, stringSeparada);

    }

    /**
     * With no matching row the FileInfo comes back empty; otherwise only the first row is copied
     * in.
     */
    public MainActivity.FileInfo searchInfo (String file) {

        String[] colunas = {"file","name","cover"};
        MainActivity.FileInfo fileInfo = new MainActivity.FileInfo();

        Cursor cursor = db.query("info", colunas, "file = ?", new String []{file}, null, null, "file asc", null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            fileInfo.setFile(cursor.getString(1));
            fileInfo.setCover(cursor.getBlob(2));

        }

        cursor.close();
        return fileInfo;

    }

    /**
     * Deletes every marker of the file in one call.
     */
    public void remove(String file) {

        String stringSeparada[] = {file};
        String whereClause = "file = ?";

        db.delete("marker", whereClause, stringSeparada);

    }

    public void removeInit (String file) {

        String stringSeparada[] = {file};
        String whereClause = "file = ?";

        db.delete("init", whereClause, stringSeparada);

    }

    /**
     * Takes the info rows whose file column equals the directory path. Each such row is deleted
     * when its name column equals the absolute path of an entry listed in that directory. Nothing
     * is deleted if the path is not a directory.
     */
    public void clearInfo (File dirPath) {

        String[] colunas = {"file","name","cover"};

        Cursor cursor = db.query("info", colunas, "file = ?", new String[]{dirPath.getAbsolutePath()}, null, null, "file asc", null);

        if (cursor.getCount() > 0 && dirPath.isDirectory()) {

            cursor.moveToFirst();

            do {

                String file = cursor.getString(1);

                for (int i = 0; i < dirPath.listFiles().length; ++i) {

                    if (dirPath.listFiles()[i].getAbsolutePath().equals(file)) {
                        db.delete("info", "file = ?", new String[]{file});
                        break;
                    }

                }

            } while (cursor.moveToNext());

        }

        cursor.close();

    }

    /**
     * Ordering by time ascending makes this return the smallest stored start time for the file, or
     * -1 when there is none.
     */
    public int searchInit (String file) {

        String[] colunas = {"file","time"};
        int initTime = -1;

        Cursor cursor = db.query("init", colunas, "file = ?", new String []{file}, null, null, "time asc", null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            initTime = cursor.getInt(1);

        }

        cursor.close();
        return initTime;

    }

    /**
     * Markers come back in ascending time; the MarkInfo constructor takes name, time, done flag
     * and colour in that order.
     */
    public List<VideoActivity.MarkInfo> search (String file) {

        List<VideoActivity.MarkInfo> markInfoList = new ArrayList<>();
        String[] colunas = {"file","name","time","markok","color"};

        Cursor cursor = db.query("marker", colunas, "file = ?", new String []{file}, null, null, "time asc", null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {

                VideoActivity.MarkInfo markInfo = new VideoActivity.MarkInfo(cursor.getString(1),cursor.getInt(2), cursor.getInt(3)==1, cursor.getString(4));
                markInfoList.add(markInfo);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return markInfoList;

    }

    /**
     * Returns -1 unless at least two markers of the file lie at or before actualTime, and also
     * when the entry to skip back to is an end entry with nothing before it.
     */
    public int timePrev(String file, int actualTime) {

        int pos = -1;
        String[] colunas = {"file","name","time","markok","color"};

        // With markers at 10 (flag 1), 20 (flag 0) and 30 (flag 1) and actualTime 35, the rows are
        // 10, 20 and 30. The last row is 30, stepping back lands on 20, whose flag is 0, so one
        // more step gives 10.
        Cursor cursor = db.query("marker", colunas, "file = ? and time <= ?", new String []{file,actualTime+""}, null, null, "time asc", null);

        cursor.moveToLast();

        if (cursor.getCount()>1) {

            // Skips the marker at or just before the current time, so going back moves past the
            // marker the position is already at.
            cursor.moveToPrevious();

            if (cursor.getInt(3)==0) {
                cursor.moveToPrevious();
            }

            if (!cursor.isBeforeFirst())
                pos = cursor.getInt(2);

        }

        cursor.close();
        return pos;

    }

    public int timeNext(String file, int actualTime) {

        int pos = -1;
        String[] colunas = {"file","name","time","markok","color"};

        // Only markers strictly after actualTime count. With markers at 40 (flag 0) and 50 (flag
        // 1) and actualTime 35, the first row's flag is 0, so the cursor steps to 50 and 50 is
        // returned. If only one marker lies ahead, the count check fails and -1 is returned.
        Cursor cursor = db.query("marker", colunas, "file = ? and time > ?", new String []{file,actualTime+""}, null, null, "time asc", null);

        cursor.moveToFirst();

        if (cursor.getCount()>1) {

            if (cursor.getInt(3)==0) {
                cursor.moveToNext();
            }

            pos = cursor.getInt(2);

        }

        cursor.close();
        return pos;

    }

}
