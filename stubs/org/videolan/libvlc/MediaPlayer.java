/*
 * Stand-in for LibVLC's MediaPlayer. It decodes nothing, but plays the part that VLC's events
 * tell: play() from a stop reports, on the main looper, buffering from 0 to 100 %, one ES-added
 * event for each track of the media and then playing, and pause() reports paused. Time runs on
 * Android's clock while it plays, and at the end of a known length it stops with the end-reached
 * event.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int PausableChanged = 270;
        public static final int Vout = 274;
        public static final int ESAdded = 276;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }

        /** This stand-in sends no pausable-changed event. */
        public boolean getPausable() {
            return false;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private final Runnable endReached = () -> {
        stop();
        send(Event.EndReached, 0);
    };
    private EventListener listener;
    private Media media;
    private boolean opening;
    private boolean playing;
    private boolean paused;
    private long time;
    private long startedAt;
    private float position;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;

    /**
     * Both arguments are ignored here, since nothing is decoded; VLC builds its player on the
     * native library that the LibVLC instance loads.
     */
    public MediaPlayer(LibVLC libVLC, String option) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        audioTrack = media.audioTracks.isEmpty() ? -1 : media.audioTracks.get(0).id;
        spuTrack = -1;
    }

    public void play() {
        if (media == null || opening || playing) {
            return;
        }
        if (paused) {
            startPlaying();
            return;
        }
        opening = true;
        for (int percent = 0; percent <= 100; percent += 25) {
            final int buffering = percent;
            handler.post(() -> send(Event.Buffering, buffering));
        }
        for (int i = media.audioTracks.size() + media.spuTracks.size(); i > 0; i--) {
            handler.post(() -> send(Event.ESAdded, 0));
        }
        handler.post(() -> {
            opening = false;
            startPlaying();
        });
    }

    private void startPlaying() {
        playing = true;
        paused = false;
        startedAt = SystemClock.elapsedRealtime();
        if (getLength() > 0) {
            handler.postDelayed(endReached, getLength() - time);
        }
        send(Event.Playing, 0);
    }

    private void send(int type, float buffering) {
        if (listener != null) {
            listener.onEvent(new Event(type, buffering));
        }
    }

    public void pause() {
        if (playing) {
            hold();
            handler.post(() -> send(Event.Paused, 0));
        }
    }

    private void hold() {
        time = getTime();
        playing = false;
        paused = true;
        handler.removeCallbacks(endReached);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        opening = false;
        playing = false;
        paused = false;
        time = 0;
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return media != null ? media.length : 0;
    }

    public long getTime() {
        return playing ? time + SystemClock.elapsedRealtime() - startedAt : time;
    }

    public void setTime(long time) {
        boolean wasPlaying = playing;
        if (wasPlaying) {
            hold();
        }
        this.time = time;
        if (wasPlaying) {
            startPlaying();
        }
    }

    public float getPosition() {
        return getLength() > 0 ? (float) getTime() / getLength() : position;
    }

    public void setPosition(float position) {
        this.position = position;
        setTime((long) (position * getLength()));
    }

    public int getAudioTracksCount() {
        return media != null ? media.audioTracks.size() : 0;
    }

    public TrackDescription[] getAudioTracks() {
        return media.audioTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Only the id is stored, with no check that such a track exists, whereas VLC hands it to the
     * native player to switch the stream.
     */
    public void setAudioTrack(int id) {
        audioTrack = id;
    }

    public int getSpuTracksCount() {
        return media != null ? media.spuTracks.size() : 0;
    }

    public TrackDescription[] getSpuTracks() {
        return media.spuTracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public void setSpuTrack(int id) {
        spuTrack = id;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return media != null && media.videoWidth > 0 ? new IMedia.VideoTrack(media.videoWidth, media.videoHeight) : null;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Only stored and read back here; VLC applies the ratio to the video output.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Only stored and read back here; VLC applies the scale to the video output.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    private static class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface videoSurface;
        private Surface subtitlesSurface;
        private boolean attached;
        private int windowWidth;
        private int windowHeight;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder) {
            videoSurface = surface;
        }

        @Override
        public void setSubtitlesSurface(Surface surface, SurfaceHolder surfaceHolder) {
            subtitlesSurface = surface;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        /**
         * No callback is told here, unlike VLC's video output, which calls onSurfacesDestroyed on
         * each callback when the views are detached.
         */
        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }
    }
}
