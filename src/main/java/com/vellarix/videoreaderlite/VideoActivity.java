/*
 * Plays a local video file full screen, with chapter navigation read from the file's metadata and
 * colored markers stored per file path through DB. onCreate gets the path from the launching
 * intent, reads the duration, title and chapters through FFmpegMediaMetadataRetriever, wires the
 * buttons and touch gestures, loads the markers and starts a 100 ms refresh loop in
 * updateChapterList that redraws progress, times, mark color and list highlights. Markers live in
 * the shared infos list, where a markOk entry opens a colored span and a non-markOk entry closes
 * it. Chapter and marker jumps go through smartSeekTo, which rescales metadata times to the
 * player's own duration. onPause stores the resume position and onDestroy writes the markers back.
 */
package com.vellarix.videoreaderlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Holds the state shared by onCreate's listeners, the refresh loop and the navigation methods, so
 * a field changed in one place is seen by all of them on the main thread.
 */
public class VideoActivity extends ActionBarActivity {
    /** postcondicoes:
     * tempo em miliseg
     * */
    private Context context;

    /**
     * X of the first pointer at touch start; the second pointer's X is reset to 0 on a one-finger
     * down, so 0 tells ACTION_UP that no second finger took part in the gesture.
     */
    private float motionXPosition = 0;
    private float motionX2Position = 0;

    /**
     * Cached lazily in setControllerVisibility; 0 means not yet read, because views report no
     * height before they are laid out.
     */
    private int controlsHeight;
    private int toolbarHeight;
    private int shortAnimTime;
    /**
     * Flipped by single-finger taps on the player to choose between hiding and showing the bars.
     */
    private boolean isControllerVisible = true;

    /**
     * Absolute file path of the video; when it stays null, nearly all setup in onCreate is
     * skipped, along with the saving in onPause and onDestroy.
     */
    private String src;
    /**
     * Start position in ms from the extras; -1 asks for the position saved in DB. When launched
     * through intent data it stays 0, so playback starts at 20 ms.
     */
    private int timeInit;

    /**
     * nChap is found by probing chapter indices in onCreate; realDuration is the metadata duration
     * in ms, the denominator smartSeekTo uses to rescale times.
     */
    private int nChap;
    private int realDuration;
    private double frameRate;

    /**
     * colors holds ten color strings from resources, indexed to match the radio buttons rbColor0
     * to rbColor9 of the add-mark popup.
     */
    private String[] chapters;
    private String[] colors;

    /**
     * Color int now shown on flMark; it equals the transparent color whenever the refresh loop
     * finds no open mark before the current position, and the flMark click uses that to choose
     * between opening and closing a mark.
     */
    private int actualMarkRes;

    private Bundle extras;

    private Toolbar vvToolbar;

    private LinearLayout controlsView;

    private VideoView videoView;

    private DrawerLayout chapterLayout;
    private LinearLayout llChapter;
    private LinearLayout llMarker;
    private ChapterListAdapter chapterAdapter;
    private MarkerListAdapter markerAdapter;

    private ListView chaptersView;
    private ListView markersView;
    /**
     * Kept open for the whole activity, because chapter start and end times are read from it again
     * on every refresh tick and every jump; released in onDestroy.
     */
    private FFmpegMediaMetadataRetriever retriever;
    /**
     * Handler of the refresh loop; updateChapterList replaces it on each tick, so onDestroy always
     * cancels the latest one.
     */
    private Handler handler;

    private SeekBar progressBar;
    private TextView tvTime;
    private TextView tvTotalTime;
    private FrameLayout flPlayer;
    private FrameLayout flMark;

    private ImageButton play;
    private ImageButton prev;
    private ImageButton next;
    private ImageButton ffwd;
    private ImageButton rew;

    private ImageButton markPrev;
    private ImageButton markNext;

    private DB db;
    /**
     * Marker entries shared by the listeners and the refresh loop; it starts empty so the refresh
     * loop and flMark can use it even when no file was loaded.
     */
    private List<MarkInfo> infos;

    private SwitchCompat swMark;

