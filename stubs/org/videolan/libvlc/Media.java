/*
 * Stand-in for LibVLC's Media. It decodes nothing: it reads an HLS playlist (a local path or a
 * file: URI) for what VLC would find in it, the audio and subtitle tracks, the video size and the
 * length. Other media have no tracks and an unknown length, 0.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Media {
    final List<MediaPlayer.TrackDescription> audioTracks = new ArrayList<>();
    final List<MediaPlayer.TrackDescription> spuTracks = new ArrayList<>();
    int videoWidth;
    int videoHeight;
    long length;

    public Media(LibVLC libVLC, Uri uri) {
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(uri.getPath()))) {
            if (!"#EXTM3U".equals(reader.readLine())) {
                return;
            }
            long sum = 0;
            int nextId = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    String type = attribute(line, "TYPE");
                    MediaPlayer.TrackDescription track = new MediaPlayer.TrackDescription(nextId++, attribute(line, "NAME"));
                    if ("AUDIO".equals(type)) {
                        audioTracks.add(track);
                    } else if ("SUBTITLES".equals(type)) {
                        spuTracks.add(track);
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:") && attribute(line, "RESOLUTION") != null) {
                    String[] size = attribute(line, "RESOLUTION").split("x");
                    videoWidth = Integer.parseInt(size[0]);
                    videoHeight = Integer.parseInt(size[1]);
                } else if (line.startsWith("#EXTINF:")) {
                    sum += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    length = sum;
                }
            }
        } catch (IOException | RuntimeException e) {
            audioTracks.clear();
            spuTracks.clear();
        }
    }

    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    /** Decoding options have no effect here, as nothing is decoded. */
    public void addOption(String option) {
    }

    /**
     * Hardware decoding is not switched here, unlike LibVLC, where this sets decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /**
     * This frees nothing here, unlike LibVLC's native media.
     */
    public void release() {
    }
}
