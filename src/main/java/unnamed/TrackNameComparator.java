/*
 * Orders libVLC track descriptions by their name field through Kotlin's compareValues, which puts
 * a null name before any non-null one.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import org.videolan.libvlc.MediaPlayer;

public final class TrackNameComparator implements Comparator<MediaPlayer.TrackDescription> {
    @Override
    public final int compare(MediaPlayer.TrackDescription t1, MediaPlayer.TrackDescription t2) {
        return ComparisonsKt.compareValues(t1.name, t2.name);
    }
}
