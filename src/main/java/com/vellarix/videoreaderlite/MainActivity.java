/*
 * Three plain row holders, filled field by field through their setters; DB's search methods return
 * them, and callers such as DBTest read the package-private fields directly.
 */
package com.vellarix.videoreaderlite;

/**
 * Holds the rows that DB reads from the favchap, favfile and info tables.
 */
public class MainActivity {

    public static class FavChap {
        String file;
        String title;
        /**
         * Read back by searchFavChap as stored; the tests store the same values they later assert,
         * such as 200 for Alfa.
         */
        int time;

        public void setFile(String file) {
            this.file = file;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }

    public static class FavFile {
        String file;
        String title;

        public void setFile(String file) {
            this.file = file;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public static class FileInfo {
        String file;
        /**
         * Stays null, like file, when searchInfo finds no row for the path.
         */
        byte[] cover;

        public void setFile(String file) {
            this.file = file;
        }

        public void setCover(byte[] cover) {
            this.cover = cover;
        }
    }
}
