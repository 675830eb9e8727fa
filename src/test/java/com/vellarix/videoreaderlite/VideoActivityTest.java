/*
 * Drives VideoActivity through Robolectric with real test media and checks what the screen shows
 * and what the activity writes through DB. Each test builds the activity with start or open, which
 * give the shadow VideoView a 12000 ms duration between create and start. The tests then act
 * through clicks, menu items, dialog buttons, touch events on flPlayer or direct seeks on the
 * VideoView, and idle the main looper so that posted work runs. Marks and start positions are
 * seeded or read back with a fresh DB on the application context. Positions reached through the
 * activity's own seeks are asserted 20 ms past the target, so 3000 becomes 3020, while a resumed
 * saved position is asserted exactly.
 */
package com.vellarix.videoreaderlite;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VideoActivity, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Video with chapters; the assertions rely on its title and artist tags and on its second
     * chapter, "Dois", starting at 4000 ms with the next one at 8000 ms.
     */
    private static final String VIDEO = new File("src/test/resources/chapters.mkv").getAbsolutePath();
    /**
     * Video that the activity shows under its file name and without a chapter list; also used for
     * the mark limit.
     */
    private static final String PLAIN = new File("src/test/resources/plain.mkv").getAbsolutePath();
    /**
     * A WAV file, so there is no video stream and no frame rate in its metadata.
     */
    private static final String SILENCE = new File("src/test/resources/silence.wav").getAbsolutePath();
    /**
     * Fed to the shadow VideoView: fast forward stops at it, and the seek bar's percentages scale
     * by it.
     */
    private static final int DURATION = 12000;
    /**
     * Colours of marks A and B; the overlay takes BLUE while the position is inside B.
     */
    private static final String RED = "#F44336";
    private static final String BLUE = "#03A9F4";

    /**
     * Set anew by every start, so a second start within one test replaces all three.
     */
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private VideoView videoView;

    /** Plays the host's part for content URIs: MediaStore's DATA column names the plain video. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row holding PLAIN, whatever the URI or selection, so any
         * content URI resolves to the plain video.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{PLAIN});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The duration goes in after create but before start and resume, so it is in place when
     * playback begins.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(VideoActivity.class, intent).create();
        activity = controller.get();
        videoView = view(R.id.videoView);
        // A real player reports the file's duration; the shadow reports 0 unless told.
        shadowOf(videoView).setDuration(DURATION);
        controller.start().resume().visible();
    }

    /**
     * The 400 ms idle lets the opening playback stop on its own, leaving the video paused at 20
     * ms, as the first test and the pause test show.
     */
    private void open() {
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(VIDEO))));
        idle(400);
    }

    /**
     * Advances the main looper's clock so delayed posts due within ms run, such as the periodic
     * screen refresh.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private int position() {
        return videoView.getCurrentPosition();
    }

    /**
     * A new DB on each call, over the same database the activity writes.
     */
    private DB db() {
        return new DB(RuntimeEnvironment.getApplication());
    }

    /** Stores mark A (1000 to 3000, red) and mark B (5000 to 7000, blue) for the video. */
    private void twoMarks() {
        DB db = db();
        db.insert(VIDEO, new VideoActivity.MarkInfo("A", 1000, true, RED));
        db.insert(VIDEO, new VideoActivity.MarkInfo("", 3000, false, ""));
        db.insert(VIDEO, new VideoActivity.MarkInfo("B", 5000, true, BLUE));
        db.insert(VIDEO, new VideoActivity.MarkInfo("", 7000, false, ""));
    }

    /** Sends a touch event to flPlayer with one pointer per x. */
    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Every pointer shares y = 200 and its id equals its index, so only x tells the pointers
        // apart; the event's times are 0.
        view(R.id.flPlayer).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Clicks the toolbar menu item, then runs 20 rounds of a 50 ms idle plus computeScroll, one
     * second in all, to carry the drawer's slide to its end before asserting it is open.
     */
    private void openDrawer(int menuItem, int drawer) {
        shadowOf(activity).clickMenuItem(menuItem);
        DrawerLayout layout = view(R.id.chapterLayout);
        for (int i = 0; i < 20; i++) {
            idle(50);
            layout.computeScroll();
        }
        assertTrue(layout.isDrawerOpen(view(drawer)));
    }

    /**
     * Resource id of the drawable the button currently shows, which tells the play icon from the
     * pause icon.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Assumes a ColorDrawable background, as flMark and flMarkList have here.
     */
    private int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Idles after the click so that work the button's handler posts has run before the test
     * checks.
     */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue, or null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void fileUriShowsTitleArtistPlaysThenPauses() {
        // Before any idling the video plays; 400 ms later it has paused. The toolbar title joins
        // the title and artist tags with " - ".
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(VIDEO))));
        assertEquals("Teste - Vellarix", ((Toolbar) view(R.id.vvToolbar)).getTitle().toString());
        assertEquals(VIDEO, shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());
        idle(400);
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void contentUriResolvedThroughMediaStoreUntitledFileWithoutChapters() {
        // Registers Media under MediaStore's authority, so the activity's query for the content
        // URI reaches it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/7")));
        assertEquals(PLAIN, shadowOf(videoView).getVideoPath());
        assertEquals("plain.mkv", ((Toolbar) view(R.id.vvToolbar)).getTitle().toString());
        // With no chapters the chapter list is hidden.
        assertEquals(View.GONE, view(R.id.chaptersList).getVisibility());

        // A file with no frame rate in its metadata still opens.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(SILENCE))));
        assertEquals("silence.wav", ((Toolbar) view(R.id.vvToolbar)).getTitle().toString());
    }

    @Test
    public void extrasSeekToTimeInitOrResumeSavedPosition() {
        // TIME_INIT 3000 seeks to 3020; TIME_INIT -1 makes the activity use the position saved in
        // DB instead.
        Intent intent = new Intent().putExtra("FILE_PATH", VIDEO).putExtra("TIME_INIT", 3000);
        start(intent);
        assertEquals(3020, position());

        db().insertInit(VIDEO, 6000);
        start(intent.putExtra("TIME_INIT", -1));
        assertEquals(6000, position());
    }

    @Test
    public void pauseInsertsThenUpdatesThePosition() {
        open();
        // The first pause finds no saved row, so it stores 20, the position open leaves.
        controller.pause();
        assertEquals(20, db().searchInit(VIDEO));
        controller.resume();
        videoView.seekTo(6000);
        controller.pause();
        // A second row would leave the smaller time of 20 in front.
        assertEquals(6000, db().searchInit(VIDEO));
    }

    @Test
    public void playPauseFastForwardRewindAndSeekBar() {
        open();
        view(R.id.play).performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.play));
        view(R.id.play).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.play));

        View ffwd = view(R.id.ffwd), rew = view(R.id.rew);
        // Each fast forward adds 5000 and stops at DURATION: 20, 5020, 10020, then 12000. Each
        // rewind takes away 5000 and stops at 0: 7000, 2000, then 0.
        ffwd.performClick();
        assertEquals(5020, position());
        ffwd.performClick();
        ffwd.performClick();
        assertEquals(DURATION, position());
        rew.performClick();
        assertEquals(DURATION - 5000, position());
        rew.performClick();
        rew.performClick();
        assertEquals(0, position());

        SeekBar bar = view(R.id.progressBar);
        float x = bar.getWidth() / 2f;
        // A tap at the bar's middle should land near 50 %; the position is then progress percent
        // of DURATION, so 50 would give 6000.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
        assertTrue(bar.getProgress() > 30 && bar.getProgress() < 70);
        assertEquals(DURATION * bar.getProgress() / 100, position());
    }

    @Test
    public void refreshShowsProgressTimesIconChapterMarkAndOverlay() {
        twoMarks();
        open();
        // 6000 of 12000 ms gives progress 50; inside B (5000 to 7000) the overlay takes B's
        // colour, and row 1 of both lists is drawn in black.
        videoView.seekTo(6000);
        idle(100);
        assertEquals(50, ((SeekBar) view(R.id.progressBar)).getProgress());
        assertEquals("00:06", ((TextView) view(R.id.tvTime)).getText().toString());
        assertEquals("00:12", ((TextView) view(R.id.tvTotalTime)).getText().toString());
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s.
        assertEquals("1:02:05", activity.videoTime(3725000));
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.play));
        ListView chapters = view(R.id.chaptersList), marks = view(R.id.markersList);
        TextView chapter = (TextView) chapters.getAdapter().getView(1, null, chapters);
        assertEquals(Color.BLACK, chapter.getCurrentTextColor());
        View mark = marks.getAdapter().getView(1, null, marks);
        assertEquals(Color.BLACK, ((TextView) mark.findViewById(R.id.tvMark)).getCurrentTextColor());
        assertEquals(Color.parseColor(BLUE), background(view(R.id.flMark)));

        // 4000 lies between A and B, so the overlay goes transparent.
        videoView.seekTo(4000);
        idle(100);
        assertEquals(Color.TRANSPARENT, background(view(R.id.flMark)));

        // The refresh ends with the activity.
        controller.pause().stop().destroy();
        // A running refresh would show 00:09 after this seek; tvTime keeping 00:04 is the check.
        videoView.seekTo(9000);
        idle(200);
        assertEquals("00:04", ((TextView) view(R.id.tvTime)).getText().toString());
    }

    @Test
    public void chaptersDrawerButtonsAndSwipes() {
        open();
        openDrawer(R.id.action_list_chapters, R.id.llChapters);
        ListView list = view(R.id.chaptersList);
        assertEquals("Dois", ((TextView) list.getChildAt(1)).getText().toString());
        // Row 1 is chapter "Dois", which starts at 4000 ms and is reached as 4020.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(4020, position());

        // next and prev step whole chapters, from 4020 to 8020 and back.
        view(R.id.next).performClick();
        assertEquals(8020, position());
        view(R.id.prev).performClick();
        assertEquals(4020, position());
        // A one-finger swipe to the left (200 to 100) acts as next, a swipe to the right as prev.
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(8020, position());
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 200);
        assertEquals(4020, position());
    }

    @Test
    public void liteDialogOpensTheStoreTheInstallerDecides() {
        open();
        ListView list = view(R.id.chaptersList);
        // null leaves the installer unset; the other two are set before their long click. Each
        // installer has its own store link, the last one an empty URI.
        String[] installers = {null, "com.amazon.venezia", "com.sec.android.app.samsungapps"};
        String[] links = {"https://play.google.com/store/apps/details?id=com.vellarix.videoreader",
                "amzn://apps/android?p=com.vellarix.videoreader", ""};
        for (int i = 0; i < installers.length; i++) {
            if (installers[i] != null)
                activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installers[i]);
            // A long click on the first chapter row opens the dialog, whose positive button starts
            // a view intent for the link.
            list.getChildAt(0).performLongClick();
            click(AlertDialog.BUTTON_POSITIVE);
            assertEquals(Uri.parse(links[i]), nextStarted().getData());
        }
        list.getChildAt(0).performLongClick();
        // nextStarted already took each earlier intent in the loop, so null here means the
        // negative button started nothing.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted());
    }

    @Test
    public void tapsOpenAndCloseAMarkStoredOnDestroy() {
        open();
        // swMark shows the mark overlay flMark.
        view(R.id.swMark).performClick();
        View flMark = view(R.id.flMark);
        assertEquals(View.VISIBLE, flMark.getVisibility());
        videoView.seekTo(2000);
        // With no mark open, a tap on flMark opens the popup for a name and colour; OK with a
        // colour chosen opens the mark at the current position.
        flMark.performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.etMarkName)).setText("Gol");
        popup.findViewById(R.id.rbColor2).performClick();
        popup.findViewById(R.id.bNewMarkOk).performClick();
        idle(100);

        // A second tap, after moving on, closes the mark with an end entry.
        videoView.seekTo(4000);
        idle(100);
        flMark.performClick();
        idle(100);
        controller.pause().stop().destroy();
        // Marks are read only after destroy. The start is stored at 2020 with color_2's string,
        // and the end entry is asserted at 8020, written as 9020 - 1000.
        List<VideoActivity.MarkInfo> marks = db().search(VIDEO);
        assertEquals(2, marks.size());
        assertEquals("Gol", marks.get(0).getName());
        assertEquals(2020, marks.get(0).getTime());
        assertEquals(activity.getString(R.string.color_2), marks.get(0).getColor());
        assertFalse(marks.get(1).isMarkOk());
        assertEquals(9020 - 1000, marks.get(1).getTime());
    }

    @Test
    public void finishedMarkRemovedNoColourAddsNothingCancelClosesLimitStays() {
        twoMarks();
        open();
        View flMark = view(R.id.flMark);
        videoView.seekTo(6000);
        idle(100);
        // A tap inside the finished mark B (5000 to 7000) removes both its entries at once,
        // leaving A's two of the four seeded.
        flMark.performClick();
        assertEquals(2, db().search(VIDEO).size());

        // At 500 ms, before any mark, a tap opens the popup; OK with no colour chosen closes it
        // and adds nothing, and Cancel closes it too.
        videoView.seekTo(500);
        idle(100);
        flMark.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.bNewMarkOk).performClick();
        assertFalse(popup.isShowing());
        idle(100);
        flMark.performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.bNewMarkCancel).performClick();
        assertFalse(popup.isShowing());
        idle(100);
        controller.pause().stop().destroy();
        assertEquals(2, db().search(VIDEO).size());

        // Twenty entries, alternating start and end every 100 ms, make ten marks on PLAIN; with
        // that many, a tap shows an alert whose message mentions "lite" and opens no popup.
        DB db = db();
        for (int i = 0; i < 20; i++)
            db.insert(PLAIN, new VideoActivity.MarkInfo("M", 100 * i, i % 2 == 0, i % 2 == 0 ? RED : ""));
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(PLAIN))));
        idle(400);
        view(R.id.flMark).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("lite"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void marksDrawerShowsSeeksAndRemoves() {
        twoMarks();
        open();
        openDrawer(R.id.action_list_markers, R.id.llMarkers);
        ListView list = view(R.id.markersList);
        // Rows are in time order, so row 0 is A and row 1 is B, whose colour box shows BLUE.
        View row = list.getChildAt(1);
        assertEquals("B", ((TextView) row.findViewById(R.id.tvMark)).getText().toString());
        assertEquals(Color.parseColor(BLUE), background(row.findViewById(R.id.flMarkList)));
        list.performItemClick(row, 1, 1);
        assertEquals(5020, position());

        // Confirming removal of row 0 deletes A's start and end, leaving B's 5000 and 7000 and one
        // row in the list.
        list.getChildAt(0).performLongClick();
        click(AlertDialog.BUTTON_POSITIVE);
        List<VideoActivity.MarkInfo> left = db().search(VIDEO);
        assertEquals(2, left.size());
        assertEquals(5000, left.get(0).getTime());
        assertEquals(7000, left.get(1).getTime());
        assertEquals(1, list.getAdapter().getCount());

        // Removing a mark that has no end entry yet leaves the next mark whole.
        db().insert(VIDEO, new VideoActivity.MarkInfo("C", 4000, true, RED));
        // C at 4000 sorts before B, so after reopening it is row 0 of the list.
        open();
        openDrawer(R.id.action_list_markers, R.id.llMarkers);
        ((ListView) view(R.id.markersList)).getChildAt(0).performLongClick();
        click(AlertDialog.BUTTON_POSITIVE);
        left = db().search(VIDEO);
        assertEquals(2, left.size());
        assertEquals(5000, left.get(0).getTime());
    }

    @Test
    public void previousNextMarkButtonsTwoFingerSwipesAndTap() {
        twoMarks();
        open();
        videoView.seekTo(6000);
        // From 6000, inside B, markPrev skips B's own start and goes to A, at 1020; progress still
        // reads 50, the value for 6000, since no idling has happened since.
        view(R.id.markPrev).performClick();
        assertEquals(1020, position());
        assertEquals(50, ((SeekBar) view(R.id.progressBar)).getProgress());
        view(R.id.markNext).performClick();
        assertEquals(5020, position());
        // With no mark after B, markNext leaves the position at 5020.
        view(R.id.markNext).performClick();
        assertEquals(5020, position());

        // Action codes for the second pointer: its index, 1, sits in the pointer-index bits.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointer2Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Both fingers moving 100 to the right go to the previous mark, 1020; both moving left go
        // to the next, 5020; no movement counts as a tap and starts playback.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(pointer2Down, 100, 200);
        touch(pointer2Up, 200, 300);
        assertEquals(1020, position());
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(pointer2Down, 200, 300);
        touch(pointer2Up, 100, 200);
        assertEquals(5020, position());
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(pointer2Down, 200, 300);
        touch(pointer2Up, 200, 300);
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void tapHidesAndShowsToolbarAndControls() {
        open();
        View toolbar = view(R.id.vvToolbar), controls = view(R.id.controlsView);
        // Unequal heights keep the two translation checks from passing with the values swapped.
        assertTrue(toolbar.getHeight() != controls.getHeight());
        // A tap with no movement hides the bars: the toolbar slides up by its height and fades to
        // 0, and the controls slide down by theirs. The second tap brings them back, and
        // idle(1000) lets each animation finish.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        idle(1000);
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0);
        assertEquals(controls.getHeight(), controls.getTranslationY(), 0);
        assertEquals(0, toolbar.getAlpha(), 0);
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        idle(1000);
        assertEquals(0, toolbar.getTranslationY(), 0);
        assertEquals(1, controls.getAlpha(), 0);
    }

    @Test
    public void upClosesTheActivity() {
        open();
        // The home (Up) item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
