/*
 * Checks DB on the Robolectric application context: marks per file with their previous and next
 * look-ups, saved start positions, favourite chapters and files, and file info rows. Each test
 * builds its own DB. The favourite and info tests make real files in a TemporaryFolder, because a
 * search drops rows whose file is missing. The first test opens the database raw through DBCore to
 * check the tables and to force a version change.
 */
package com.vellarix.videoreaderlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data layer: DB over the tables that DBCore creates. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

    /**
     * Gives each test a fresh folder, deleted afterwards, for the files that the favourite and
     * info tests need to exist.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Start entries carry the name "m" plus the time and a red colour, so mark(1000, true) is
     * named "m1000"; end entries carry an empty name and colour.
     */
    private static VideoActivity.MarkInfo mark(int time, boolean start) {
        return new VideoActivity.MarkInfo(start ? "m" + time : "", time, start, start ? "#FF0000" : "");
    }

    @Test
    public void tablesCreatedOnFirstUseAndRecreatedOnVersionChange() {
        // Constructing DB alone must create all five tables.
        new DB(context);
        SQLiteDatabase raw = new DBCore(context).getReadableDatabase();
        Cursor tables = raw.rawQuery("select name from sqlite_master where type = 'table' and name in "
                + "('marker', 'init', 'info', 'favchap', 'favfile')", null);
        assertEquals(5, tables.getCount());
        // The row is written straight in, then the version is set to 1 so the next DB sees a
        // different version; that DB returns -1 for f, so the row did not survive.
        raw.execSQL("insert into init (file, time) values (?, ?)", new Object[]{"f", 7});
        raw.setVersion(1);
        raw.close();

        assertEquals(-1, new DB(context).searchInit("f"));
    }

    @Test
    public void marksSearchRemoveTimePrevTimeNext() {
        DB db = new DB(context);
        // f gets A (start 1000, end 3000) and B (start 5000, end 7000), inserted out of order;
        // search returns them sorted by time and leaves out g's entry.
        db.insert("f", mark(5000, true));
        db.insert("f", mark(7000, false));
        db.insert("f", mark(1000, true));
        db.insert("f", mark(3000, false));
        db.insert("g", mark(2000, true));
        List<VideoActivity.MarkInfo> marks = db.search("f");
        assertEquals(4, marks.size());
        assertEquals(1000, marks.get(0).getTime());
        assertEquals("m1000", marks.get(0).getName());
        assertTrue(marks.get(0).isMarkOk());
        assertEquals(7000, marks.get(3).getTime());

        // Inside B, the previous mark skips B's own start and A's end.
        assertEquals(1000, db.timePrev("f", 6000));
        // From 8000, past B's end, the previous mark is B's start; from 1500, inside A, nothing
        // comes earlier, so -1.
        assertEquals(5000, db.timePrev("f", 8000));
        assertEquals(-1, db.timePrev("f", 1500));
        // An end entry with nothing before it is no mark to go back to.
        db.insert("h", mark(1000, false));
        db.insert("h", mark(2000, true));
        assertEquals(-1, db.timePrev("h", 2500));
        // Inside A, the next mark skips A's end.
        assertEquals(5000, db.timeNext("f", 2000));
        // From 0 the next mark is A's start; from 6000, inside B, no mark follows, so -1.
        assertEquals(1000, db.timeNext("f", 0));
        assertEquals(-1, db.timeNext("f", 6000));

        // remove clears only f's entries; g keeps its one.
        db.remove("f");
        assertTrue(db.search("f").isEmpty());
        assertEquals(1, db.search("g").size());
    }

    @Test
    public void startPosition() {
        DB db = new DB(context);
        assertEquals(-1, db.searchInit("f"));
        db.insertInit("f", 900);
        // With two rows for one file, searchInit gives the smaller time, 300.
        db.insertInit("f", 300);
        assertEquals(300, db.searchInit("f"));
        // updateInit changes every row of f: had it changed only the 300 row, the other row's 900
        // would be the smaller and be returned.
        db.updateInit("f", 1200);
        assertEquals(1200, db.searchInit("f"));
        // After removeInit no row is left, so the result is back to -1.
        db.removeInit("f");
        assertEquals(-1, db.searchInit("f"));
    }

    @Test
    public void favouriteChaptersByNameMissingFilesPruned() throws IOException {
        DB db = new DB(context);
        String file = folder.newFile("a.mkv").getAbsolutePath();
        String other = folder.newFile("b.mkv").getAbsolutePath();
        File missing = new File(folder.getRoot(), "gone.mkv");
        db.insertFavChap(file, "Zeta", 100);
        db.insertFavChap(other, "Alfa", 200);
        // This row points at a file that does not exist.
        db.insertFavChap(missing.getAbsolutePath(), "Beta", 300);

        // Results come sorted by title, Alfa before Zeta, and the missing file's row is left out.
        List<MainActivity.FavChap> chaps = db.searchFavChap();
        assertEquals(2, chaps.size());
        assertEquals("Alfa", chaps.get(0).title);
        assertEquals(other, chaps.get(0).file);
        assertEquals(200, chaps.get(0).time);
        // The missing file's row was deleted, not just skipped.
        assertTrue(missing.createNewFile());
        assertEquals(2, db.searchFavChap().size());

        // updateFavChap picks its row by file and title, so only Meio's time changes; removing
        // Alfa then leaves Meio and Zeta, still in title order.
        db.insertFavChap(file, "Meio", 120);
        db.updateFavChap(file, "Meio", 150);
        db.removeFavChap(other, "Alfa");
        chaps = db.searchFavChap();
        assertEquals(2, chaps.size());
        assertEquals("Meio", chaps.get(0).title);
        assertEquals(150, chaps.get(0).time);
        // The file's other favourite chapter keeps its own name and time.
        assertEquals("Zeta", chaps.get(1).title);
        assertEquals(100, chaps.get(1).time);
    }

    @Test
    public void favouriteFilesTitledByNameMissingFilesPruned() throws IOException {
        DB db = new DB(context);
        String file = folder.newFile("a.mkv").getAbsolutePath();
        File missing = new File(folder.getRoot(), "gone.mkv");
        db.insertFavFile(file);
        db.insertFavFile(missing.getAbsolutePath());

        List<MainActivity.FavFile> files = db.searchFavFile();
        assertEquals(1, files.size());
        assertEquals(file, files.get(0).file);
        // The title is the file's name without its folder.
        assertEquals("a.mkv", files.get(0).title);
        // Creating the missing file afterwards does not bring its row back, so the first search
        // deleted it.
        assertTrue(missing.createNewFile());
        assertEquals(1, db.searchFavFile().size());

        db.removeFavFile(file);
        assertTrue(db.searchFavFile().isEmpty());
    }

    @Test
    public void fileInfoSearchAndClear() throws IOException {
        DB db = new DB(context);
        // No match gives a FileInfo with null fields rather than null.
        MainActivity.FileInfo none = db.searchInfo("x");
        assertNull(none.file);
        assertNull(none.cover);

        String dir = folder.getRoot().getAbsolutePath();
        String child = folder.newFile("a.mkv").getAbsolutePath();
        // Rows are looked up by their first argument: the child's own row gives {2, 3}, not the
        // folder's {1}.
        db.insertInfo(dir, child, new byte[]{1});
        db.insertInfo(child, "a", new byte[]{2, 3});
        assertArrayEquals(new byte[]{2, 3}, db.searchInfo(child).cover);

        // Clearing the folder also removes the row of the file inside it.
        db.clearInfo(folder.getRoot());
        assertNull(db.searchInfo(child).cover);
    }
}
