/*
 * Stand-in for LibVLC's library handle. The real LibVLC decodes with native libraries that run
 * only on Android devices, so this project builds and tests against the small stand-in in stubs/.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * Options are ignored, unlike LibVLC.
     */
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