    /**
     * Setup runs in a fixed order: resolve src, inflate the layout, look up views, then, only with
     * a path, load metadata, chapters and markers, start the refresh loop and seek to the start
     * position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        extras = getIntent().getExtras();
        infos = new ArrayList<>();

        // Loaded once so the popup and new markers can index a color by radio button number.
        colors = new String[]{getResources().getString(R.string.color_0),getResources().getString(R.string.color_1),
                getResources().getString(R.string.color_2),getResources().getString(R.string.color_3),getResources().getString(R.string.color_4),
                getResources().getString(R.string.color_5),getResources().getString(R.string.color_6),getResources().getString(R.string.color_7),
                getResources().getString(R.string.color_8),getResources().getString(R.string.color_9)};

        Uri data = getIntent().getData();
        if(data != null) { //caso seja chamado por outro app
            // A content URI is turned into a file path through the MediaStore DATA column of the
            // first row, because both VideoView and the retriever are given a path string; other
            // schemes use the URI path directly.
            if (getIntent().getScheme().equals("content")) {
                Cursor cursor = null;
                try {
                    String[] proj = { MediaStore.Video.Media.DATA };
                    cursor = this.getContentResolver().query(data, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    cursor.moveToFirst();
                    src = cursor.getString(column_index);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else
                src = data.getPath();
        }else if (extras != null){ //caso seja chamado por este app
            src = extras.getString("FILE_PATH");
            timeInit = extras.getInt("TIME_INIT"); //em miliseg
        }

        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.activity_video);

        vvToolbar = (Toolbar) findViewById(R.id.vvToolbar);
        controlsView = (LinearLayout) findViewById(R.id.controlsView);
        videoView = (VideoView) findViewById(R.id.videoView);
        chapterLayout = (DrawerLayout) findViewById(R.id.chapterLayout);
        flPlayer = (FrameLayout) findViewById(R.id.flPlayer);
        llChapter = (LinearLayout) findViewById(R.id.llChapters);
        llMarker = (LinearLayout) findViewById(R.id.llMarkers);
        chaptersView = (ListView) findViewById(R.id.chaptersList);
        markersView = (ListView) findViewById(R.id.markersList);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        flMark = (FrameLayout) findViewById(R.id.flMark);

        play = (ImageButton) findViewById(R.id.play);
        prev = (ImageButton) findViewById(R.id.prev);
        next = (ImageButton) findViewById(R.id.next);
        markPrev = (ImageButton) findViewById(R.id.markPrev);
        markNext = (ImageButton) findViewById(R.id.markNext);

        swMark = (SwitchCompat)findViewById(R.id.swMark);

        ffwd = (ImageButton) findViewById(R.id.ffwd);
        rew = (ImageButton) findViewById(R.id.rew);

        // flMark, the mark button, is only visible while the switch is on; INVISIBLE keeps its
        // space in the layout.
        swMark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    flMark.setVisibility(View.VISIBLE);
                else
                    flMark.setVisibility(View.INVISIBLE);
            }
        });

        // Progress is a percentage of the duration, and only user drags seek, so the refresh
        // loop's own setProgress calls do not trigger seeks. Example: duration 200000 ms and
        // progress 25 give seekTo(50000).
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b){
                    videoView.seekTo((int)((double)videoView.getDuration()*seekBar.getProgress()/100.));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks once more to the final thumb position when the drag ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo((int)((double)videoView.getDuration()*seekBar.getProgress()/100.));
                progressBar.setProgress(seekBar.getProgress());
            }
        });

        chapterLayout.setAnimation(new TranslateAnimation(0, 200, 0, 0));
        // A transparent scrim leaves the video fully visible behind an open drawer.
        chapterLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        // Created even without a file, so onDestroy can always release it.
        retriever = new FFmpegMediaMetadataRetriever();
        if(src != null) {

            videoView.setVideoPath(src);

            retriever.setDataSource(src);
            // Integer.parseInt throws if the duration is missing, because extractMetadata then
            // gives null. A file without a frame rate leaves frameRate at 0.
            realDuration = Integer.parseInt(retriever.extractMetadata("duration"));
            if(retriever.extractMetadata("framerate") != null)
                frameRate = Double.parseDouble(retriever.extractMetadata("framerate"));


            // The toolbar shows "title - artist" when both tags exist, only the title when the
            // artist is missing, and the file name when there is no title.
            if(retriever.extractMetadata("title") != null)
                vvToolbar.setTitle(retriever.extractMetadata("title") + (retriever.extractMetadata("artist") != null ? " - " + retriever.extractMetadata("artist") : ""));
            else
                vvToolbar.setTitle(new File(src).getName());


            // Chapters are 1-based in the retriever and counted by probing until a start time is
            // missing. Example: indices 1 to 3 have start times and 4 does not, so nChap is 3.
            nChap = 0;
            while (retriever.extractMetadataFromChapter("chapter_start_time", nChap+1) != null)
                nChap++;
            chapters = new String[nChap];
            for (int i = 0; i < nChap; i++)
                chapters[i] = retriever.extractMetadataFromChapter("title", i+1);

            chapterAdapter = new ChapterListAdapter(context,chapters);
            chaptersView.setAdapter(chapterAdapter);

            // Picks the chapter whose start-end range holds the current position; without a break,
            // the last matching chapter wins.
            for (int i = 0; i < nChap; i++) {
                if(videoView.getCurrentPosition() >= Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i + 1))
                        && videoView.getCurrentPosition() < Integer.parseInt(retriever.extractMetadataFromChapter("chapter_end_time", i + 1))) {
                    chapterAdapter.selectItem(i);
                }
            }
            // Starts the 100 ms refresh loop, which keeps running until onDestroy.
            updateChapterList();

            if(nChap == 0)
                chaptersView.setVisibility(View.GONE);

            // Chapter times come from metadata, so the jump goes through smartSeekTo to match the
            // player's time scale, and the drawer closes afterwards.
            chaptersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    chapterAdapter.selectItem(i);
                    smartSeekTo(Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i+1)));
                    chapterLayout.closeDrawer(llChapter);
                }
            });

            // A long press pauses playback and shows a dialog whose positive button opens an app
            // store page for another package.
            chaptersView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    chapterLayout.closeDrawer(llChapter);

                    if(videoView.isPlaying())
                        videoView.pause();

                    new AlertDialog.Builder(context)
                            .setTitle("Video Reader")
                            .setMessage("A Funcionalidade de adicionar faixas do vídeo às favoritas não está disponível na versão lite. Instale agora a versão completa para isso.")
                            .setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The URI depends on the installer name reported for this
                                    // package: with no installer, the installed package names are
                                    // checked for a substring; otherwise substrings of the
                                    // installer name choose between the default link, an
                                    // alternative URI and an empty one.
                                    String link = "https://play.google.com/store/apps/details?id=com.vellarix.videoreader";
                                    String installer = context.getPackageManager().getInstallerPackageName("com.vellarix.videoreaderlite");

                                    if(installer == null) {
                                        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
                                        for (PackageInfo p : apps) {
                                            if (p.packageName.contains("samsungapps")){
                                                link = "";
                                                break;
                                            }
                                        }
                                    }else if(installer.contains("amazon"))
                                        link = "amzn://apps/android?p=com.vellarix.videoreader";
                                    else if(installer.contains("samsung"))
                                        link = "";

                                    Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    // NEW_TASK is added because the intent is started through the
                                    // stored context.
                                    goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(goToAppstore);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    return true;
                }
            });

            // Toggles the player and its icon together; the refresh loop also resets the icon each
            // tick to match the player's real state.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView.isPlaying()) {
                        play.setImageResource(android.R.drawable.ic_media_play);
                        videoView.pause();
                    } else {
                        play.setImageResource(android.R.drawable.ic_media_pause);
                        videoView.start();
                    }
                }
            });
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toPrev();
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toNext();
                }
            });
            // Jumps 5 s forward, clamped to the end. Example: duration 60000 and position 57000
            // fail the 55000 check, so it seeks to 60000. These relative jumps use the player's
            // own clock, so they skip smartSeekTo.
            ffwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView.getCurrentPosition() < videoView.getDuration() - 5000)
                        videoView.seekTo(videoView.getCurrentPosition() + 5000);
                    else
                        videoView.seekTo(videoView.getDuration());
                }
            });
            // Jumps 5 s back, clamped to 0; at position 3000 it seeks to 0.
            rew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoView.getCurrentPosition() > 5000)
                        videoView.seekTo(videoView.getCurrentPosition() - 5000);
                    else
                        videoView.seekTo(0);
                }
            });
            markPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toMarkPrev();
                }
            });
            markNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toMarkNext();
                }
            });

            // Markers are loaded for this path. The adapter shows only markOk entries, and
            // selectItem(-1) starts with no row highlighted.
            db = new DB(this);
            infos = db.search(src);
            markerAdapter = new MarkerListAdapter(context, infos);
            markersView.setAdapter(markerAdapter);
            markerAdapter.selectItem(-1);

            // The list position counts only markOk entries, so it is mapped back to an index in
            // infos by counting them. Example: infos [A ok, end, B ok, end] and i = 1: aux reaches
            // 1 at j = 2, so marker B is chosen.
            markersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    int aux = -1;
                    for (int j = 0; j < infos.size(); j++) {
                        if(infos.get(j).isMarkOk())
                            aux++;

                        if(aux == i) {
                            markerAdapter.selectItem(aux);
                            smartSeekTo(infos.get(j).getTime());
                            break;
                        }
                    }
                    chapterLayout.closeDrawer(llMarker);
                }
            });

            // The same mapping finds the tapped marker; its closing entry, if it comes right
            // after, is removed with it.
            markersView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    new AlertDialog.Builder(context)
                            .setTitle("Remover")
                            .setMessage("Deseja remover este marcador?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    int aux = -1;
                                    for (int j = 0; j < infos.size(); j++) {
                                        if(infos.get(j).isMarkOk())
                                            aux++;

                                        if(aux == i) {
                                            if(infos.size()>j+1 && !infos.get(j+1).isMarkOk())
                                                infos.remove(j+1);
                                            infos.remove(j);

                                            // Storage rule used throughout: delete every row for
                                            // the path, insert each entry again, then reload, so
                                            // infos holds the list as the database returns it and
                                            // the adapter is rebuilt from that.
                                            db.remove(src);
                                            for (int k = 0; k < infos.size(); k++)
                                                db.insert(src, infos.get(k));
                                            infos = db.search(src);
                                            markerAdapter.updateItems(infos);
                                            break;
                                        }
                                    }
                                    chapterLayout.closeDrawer(llMarker);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int id) {
                                }
                            })
                            .show();
                    return true;
                }
            });

            // -1 resumes from the position onPause saved; any other value is used as given, offset
            // by 20 ms as in smartSeekTo.
            if(timeInit == -1) {
                videoView.seekTo(db.searchInit(src));
            }else
                videoView.seekTo(timeInit+20);
            // Playback runs for 400 ms and is then paused, so the activity opens paused near the
            // start position instead of playing.
            videoView.start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.pause();
                }
            },400);
        }
        // The toolbar becomes the action bar with an up arrow, which onOptionsItemSelected handles
        // by finishing.
        setSupportActionBar(vvToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A transparent button means no mark is open here, so a press starts one; otherwise the
        // press ends or removes the open mark. Either way, the list is stored again at the end.
        flMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(actualMarkRes == getResources().getColor(android.R.color.transparent)) {

                    // The limit counts every entry in infos, closing entries included, so ten
                    // closed marks already reach it.
                    if(infos.size() < 20) {
                        // The first color is shown at once, before the user picks one in the
                        // popup.
                        v.setBackgroundColor(Color.parseColor(colors[0]));
                        actualMarkRes = Color.parseColor(colors[0]);
                        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                        // Playback is paused while the popup is open; both popup buttons start it
                        // again.
                        if (videoView.isPlaying())
                            videoView.pause();

                        // The popup is focusable, so the name field can take keyboard input.
                        final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.add_mark_dialog, null, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_transparency));
                        pw.showAtLocation(videoView, Gravity.CENTER, 0, 0);

                        final Button bNewMarkOk = (Button) pw.getContentView().findViewById(R.id.bNewMarkOk);
                        Button bNewMarkCancel = (Button) pw.getContentView().findViewById(R.id.bNewMarkCancel);
                        final EditText etMarkName = (EditText) pw.getContentView().findViewById(R.id.etMarkName);
                        final RadioGroup rgColors = (RadioGroup) pw.getContentView().findViewById(R.id.rgColors);

                        bNewMarkOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The checked radio button is matched to its color index by
                                // resource id name. With nothing checked, no mark is added and the
                                // popup just closes.
                                for (int i = 0; i < colors.length; i++) {
                                    final int ii = i;
                                    if (getResources().getIdentifier("rbColor" + i, "id", getApplicationContext().getPackageName()) == rgColors.getCheckedRadioButtonId()) {
                                        smartSeekTo(videoView.getCurrentPosition());
                                        // The add is posted to the main thread queue, so it runs
                                        // after this click handler returns and records the
                                        // position the player reports at that moment.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                infos.add(new MarkInfo(etMarkName.getText().toString(), videoView.getCurrentPosition(),true, colors[ii]));
                                            }
                                        });
                                        break;
                                    }
                                }
                                videoView.start();
                                pw.dismiss();
                            }
                        });

                        bNewMarkCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                videoView.start();
                                pw.dismiss();
                            }
                        });
                    }else{
                        // Shown when the 20-entry limit is reached; it offers the same store page
                        // as the chapter long press.
                        new AlertDialog.Builder(context)
                                .setTitle("Video Reader")
                                .setMessage("Numero máximo de marcadores da versão lite. Instale agora a versão completa para ter marcadores ilimitados.")
                                .setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String link = "https://play.google.com/store/apps/details?id=com.vellarix.videoreader";
                                        String installer = context.getPackageManager().getInstallerPackageName("com.vellarix.videoreaderlite");

                                        if(installer == null) {
                                            List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
                                            for (PackageInfo p : apps) {
                                                if (p.packageName.contains("samsungapps")){
                                                    link = "";
                                                    break;
                                                }
                                            }
                                        }else if(installer.contains("amazon"))
                                            link = "amzn://apps/android?p=com.vellarix.videoreader";
                                        else if(installer.contains("samsung"))
                                            link = "";

                                        Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(goToAppstore);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }

                }else{
                    // Finds the nearest entry at or before the position and the nearest at or
                    // after it, with the search after it capped at the duration. Example: entries
                    // at 10000 (ok) and 30000 (end) with position 20000 give prevPosIt 0 and
                    // nextPosIt 1.
                    int position = videoView.getCurrentPosition();
                    int prevPos = 0,prevPosIt = -1,nextPos = videoView.getDuration(),nextPosIt = -1;
                    for (int i = 0; i < infos.size(); i++) {
                        if(infos.get(i).getTime() <= position && infos.get(i).getTime() >= prevPos){
                            prevPos = infos.get(i).getTime();
                            prevPosIt = i;
                        }
                        if(infos.get(i).getTime() >= position && infos.get(i).getTime() <= nextPos){
                            nextPos = infos.get(i).getTime();
                            nextPosIt = i;
                        }
                    }

                    // When the next entry is a closing one, the mark around the position already
                    // has an end, so the press deletes the whole mark: both its end and its start.
                    if(nextPosIt != -1 && !(infos.get(nextPosIt).isMarkOk())) {
                        infos.remove(nextPosIt);
                        infos.remove(prevPosIt);
                    } else {
                        // Otherwise the mark is ended: the player jumps 5 s ahead (clamped at the
                        // end), and 100 ms later a closing entry is added, so the end falls
                        // roughly 4 s after the press when both durations agree.
                        if (videoView.getCurrentPosition() < videoView.getDuration() - 5000)
                            smartSeekTo(videoView.getCurrentPosition() + 5000);
                        else
                            smartSeekTo(videoView.getDuration());

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // end-of-mark entry placed one second before the current position
                                infos.add(new MarkInfo("", videoView.getCurrentPosition()-1000, false, ""));
                            }
                        },100);
                    }

                    // The button goes back to the no-mark state; the next refresh tick recomputes
                    // it from infos.
                    v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    actualMarkRes = getResources().getColor(android.R.color.transparent);
                }

                    // Runs for every branch above, opening or closing, so each press is written to
                    // the database at once.
                    db.remove(src);
                    for (int i = 0; i < infos.size(); i++)
                        db.insert(src, infos.get(i));
                    infos = db.search(src);
                    markerAdapter.updateItems(infos);
            }
        });

        // One finger: a swipe of more than 48 px right goes to the previous chapter, left to the
        // next, and a shorter move toggles the bars. Two fingers: either finger moving more than
        // 48 px right or left jumps to the previous or next marker, and a still second finger
        // toggles playback.
        flPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        motionXPosition = motionEvent.getX(0);
                        motionX2Position = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        motionXPosition = motionEvent.getX(0);
                        motionX2Position = motionEvent.getX(1);
                        break;
                    case MotionEvent.ACTION_UP:
                        // After a two-finger gesture, motionX2Position is nonzero, so lifting the
                        // last finger does nothing more.
                        if(motionX2Position == 0){
                            if(motionEvent.getX(0) - motionXPosition > 48){ //48 eh a quantia de pixel no motionevent
                                toPrev();
                            }else if(motionXPosition - motionEvent.getX(0)  > 48){
                                toNext();
                            }else {
                                if (isControllerVisible)
                                    setControllerVisibility(false);
                                else
                                    setControllerVisibility(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if((motionEvent.getX(0)-motionXPosition) > 48 || (motionEvent.getX(1)-motionX2Position) > 48) {
                            toMarkPrev();
                        }else if((motionXPosition-motionEvent.getX(0)) > 48 || (motionX2Position-motionEvent.getX(1)) > 48) {
                            toMarkNext();
                        }else{
                            if(Math.abs(motionEvent.getX(1)-motionX2Position) <= 48){
                                if (videoView.isPlaying()) {
                                    videoView.pause();
                                } else {
                                    videoView.start();
                                }
                            }
                        }
                        break;
                }
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });
    }

    /**
     * Inflates the menu whose items open the chapter and marker drawers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    /**
     * Both lists are drawers of the same DrawerLayout, told apart by the panel passed to
     * openDrawer; the home branch finishes and still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_list_chapters) {
            chapterLayout.openDrawer(llChapter);
            return true;

        } else if(id == R.id.action_list_markers) {
            chapterLayout.openDrawer(llMarker);
            return true;

        } else if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current position as the resume point read in onCreate when timeInit is -1; a
     * negative searchInit result means no row exists yet, so one is inserted instead of updated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(src != null) {
            if (db.searchInit(src) < 0)
                db.insertInit(src, videoView.getCurrentPosition());
            else
                db.updateInit(src, videoView.getCurrentPosition());
        }
    }

    /**
     * Writes the markers back with the same delete-and-reinsert pattern used after each change.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(src != null) {
            db.remove(src);
            for (int i = 0; i < infos.size(); i++)
                db.insert(src, infos.get(i));
            // Ends the refresh loop, which would otherwise repost itself forever.
            handler.removeCallbacksAndMessages(null);
        }
        retriever.release();
    }

    /**
     * On API 13 and later, the bars fade and slide off screen: the controls move down by their
     * height and the toolbar up by its own. Older versions only hide the controls with GONE.
     */
    void setControllerVisibility(boolean isVisible) {
        isControllerVisible = isVisible;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Heights are read on first use, when the layout is in place; 0 means not yet cached.
            if(controlsHeight == 0) {
                controlsHeight = controlsView.getHeight();
            }
            if(toolbarHeight == 0) {
                toolbarHeight = vvToolbar.getHeight();
            }
            if(shortAnimTime == 0) {
                // Uses the platform's medium animation duration.
                shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            }

            controlsView.animate()
                    .alpha(isVisible ? 1 : 0)
                    .translationY(isVisible ? 0 : controlsHeight)
                    .setDuration(shortAnimTime);
            vvToolbar.animate()
                    .alpha(isVisible ? 1 : 0)
                    .translationY(isVisible ? 0 : -toolbarHeight)
                    .setDuration(shortAnimTime);
        } else {
            controlsView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each tick redraws progress and time labels, sets the mark button from the latest entry
     * before the position, syncs the play icon and highlights the current chapter and marker.
     */
    public void updateChapterList(){
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int actual = 0,actualInfo = -1;
                // Multiplied in long because 100 times a position of more than about six hours
                // overflows int. Example: position 30000 and duration 120000 give 25.
                long pbPos = 100*(long)videoView.getCurrentPosition()/videoView.getDuration();
                progressBar.setProgress((int)pbPos);

                tvTime.setText(videoTime(videoView.getCurrentPosition()));
                tvTotalTime.setText(videoTime(videoView.getDuration()));

                // Finds the latest entry strictly before the position; actual starts at 0, so an
                // entry at time 0 never qualifies.
                for (int i = 0; i < infos.size(); i++) {
                    if(infos.get(i).getTime() < videoView.getCurrentPosition() && infos.get(i).getTime() > actual) {
                        actual = infos.get(i).getTime();
                        actualInfo = i;
                    }
                }
                // A markOk entry means the position lies inside an open mark, so the button takes
                // that mark's color; a closing entry or no entry means transparent, which the
                // flMark click reads as no open mark.
                if(actualInfo >= 0) {
                    if(infos.get(actualInfo).isMarkOk()) {
                        flMark.setBackgroundColor(Color.parseColor(infos.get(actualInfo).getColor()));
                        actualMarkRes = Color.parseColor(infos.get(actualInfo).getColor());
                    }else{
                        flMark.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        actualMarkRes = getResources().getColor(android.R.color.transparent);
                    }
                }else{
                    flMark.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    actualMarkRes = getResources().getColor(android.R.color.transparent);
                }

                if (videoView.isPlaying())
                    play.setImageResource(android.R.drawable.ic_media_pause);
                else
                    play.setImageResource(android.R.drawable.ic_media_play);

                // Chapter ranges are moved 40 ms earlier, and the first match wins.
                for (int i = 0; i < nChap; i++) {
                    if(videoView.getCurrentPosition() >= Integer.parseInt(
                            retriever.extractMetadataFromChapter("chapter_start_time", i + 1))-40
                            && videoView.getCurrentPosition() < Integer.parseInt(
                            retriever.extractMetadataFromChapter("chapter_end_time", i + 1))-40) {
                        chapterAdapter.selectItem(i);
                        break;
                    }
                }

                // When the last entry is before the position, the highlight is that entry if it
                // opens a mark, with its list index counted among markOk entries only, and none
                // otherwise.
                if(infos.size() > 0) {
                    if (infos.get(infos.size() - 1).getTime() < videoView.getCurrentPosition()) {
                        if(infos.get(infos.size() - 1).isMarkOk()) {
                            int aux = 0;
                            for (int j = 0; j < infos.size()-1; j++)
                                if(infos.get(j).isMarkOk())
                                    aux++;
                            markerAdapter.selectItem(aux);
                        } else {
                            markerAdapter.selectItem(-1);
                        }
                    }

                    // Walks down from the end; each entry after the position rewrites the
                    // highlight from the entry just before it, so the lowest such entry decides.
                    // Example: [A ok 10000, end 20000, B ok 30000, end 40000] at 25000: i = 3
                    // selects B (1), then i = 2 finds the closing entry before it and sets -1.
                    for (int i = infos.size()-1; i > 0; i--) {
                        if(infos.get(i).getTime() > videoView.getCurrentPosition()) {
                            if(infos.get(i-1).isMarkOk()) {
                                int aux = 0;
                                for (int j = 0; j < i-1; j++)
                                    if(infos.get(j).isMarkOk())
                                        aux++;
                                markerAdapter.selectItem(aux);
                            }else{
                                markerAdapter.selectItem(-1);
                            }
                        }
                    }
                    // Before the first entry, no marker is highlighted.
                    if(infos.get(0).getTime() > videoView.getCurrentPosition())
                        markerAdapter.selectItem(-1);
                }

                // Each run posts the next one, so the refresh repeats every 100 ms on the main
                // thread until onDestroy.
                updateChapterList();
            }
        }, 100);
    }

    /**
     * Splits ms into hours, minutes and seconds, and shows hours only when nonzero. Example:
     * 3725000 gives "1:02:05"; 65000 gives "01:05".
     */
    public String videoTime(int t){
        int h = (int)(t/1000./3600);
        int m = (int)((t/1000.)%3600/60);
        int s = (int)(((t/1000.)%3600)%60);
        String video_time = h>0? h+":" : "";
        video_time += String.format("%02d", m)+":"+String.format("%02d", s);
        return video_time;
    }

    /**
     * Finds the chapter holding the position and, unless it is the last one, jumps to the start of
     * the next chapter. With no chapters, or a position outside every chapter, nothing happens.
     */
    public void toNext(){
        int position = videoView.getCurrentPosition();
        int chapPosStart;
        int chapPosEnd;
        for (int i = 0; i < nChap; i++) {
            chapPosStart = Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i + 1));
            chapPosEnd = Integer.parseInt(retriever.extractMetadataFromChapter("chapter_end_time", i + 1));
            if (position >= chapPosStart && position < chapPosEnd) {
                if(i != nChap-1) {
                    smartSeekTo(Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i + 2)));
                }
                // The bar is set from the position read before the jump; the next refresh tick
                // brings it up to date.
                long pbPos = 100 * (long) position / videoView.getDuration();
                progressBar.setProgress((int) pbPos);
                break;
            }
        }
    }

    /**
     * In the first chapter it restarts that chapter; otherwise it goes to the start of the one
     * before. Example: 0-based i = 2 seeks to the start time of metadata chapter 2.
     */
    public void toPrev(){
        int position = videoView.getCurrentPosition();
        int chapPosStart;
        int chapPosEnd;
        for (int i = 0; i < nChap; i++) {
            chapPosStart = Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i + 1));
            chapPosEnd = Integer.parseInt(retriever.extractMetadataFromChapter("chapter_end_time", i + 1));
            if (position >= chapPosStart && position < chapPosEnd) {
                if (i == 0)
                    smartSeekTo(chapPosStart);
                else
                    smartSeekTo(Integer.parseInt(retriever.extractMetadataFromChapter("chapter_start_time", i)));
                long pbPos = 100 * (long) position / videoView.getDuration();
                progressBar.setProgress((int) pbPos);
                break;
            }
        }
    }

    /**
     * Asks a new DB instance for the stored marker time before the position; -1 means there is
     * none and nothing moves.
     */
    public void toMarkPrev(){
        int position = videoView.getCurrentPosition();
        int time;
        DB db = new DB(context);
        time = db.timePrev(src,position);
        if(time != -1) {
            smartSeekTo(time);
            long pbPos = 100 * (long) position / videoView.getDuration();
            progressBar.setProgress((int) pbPos);
        }
    }

    /**
     * Same as toMarkPrev, but for the stored marker time after the position.
     */
    public void toMarkNext(){
        int position = videoView.getCurrentPosition();
        int time;
        DB db = new DB(context);
        time = db.timeNext(src,position);
        if(time != -1) {
            smartSeekTo(time);
            long pbPos = 100 * (long) position / videoView.getDuration();
            progressBar.setProgress((int) pbPos);
        }
    }

    /**
     * Rescales a metadata time to the player's duration, then adds 20 ms. Example: realDuration
     * 100000, player duration 99000 and time 50000 give seekTo(49520).
     */
    public void smartSeekTo(int time){
        time = (int)((double)time*videoView.getDuration()/realDuration);
        videoView.seekTo(time+20);
    }

    /**
     * Inner class so getView can use the activity's resources; selectedItem starts at 0, so the
     * first chapter is highlighted until another is selected.
     */
    public class ChapterListAdapter extends BaseAdapter{

        private Context context;
        private String[] chapters;

        private int selectedItem;

        public ChapterListAdapter(Context context, String[] chapters) {
            this.context =  context;
            this.chapters = chapters;
        }

        @Override
        public int getCount() {
            return chapters.length;
        }

        @Override
        public Object getItem(int i) {
            return chapters[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Redraws the list so the highlight moves.
         */
        public void selectItem(int position){
            selectedItem = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on every call; the view passed in is not reused.
            View newView = LayoutInflater.from(context).inflate(R.layout.tv_chap, viewGroup, false);
            TextView tvChap = (TextView) newView.findViewById(R.id.tvChap);
            tvChap.setText(chapters[i]);

            // The selected row is gray with black text; the others are transparent with white
            // text.
            newView.setBackgroundResource(selectedItem == i ? android.R.color.darker_gray : android.R.color.transparent);
            tvChap.setTextColor(selectedItem == i ? getResources().getColor(android.R.color.black) :getResources().getColor(android.R.color.white));

            return newView;
        }
    }

    /**
     * Keeps its own filtered copy with only markOk entries, so row positions count marks alone and
     * closing entries, which have an empty color, are never given to Color.parseColor.
     */
    public class MarkerListAdapter extends BaseAdapter{

        private Context context;
        private List<MarkInfo> markers;

        private int selectedItem;

        public MarkerListAdapter(Context context, List<MarkInfo> markers) {
            this.context = context;
            this.markers = new ArrayList<MarkInfo>();
            for (int i = 0; i < markers.size(); i++) {
                if(markers.get(i).isMarkOk())
                    this.markers.add(markers.get(i));
            }
        }

        @Override
        public int getCount() {
            return markers.size();
        }

        @Override
        public Object getItem(int i) {
            return markers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void selectItem(int position){
            selectedItem = position;
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the filtered copy from a new list, as after each reload from the database.
         */
        public void updateItems(List<MarkInfo> markers){
            this.markers = new ArrayList<MarkInfo>();
            for (int i = 0; i < markers.size(); i++) {
                if(markers.get(i).isMarkOk())
                    this.markers.add(markers.get(i));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View newView = LayoutInflater.from(context).inflate(R.layout.tv_mark, viewGroup, false);
            FrameLayout flMarkList = (FrameLayout) newView.findViewById(R.id.flMarkList);
            // The outer frame shows the mark's color; the inner frame shows the selection
            // highlight.
            flMarkList.setBackgroundColor(Color.parseColor(markers.get(i).getColor()));
            FrameLayout flMarkListInto = (FrameLayout) newView.findViewById(R.id.flMarkListInto);

            TextView tvMark = (TextView) newView.findViewById(R.id.tvMark);
            tvMark.setText(markers.get(i).getName());

            flMarkListInto.setBackgroundResource(selectedItem == i ? android.R.color.darker_gray : android.R.color.transparent);
            tvMark.setTextColor(selectedItem == i ? getResources().getColor(android.R.color.black) :getResources().getColor(android.R.color.white));

            return newView;
        }
    }

    /**
     * One entry of the marker list: time in ms, markOk true for the start of a named, colored
     * mark, and false for a closing entry, which this activity creates with an empty name and
     * color.
     */
    public static class MarkInfo {
        private String name;
        private int time;
        private boolean markOk;
        private String color;

        MarkInfo(String name, int time, boolean markOk, String color){
            this.name = name;
            this.time = time;
            this.markOk = markOk;
            this.color = color;
        }

        public String getName(){
            return name;
        }

        public void setName(String name){
            this.name = name;
        }

        public int getTime(){
            return time;
        }

        public void setTime(int time){
            this.time = time;
        }

        public boolean isMarkOk(){
            return markOk;
        }

        public void setMarkOk(boolean markOk){
            this.markOk = markOk;
        }

        public String getColor(){
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }
}
