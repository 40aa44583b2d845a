/*
 * Plays a URL through libVLC onto two SurfaceViews, one for video and a translucent overlay for
 * subtitles, and reports progress as integer codes to a StateListener. play() resets track
 * detection and calls startPlayback, which tears down any existing player, builds a new LibVLC and
 * MediaPlayer with fixed options, attaches the surfaces and starts the media. Player events then
 * drive onEvent: buffering and stream-added events feed checkTracksStable until the track counts
 * settle, and then the subtitle and audio track lists go to their listeners. pause() can stop the
 * stream after a delay and save its position for resume(), and applyResizeMode sizes both views
 * and the video window. The LibVLC and MediaPlayer live in static fields, so all instances share
 * them.
 */
package unnamed;

import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.AndroidUtil;

import ru.dienet.wolfy.tv.appcore.video.listeners.AudioTrackListener;
import ru.dienet.wolfy.tv.appcore.video.listeners.SubtitleListener;

public final class VlcVideoPlayerWrapper implements VideoPlayer, IVLCVout.Callback, MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Static, so shared by every instance; startPlayback creates it and releasePlayer releases it
     * and sets it back to null.
     */
    private static LibVLC libVlc;

    /**
     * Static like libVlc; it is null before the first play() and after releasePlayer, which is why
     * most public methods check it first.
     */
    private static org.videolan.libvlc.MediaPlayer mediaPlayer;

    /**
     * Its getResizeModes lists the mode names that applyResizeMode handles.
     */
    public static final Companion Companion = new Companion();

    private final SurfaceView surfaceView;
    private final SurfaceView subtitleSurfaceView;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder subtitleHolder;
    private Media media;
    private StateListener stateListener;
    private Function1<? super String, Unit> errorListener;
    /**
     * True from reset() until checkTracksStable publishes the track lists; while true, Buffering
     * and ESAdded events call checkTracksStable, and Playing events are not reported as state 4.
     */
    private boolean awaitingTracks = true;
    private boolean hwDecoding;

    /**
     * Chooses the setHWDecoderEnabled call in startPlayback: 0 follows hwDecoding, 1 and 2 force
     * it on and 1 also adds the :no-mediacodec-dr and :no-omxil-dr options, and any other value,
     * including -1, skips the call.
     */
    private int hwMode = -1;

    /**
     * Value from getPosition taken when the delayed stop runs; resume() applies it only while
     * resumePending is true.
     */
    private float savedPosition;
    private boolean resumePending;
    /**
     * Non-null only while a delayed stop from schedulePause is pending; savePositionAndStop sets
     * it back to null.
     */
    private Handler handler;
    private boolean useMean;
    /**
     * Null when the player reports no subtitle tracks; loadSpuTracks refills it and reset() clears
     * it.
     */
    private MediaPlayer.TrackDescription[] spuTracks;
    private SubtitleListener subtitleListener;
    private AudioTrackListener audioTrackListener;

    /**
     * Counts seen on the previous checkTracksStable call; the current counts are compared against
     * them to decide whether they have settled.
     */
    private int lastSpuCount;
    private int lastAudioCount;
    /**
     * This is a byte, so with four or more calls the counter keeps growing past the threshold;
     * reset() sets it back to 0 on each play(), and checkTracksStable on each change of the counts.
     */
    private byte stableCount;
    /**
     * Set in play() for URLs ending in .m3u8, ignoring case; only then does setAudioTrack pass ids
     * through mapAudioTrack.
     */
    private boolean isHls;
    private boolean pausable;
    /**
     * Set through setWindowSize; applyResizeMode uses this size as the target box, and as the
     * video size when the track reports none.
     */
    private int windowWidth;
    private int windowHeight;
    /**
     * Sorted list last sent to the audio listener; mapAudioTrack looks up requested ids in it.
     */
    private List<AudioTrackInfo> audioTracks = CollectionsKt.emptyList();

    /**
     * Only stores the views and listener; no libVLC objects exist until play().
     */
    public VlcVideoPlayerWrapper(SurfaceView surfaceView, SurfaceView subtitleSurfaceView, StateListener listener) {

        this.surfaceView = surfaceView;
        this.subtitleSurfaceView = subtitleSurfaceView;
        stateListener = listener;

    }

    /**
     * Leaves spuTracks null rather than an empty array when the count is zero, and
     * extractSubtitles then sends null lists.
     */
    private void loadSpuTracks() {
        MediaPlayer.TrackDescription[] trackDescriptionArr = null;
        if (mediaPlayer.getSpuTracksCount() > 0) {
            trackDescriptionArr = mediaPlayer.getSpuTracks();
        }
        this.spuTracks = trackDescriptionArr;
    }

    /**
     * Removing all callbacks with a null token drops a pending savePositionAndStop, and clearing
     * resumePending keeps resume() from seeking to an old position.
     */
    private void cancelPendingPause() {
        resumePending = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Publishes the track lists once the track counts have stayed unchanged for several events.
    private void checkTracksStable() {
        int spuTracksCount = mediaPlayer.getSpuTracksCount();
        int audioTracksCount = mediaPlayer.getAudioTracksCount();

        // The increment runs only when both counts match the previous call, because &&
        // short-circuits. Example: counts 1 and 2 on the first call differ from the 0 and 0 set by
        // reset(), so stableCount goes to 0. Four more calls with the same counts raise it to 4,
        // and the fourth of them publishes. If both counts stay 0 from reset(), the first four
        // calls are enough.
        if (lastSpuCount == spuTracksCount &&
                lastAudioCount == audioTracksCount &&
                ++stableCount > 3) {

            awaitingTracks = false;
            extractSubtitles();
            audioTracks = buildAudioTracks();
            notifyAudioTracks(audioTracks);
        } else if (lastSpuCount != spuTracksCount || lastAudioCount != audioTracksCount) {
            stableCount = 0;
        }

        // Stored in every branch, so the next call compares against these counts.
        lastSpuCount = spuTracksCount;
        lastAudioCount = audioTracksCount;
    }

    private void startPlayback(String url) {

        // Both static fields must be set for this teardown; a player built by any instance is
        // released before the new one is made.
        if (mediaPlayer != null && libVlc != null) {
            releasePlayer();
        }

        cancelPendingPause();

        try {

            // Option strings for LibVLC; --subsdec-encoding takes UTF-8 as the separate next
            // argument.
            ArrayList<String> args = new ArrayList<>();
            args.add("--http-reconnect");
            args.add("--no-drop-late-frames");
            args.add("--no-skip-frames");
            args.add("--no-hdtv-fix");
            args.add("--vout=android_display");
            args.add("--deinterlace-mode=blend");
            args.add("--swscale-mode=0");
            args.add("--play-and-stop");
            args.add("--subsdec-encoding");
            args.add("UTF-8");

            libVlc = new LibVLC(surfaceView.getContext(), args);

            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            surfaceHolder.setKeepScreenOn(true);
            String engOption = useMean ? "mean" : null;
            mediaPlayer = new MediaPlayer(libVlc, engOption);
            mediaPlayer.setEventListener(this);
            org.videolan.libvlc.interfaces.IVLCVout vout = mediaPlayer.getVLCVout();
            if (vout.areViewsAttached()) {
                vout.detachViews();
            }

            vout.setVideoSurface(surfaceHolder.getSurface(), surfaceHolder);

            // setZOrderMediaOverlay places the subtitle surface above the video surface, and the
            // TRANSLUCENT format lets the video show through it.
            subtitleSurfaceView.setZOrderMediaOverlay(true);
            subtitleHolder = subtitleSurfaceView.getHolder();
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);

            vout.setSubtitlesSurface(subtitleHolder.getSurface(), subtitleHolder);

            // Registers this for onSurfacesCreated and onSurfacesDestroyed; attachViews also takes
            // this as the layout listener, and any exception it throws is swallowed so setup goes
            // on.
            vout.addCallback(this);
            try {
                vout.attachViews(this);
            } catch (Exception ignored) {
            }

            Uri uri = AndroidUtil.LocationToUri(url);
            media = new Media(libVlc, uri);

            media.addOption(":network-caching=1500");

            // Example: with hwDecoding on and a Lollipop-or-later device the option becomes
            // :codec=mediacodec_ndk,all, and with hwDecoding off it is :codec=all.
            String codecs = "";
            codecs += hwDecoding ? AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk," :
                    "mediacodec_jni," : "";

            media.addOption(":codec=" + codecs + "all");
            media.addOption(":video-paused");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");

            if (hwMode == 0) {
                if (hwDecoding) {
                    media.setHWDecoderEnabled(true, false);
                } else {
                    media.setHWDecoderEnabled(false, false);
                }
            } else if (hwMode == 2 || hwMode == 1) {
                media.setHWDecoderEnabled(true, true);

                if (hwMode == 1) {
                    media.addOption(":no-mediacodec-dr");
                    media.addOption(":no-omxil-dr");
                }

            }
            // From here on the state codes and track lists come from onEvent callbacks.
            mediaPlayer.setMedia(media);
            mediaPlayer.play();

        } catch (Exception e) {
            // No exception reaches play(); a failure only shows as a long toast and a log line.
            Toast.makeText(surfaceView.getContext(), "Error in creating player!", Toast.LENGTH_LONG).show();
            Log.e("VlcVideoPlayer", e.toString());
        }

    }

    // Stops the paused stream after a short delay, remembering the position to restore on resume.
    private void schedulePause() {
        cancelPendingPause();

        // Created on the main looper, so savePositionAndStop runs on the UI thread 300 ms later.
        handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(this::savePositionAndStop, 300);

    }

    /**
     * Publishes names and ids in the sorted order of tracks, with the active id read from the
     * player.
     */
    private void notifyAudioTracks(List<AudioTrackInfo> tracks) {
        int activeId = mediaPlayer.getAudioTrack();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        for (AudioTrackInfo t : tracks) {
            // Entries with id -1 are left out of both lists.
            if (t.getId() != -1) {
                names.add(t.getName());
                ids.add(t.getId());
            }
        }

        AudioTrackListener listener = audioTrackListener;
        if (listener != null) {
            listener.onAudioTracks(names, ids, activeId);
        }
    }

    /**
     * Reloads spuTracks before publishing, so the null check logged on entry shows the state
     * before the reload. Subtitle names keep the player's order, while audio tracks are sorted by
     * name.
     */
    private void extractSubtitles() {

        DebugLog.log("extractSubtitles, mSubtitleTracksList is null =" + (spuTracks == null));
        loadSpuTracks();

        int activePersistentId = mediaPlayer.getSpuTrack();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        MediaPlayer.TrackDescription[] loadedTracks = this.spuTracks;

        if (loadedTracks != null) {
            for (MediaPlayer.TrackDescription t : loadedTracks) {
                names.add(t.name);
                ids.add(t.id);
            }

            SubtitleListener listener = this.subtitleListener;
            if (listener != null) {
                listener.onSubtitleTracks(names, ids, activePersistentId);
                return;
            }
            return;
        }

        SubtitleListener subtitleListener = this.subtitleListener;
        if (subtitleListener != null) {
            // With no subtitle tracks the listener gets null lists, not empty ones, together with
            // the active id.
            subtitleListener.onSubtitleTracks(null, null, activePersistentId);
        }
    }

    // Translates an id from the published track list to the current one by sorted position.
    private int mapAudioTrack(int requestedId) {

        // Rebuilt from the player on each call; if its size differs from the published list, the
        // new list is published and used as the lookup list, so the id comes back unchanged.
        List<AudioTrackInfo> current = buildAudioTracks();

        if (current.size() != audioTracks.size()) {
            audioTracks = current;
            notifyAudioTracks(current);
        }

        try {
            AudioTrackInfo uiPick = null;
            for (AudioTrackInfo t : audioTracks) {
                if (t.getId() == requestedId) {
                    uiPick = t;
                    break;
                }
            }

            // Example: the UI was given index 0 id 3 and index 1 id 5; if the player now lists the
            // same names with ids 7 and 9, a request for 5 finds index 1 and returns 9. An id
            // missing from the published list is returned as is.
            Integer targetOrdinal = uiPick != null ? uiPick.getIndex() : null;

            AudioTrackInfo vlcPick = null;
            for (AudioTrackInfo t : current) {
                int ordinal = t.getIndex();
                if (targetOrdinal != null && ordinal == targetOrdinal.intValue()) {
                    vlcPick = t;
                    break;
                }
            }

            return vlcPick != null ? vlcPick.getId() : requestedId;

        } catch (Exception e) {
            // Any exception during the lookup is logged, and the requested id is used unchanged.
            Log.e("VlcVideoPlayerWrapper", e.toString());
        }

        return requestedId;
    }

    /**
     * Sorts the player's track descriptions by name and numbers them from 0 in that order, so an
     * index is a sorted position, not a player id.
     */
    private List<AudioTrackInfo> buildAudioTracks() {
        if (mediaPlayer.getAudioTracksCount() > 0) {

            List<AudioTrackInfo> dest = new ArrayList<>(mediaPlayer.getAudioTracksCount());

            MediaPlayer.TrackDescription[] trackDescriptionArray = mediaPlayer.getAudioTracks();
            int index = 0;
            for (MediaPlayer.TrackDescription trackDescription : ArraysKt.sortedWith(trackDescriptionArray, new TrackNameComparator())) {
                dest.add(new AudioTrackInfo(
                        trackDescription.id,
                        trackDescription.name,
                        index
                ));
                index++;
            }
            return dest;
        }
        // With no tracks the result is Kotlin's immutable empty list.
        return CollectionsKt.emptyList();
    }

    /**
     * Releases the media, reports state 1, unhooks and detaches the vout, releases the player,
     * clears the video surface, then releases LibVLC; it does nothing when libVlc is already null.
     */
    private void releasePlayer() {

        if (libVlc == null) {
            return;
        }

        Media currentMedia = media;
        if (currentMedia != null) {
            currentMedia.release();
        }

        StateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChanged(1);
        }

        IVLCVout vout = null;
        org.videolan.libvlc.MediaPlayer player = mediaPlayer;
        if (player != null) {
            vout = player.getVLCVout();
        }
        if (vout != null) {
            vout.removeCallback(this);
        }
        if (vout != null) {
            vout.detachViews();
        }
        org.videolan.libvlc.MediaPlayer playerToRelease = mediaPlayer;
        if (playerToRelease != null) {
            playerToRelease.release();
        }

        mediaPlayer = null;
        // Only the video holder goes through clearSurface; the subtitle holder is just dropped.
        clearSurface(surfaceHolder);
        surfaceHolder = null;
        subtitleHolder = null;

        LibVLC vlc = libVlc;
        if (vlc != null) {
            vlc.release();
        }
        libVlc = null;
    }

    /**
     * Restores the starting point checkTracksStable counts from, so each play() waits for the
     * track counts to settle again.
     */
    private void reset() {
        lastSpuCount = 0;
        lastAudioCount = 0;
        stableCount = 0;
        awaitingTracks = true;
        spuTracks = null;
    }


    /**
     * Does something only if the player is still paused when the delay ends; it always clears the
     * handler so a later pause creates a new one.
     */
    private void savePositionAndStop() {

        // If playback restarted before the delay ended, isPlaying() is true and the stream is left
        // running.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                savedPosition = mediaPlayer.getPosition();
                surfaceView.setSaveEnabled(true);
                surfaceView.setEnabled(false);
                mediaPlayer.stop();
                resumePending = true;
            }
        }
        handler = null;
    }

    /**
     * Switches the holder's pixel format to TRANSPARENT and then to OPAQUE; a null holder is
     * skipped.
     */
    static void clearSurface(final SurfaceHolder holder) {
        if (holder != null) {
            holder.setFormat(PixelFormat.TRANSPARENT);
            holder.setFormat(PixelFormat.OPAQUE);
        }
    }

    /**
     * Required because this is passed as the layout listener to attachViews; sizing is done in
     * applyResizeMode instead.
     */
    @Override
    public void onNewVideoLayout(org.videolan.libvlc.interfaces.IVLCVout vlcVout, int width, int height,
                                 int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
    }


    /**
     * Passes the view's current size to the vout, then sets a 16:9 ratio and scale 0, which in
     * libVLC fits the video to the window.
     */
    @Override
    public void onSurfacesCreated(org.videolan.libvlc.interfaces.IVLCVout vout) {
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        // A zero width or height means the view has no size yet, so none of the three settings
        // below is applied.
        if (width * height == 0) {
            Log.e("VlcVideoPlayer", "Invalid surface size");
            return;
        }
        mediaPlayer.getVLCVout().setWindowSize(width, height);
        mediaPlayer.setAspectRatio("16:9");
        mediaPlayer.setScale(0.0f);

    }

    /**
     * Losing the surfaces tears down the whole player, so playback after this needs a new play().
     */
    @Override
    public void onSurfacesDestroyed(org.videolan.libvlc.interfaces.IVLCVout vout) {
        releasePlayer();
    }

    @Override
    public void setSubtitleListener(SubtitleListener listener) {
        subtitleListener = listener;
    }

    public final boolean isHwDecoding() {
        return hwDecoding;
    }

    public final void setUseMean(boolean useMean) {
        this.useMean = useMean;
    }

    /**
     * Like setUseMean and setHwMode, this only takes effect when startPlayback next builds the
     * player.
     */
    public final void setHwDecoding(boolean hwDecoding) {
        this.hwDecoding = hwDecoding;
    }

    public final void setHwMode(int n) {
        hwMode = n;
    }

    /**
     * Resizes nothing by itself; applyResizeMode reads these values on its next call.
     */
    public final void setWindowSize(int w, int h) {
        windowWidth = w;
        windowHeight = h;
    }

    /**
     * Maps events to StateListener codes: 2 when buffering is at 0, 3 then 4 when it reaches 100,
     * 3 on Paused, 4 on Playing once the track lists are published, and 5 on EndReached and
     * EncounteredError.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {

        // A null event matches no branch and does nothing.
        Integer type = event != null ? Integer.valueOf(event.type) : null;

        if (type != null && type == MediaPlayer.Event.EndReached) {
            StateListener listener = this.stateListener;
            if (listener != null) {
                listener.onStateChanged(5);
            }
            return;
        }

        if (type != null && type == MediaPlayer.Event.Opening) {
            return;
        }

        // Playing cancels any delayed stop from pause(), so a quick resume keeps the stream open.
        if (type != null && type == MediaPlayer.Event.Playing) {
            cancelPendingPause();
            if (!awaitingTracks) {
                StateListener listener = this.stateListener;
                if (listener != null) {
                    listener.onStateChanged(4);
                }
            }
            return;
        }

        if (type != null && type == MediaPlayer.Event.Buffering) {
            // Values between 0 and 100 send no state, but still count toward track stability
            // below.
            if (event.getBuffering() <= 0.0f) {
                StateListener listener = this.stateListener;
                if (listener != null) {
                    listener.onStateChanged(2);
                }
            } else if (event.getBuffering() >= 100.0f) {
                StateListener listener = this.stateListener;
                if (listener != null) {
                    listener.onStateChanged(3);
                    listener.onStateChanged(4);
                }

            }

            // Buffering and ESAdded are the only events that call checkTracksStable, so the track
            // lists wait on them.
            if (awaitingTracks) {
                checkTracksStable();
                return;
            }

            return;
        }

        if (type != null && type == MediaPlayer.Event.Vout) {
            return;
        }

        if (type != null && type == MediaPlayer.Event.ESAdded) {
            if (awaitingTracks) {
                checkTracksStable();
            }
            return;
        }

        if (type != null && type == MediaPlayer.Event.Paused) {
            StateListener listener = this.stateListener;
            if (listener != null) {
                listener.onStateChanged(3);
            }
            return;
        }

        if (type != null && type == MediaPlayer.Event.EncounteredError) {
            Log.i("VlcVideoPlayer", "EncounteredError");

            StateListener listener = this.stateListener;
            if (listener != null) {
                listener.onStateChanged(5);
            }
            Function1<? super String, Unit> errorCallback = this.errorListener;
            if (errorCallback != null) {
                // The error callback is given null, not a message.
                errorCallback.invoke(null);
                return;
            }
            return;
        }

        if (type != null && type == MediaPlayer.Event.PausableChanged) {
            this.pausable = event.getPausable();

        }

    }

    /**
     * Finds a view size from windowWidth and windowHeight and the video's ratio, sets libVLC's
     * aspect ratio and scale for the mode, then gives both surface views and the vout that size,
     * centered. An unknown mode is applied as FILL, and that name is returned.
     */
    @Override
    public String applyResizeMode(String resizeMode) {

        String appliedMode = resizeMode;

        IMedia.VideoTrack widthTrack = mediaPlayer != null ? mediaPlayer.getCurrentVideoTrack() : null;
        double videoWidth = widthTrack != null ? widthTrack.width : 0;
        IMedia.VideoTrack heightTrack = mediaPlayer != null ? mediaPlayer.getCurrentVideoTrack() : null;
        double videoHeight = heightTrack != null ? heightTrack.height : 0;

        // When the track reports no size, the window size is used instead, so the ratio matches
        // the window; if that is also zero, the ratio becomes 1.
        if (videoWidth <= 0.0d || videoHeight <= 0.0d) {
            videoWidth = windowWidth;
            videoHeight = windowHeight;
        }

        double videoAspectRatio = (videoWidth <= 0.0d || videoHeight <= 0.0d) ? 1.0d : videoWidth / videoHeight;

        double finalWidth = windowWidth;
        double finalHeight = windowHeight;

        switch (resizeMode) {
            case "RESIZE_MODE_FILL": {
                if (mediaPlayer != null) {
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0.0f);
                }
                break;
            }

            case "RESIZE_MODE_FIT": {
                // Example: a 1920x1080 video in a 1000x1000 window has ratio 1.78, above the
                // window's 1.0, so the height becomes 1000 / 1.78 = 562 and the width stays 1000;
                // a taller video keeps the height and narrows the width.
                if ((videoAspectRatio / (finalWidth / finalHeight)) - 1 > 0.0d) {
                    finalHeight = finalWidth / videoAspectRatio;
                } else {
                    finalWidth = finalHeight * videoAspectRatio;
                }
                if (mediaPlayer != null) {
                    // The doubles are joined as they are, e.g. 1920.0:1080.0, and getResizeMode
                    // reads any non-null ratio other than 16:9 and 4:3 as FIT.
                    mediaPlayer.setAspectRatio(videoWidth + ":" + videoHeight);
                    mediaPlayer.setScale(0.0f);
                }
                break;
            }

            case "RESIZE_MODE_ZOOM": {
                if (mediaPlayer != null) {
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(2.0f);
                }

                // Example: a 1000x500 window with a 16:9 video gives 500 * 1.78 * 2 = 1777 by
                // 1000, larger than the window; the width is computed before the height is
                // doubled.
                finalWidth = finalHeight * videoAspectRatio * 2.0d;
                finalHeight = finalHeight * 2.0d;
                break;
            }

            case "RESIZE_MODE_16_9": {
                if (mediaPlayer != null) {
                    mediaPlayer.setAspectRatio("16:9");
                    mediaPlayer.setScale(0.0f);
                }


                // Only the width changes: a 500-pixel-high window gets a width of 888, whatever
                // windowWidth is.
                finalWidth = (finalHeight * (16.0d / 9));
                break;
            }

            case "RESIZE_MODE_FIXED_4_3": {
                if (mediaPlayer != null) {
                    mediaPlayer.setAspectRatio("4:3");
                    mediaPlayer.setScale(0.0f);
                }

                finalWidth = (finalHeight * (4.0d / 3)
                );
                break;
            }

            default: {
                if (mediaPlayer != null) {
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0.0f);
                }
                appliedMode = "RESIZE_MODE_FILL";
                break;
            }
        }

        // The casts truncate, so a fractional size loses its fraction.
        int layoutWidth = (int) finalWidth;
        int layoutHeight = (int) finalHeight;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);

        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.gravity = Gravity.CENTER;

        // Both views get the same params object, which keeps the subtitle overlay the same size
        // and position as the video.
        surfaceView.setLayoutParams(layoutParams);
        subtitleSurfaceView.setLayoutParams(layoutParams);


        if (mediaPlayer != null) {
            org.videolan.libvlc.interfaces.IVLCVout vout = mediaPlayer.getVLCVout();
            if (vout != null) {
                vout.setWindowSize(layoutWidth, layoutHeight);
            }
        }

        return appliedMode;
    }

    /**
     * Reads the mode back from the player's scale and aspect ratio, matching what applyResizeMode
     * sets; with no player it reports ZOOM, and FILL and the default case both show up as FILL.
     */
    @Override
    public String getResizeMode() {
        if (mediaPlayer == null || mediaPlayer.getScale() != 0.0f) {
            return "RESIZE_MODE_ZOOM";
        }
        String aspectRatio = mediaPlayer.getAspectRatio();
        if ("16:9".equals(aspectRatio)) {
            return "RESIZE_MODE_16_9";
        }

        return "4:3".equals(aspectRatio) ? "RESIZE_MODE_FIXED_4_3" : aspectRatio == null ? "RESIZE_MODE_FILL" : "RESIZE_MODE_FIT";
    }

    /**
     * The listener is called at once on the calling thread, with 0 when no player exists.
     */
    @Override
    public void requestDuration(Function1<? super Long, Unit> listener) {
        listener.invoke(mediaPlayer != null ? mediaPlayer.getLength() : 0L);
    }

    /**
     * A stream with a known length is paused, then stopped after the delay in schedulePause; one
     * with length 0 or less is stopped at once, with no saved position.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                long length = mediaPlayer.getLength();
                if (length > 0) {
                    mediaPlayer.pause();
                    schedulePause();
                } else {
                    mediaPlayer.stop();
                }
            }
        }
    }

    /**
     * Besides tearing down the player, drops both listeners so no later event reaches them, and
     * lets the screen turn off again.
     */
    @Override
    public void release() {
        releasePlayer();
        stateListener = null;
        errorListener = null;
        surfaceView.getHolder().setKeepScreenOn(false);
    }

    /**
     * If the delayed stop already ran, play() restarts the stopped stream and the saved position
     * is applied; otherwise play() just continues from the pause.
     */
    @Override
    public void resume() {

        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
        if (resumePending) {
            if (mediaPlayer != null) {
                mediaPlayer.setPosition(savedPosition);
            }
            resumePending = false;
        }

    }

    @Override
    public void play(String url) {
        // Runs before startPlayback so track detection starts fresh for the new media.
        reset();
        isHls = StringsKt.endsWith(url, ".m3u8", true);
        startPlayback(url);
    }

    /**
     * Synchronized on this instance, unlike the other methods; -1 is the lowest id accepted, and
     * for .m3u8 URLs the id first goes through mapAudioTrack.
     */
    @Override
    public synchronized void setAudioTrack(int index) {
        if (index < -1) return;
        if (mediaPlayer != null) {
            int id = isHls ? mapAudioTrack(index) : index;
            mediaPlayer.setAudioTrack(id);
        }
    }

    @Override
    public void setSpuTrack(int id) {
        if (id < -1) return;
        if (mediaPlayer != null) {
            mediaPlayer.setSpuTrack(id);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getTime() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long timeMs) {
        if (mediaPlayer != null) {
            mediaPlayer.setTime(timeMs);
        }
    }

    @Override
    public void setOnAudioTrackInfoListener(AudioTrackListener listener) {

        audioTrackListener = listener;

    }

    /**
     * Unlike release(), keeps the player, LibVLC and listeners, and drops any pending resume
     * position.
     */
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (media != null) {
            media.release();
        }
        resumePending = false;


    }

    @Override
    public void setErrorListener(Function1<? super String, Unit> listener) {
        errorListener = listener;

    }

    /**
     * The codec modules that the :codec= option in startPlayback can name: the hardware module it
     * picks for this Android version, then all.
     */
    public static String[] decoderNames() {
        return new String[]{AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk" : "mediacodec_jni", "all"};
    }

    /**
     * getResizeModes returns a new array of the five mode names that applyResizeMode matches by
     * name.
     */
    public static final class Companion {
        private Companion() {
        }

        public String[] getResizeModes() {
            return new String[]{"RESIZE_MODE_ZOOM", "RESIZE_MODE_FILL", "RESIZE_MODE_FIT", "RESIZE_MODE_16_9", "RESIZE_MODE_FIXED_4_3"};
        }
    }
}
