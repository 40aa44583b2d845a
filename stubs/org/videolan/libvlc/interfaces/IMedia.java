/*
 * Stand-in for LibVLC's IMedia: only its video track, which tells the video size.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
