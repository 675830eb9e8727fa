/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever, whose published build carries native
 * libraries for Android only. This one reads the real file through FFmpeg's Java bindings
 * (org.bytedeco:ffmpeg) and offers only the members that VideoActivity calls.
 */
package wseemann.media;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVChapter;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.avutil.AVRational;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.bytedeco.ffmpeg.global.avformat.av_find_best_stream;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.AV_DICT_IGNORE_SUFFIX;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_get;
import static org.bytedeco.ffmpeg.global.avutil.av_q2d;
import static org.bytedeco.ffmpeg.global.avutil.av_rescale_q;

public class FFmpegMediaMetadataRetriever {

    private Map<String, String> metadata = new HashMap<>();
    /** Chapter i + 1 (the callers count from 1) is at index i. */
    private List<Map<String, String>> chapters = new ArrayList<>();

    /** Reads the file's metadata and chapters, then closes it. */
    public void setDataSource(String path) {
        AVFormatContext ctx = new AVFormatContext(null);
        if (avformat_open_input(ctx, path, null, null) < 0)
            throw new IllegalArgumentException("cannot open " + path);
        try {
            if (avformat_find_stream_info(ctx, (AVDictionary) null) < 0)
                throw new IllegalArgumentException("no stream info in " + path);
            metadata = tags(ctx.metadata());
            if (ctx.duration() != AV_NOPTS_VALUE)
                metadata.put("duration", String.valueOf(ctx.duration() / 1000));
            int video = av_find_best_stream(ctx, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
            if (video >= 0)
                metadata.put("framerate", String.valueOf(av_q2d(ctx.streams(video).avg_frame_rate())));

            AVRational ms = new AVRational().num(1).den(1000);
            chapters = new ArrayList<>();
            for (int i = 0; i < ctx.nb_chapters(); i++) {
                AVChapter chapter = ctx.chapters(i);
                Map<String, String> chapterTags = tags(chapter.metadata());
                chapterTags.put("chapter_start_time", String.valueOf(av_rescale_q(chapter.start(), chapter.time_base(), ms)));
                chapterTags.put("chapter_end_time", String.valueOf(av_rescale_q(chapter.end(), chapter.time_base(), ms)));
                chapters.add(chapterTags);
            }
            ms.close();
        } finally {
            avformat_close_input(ctx);
        }
    }

    /** Returns the value for key, or null when the file has none. */
    public String extractMetadata(String key) {
        return metadata.get(key.toLowerCase());
    }

    /** Returns the value for key of chapter (counted from 1), or null when either is absent. */
    public String extractMetadataFromChapter(String key, int chapter) {
        if (chapter < 1 || chapter > chapters.size())
            return null;
        return chapters.get(chapter - 1).get(key.toLowerCase());
    }

    /** Drops what setDataSource read; the file itself is already closed. */
    public void release() {
        metadata = new HashMap<>();
        chapters = new ArrayList<>();
    }

    /** Copies a dictionary, its keys lower-cased as FFmpeg's own look-ups ignore case. */
    private static Map<String, String> tags(AVDictionary dictionary) {
        Map<String, String> tags = new HashMap<>();
        AVDictionaryEntry entry = null;
        while ((entry = av_dict_get(dictionary, "", entry, AV_DICT_IGNORE_SUFFIX)) != null)
            tags.put(entry.key().getString(UTF_8).toLowerCase(), entry.value().getString(UTF_8));
        return tags;
    }
}
