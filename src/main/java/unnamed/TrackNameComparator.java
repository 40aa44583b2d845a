package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import org.videolan.libvlc.MediaPlayer;

/**
 * Orders track descriptions by name; null names come first through compareValues.
 */
public final class TrackNameComparator<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        return ComparisonsKt.compareValues(((MediaPlayer.TrackDescription) t1).name, ((MediaPlayer.TrackDescription) t2).name);
    }
}
