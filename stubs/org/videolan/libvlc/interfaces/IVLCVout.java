/*
 * Stand-in for LibVLC's video output: it holds the surfaces, the callbacks and the window size.
 */
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void setSubtitlesSurface(Surface surface, SurfaceHolder surfaceHolder);

    /** Marks the views attached and tells each callback that the surfaces exist. */
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
