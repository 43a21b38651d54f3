package com.velvifen.daemon;

import java.io.File;

/**
 * Receives volume mount and unmount events from a {@link VolumeWatcher}.
 */
public interface VolumeWatcherListener {
    /**
     * Called 500 ms after the latest mount notification for a path.
     */
    void volumeMounted(File volume);

    void volumeWillBeUnmounted(File volume);

    void volumeUnmounted(File volume);
}
