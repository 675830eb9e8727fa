package com.vellarix.videoreaderlite;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import wseemann.media.FFmpegMediaMetadataRetriever;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts VideoActivity as Android would when another app opens a video (ACTION_VIEW on a file
 * URI), with Robolectric as the host, and prints what the screen shows. The video is the system
 * property "video" (default: the test video). Run: mvn -q test -Dtest=VideoStart -Dvideo=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStart {

    @Test
    public void start() {
        File video = new File(System.getProperty("video", "src/test/resources/chapters.mkv")).getAbsoluteFile();
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).create();
        VideoActivity activity = controller.get();

        // The host's part: a real player reports the file's duration once it has opened it.
        FFmpegMediaMetadataRetriever player = new FFmpegMediaMetadataRetriever();
        player.setDataSource(video.getPath());
        shadowOf((VideoView) activity.findViewById(R.id.videoView))
                .setDuration(Integer.parseInt(player.extractMetadata("duration")));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.vvToolbar)).getTitle());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.tvTime)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.tvTotalTime)).getText());
        ListAdapter chapters = ((ListView) activity.findViewById(R.id.chaptersList)).getAdapter();
        for (int i = 0; i < chapters.getCount(); i++)
            System.out.println("Chapter " + (i + 1) + ": " + chapters.getItem(i));
        ListAdapter marks = ((ListView) activity.findViewById(R.id.markersList)).getAdapter();
        for (int i = 0; i < marks.getCount(); i++) {
            VideoActivity.MarkInfo mark = (VideoActivity.MarkInfo) marks.getItem(i);
            System.out.println("Mark " + (i + 1) + ": " + mark.getName() + " at "
                    + activity.videoTime(mark.getTime()) + " " + mark.getColor());
        }
        controller.pause().stop().destroy();
    }
}
