/*
 * Bridges a native volume and directory watcher to Java listeners. Loading the class loads the
 * native library and initializes it once. The constructor creates the native side, starts
 * DirectoryWatcher on the pool and waits on a two-party barrier until that thread has initialized
 * the native directory loop. The watcher thread then blocks until addDirectory supplies a first
 * directory, and only then starts watching. Mount reports are debounced per path on a single
 * scheduler thread, while will-be-unmounted and unmounted reports reach listeners at once on the
 * calling thread; listener exceptions are kept in exceptions rather than thrown.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;
import com.velvifen.common.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VolumeWatcher {
    private static final Log log = new Log(VolumeWatcher.class);

    static {
        System.loadLibrary("volumewatcher");
        nativeInitialize();
    }

    private ExecutorService threadPool = Executors.newFixedThreadPool(2, new DaemonThreadFactory("file-monitor"));
    private ScheduledExecutorService eventScheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("file-monitor-scheduler"));

    /**
     * Holds the pending mount event for each volume path; access is guarded by synchronizing on
     * the map itself.
     */
    private Map<String, ScheduledFuture<?>> volumeMountedEventMap = new HashMap<String, ScheduledFuture<?>>();
    private Map<String, ScheduledFuture<?>> fileModifiedEventMap = new HashMap<String, ScheduledFuture<?>>();
    /**
     * Copy-on-write, so listeners can be added while an event is being delivered.
     */
    private List<VolumeWatcherListener> listeners = new CopyOnWriteArrayList<VolumeWatcherListener>();
    private Set<File> fileWatchList = new HashSet<File>();
    private Set<File> directoryWatchList = new HashSet<File>();
    /**
     * Filled by the fire methods and returned as the same list by getExceptions.
     */
    private List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
    /**
     * The two parties are the constructing thread and DirectoryWatcher; neither passes until both
     * have arrived.
     */
    private CyclicBarrier barrier = new CyclicBarrier(2);

    public VolumeWatcher() {
        nativeCtor();

        threadPool.submit(new DirectoryWatcher());
        try {
            // Returns only after nativeInitializeDirectoryLoop has finished on the watcher thread;
            // a broken or interrupted wait becomes a RuntimeException.
            barrier.await();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addVolumeWatcherListener(VolumeWatcherListener l) {
        listeners.add(l);
    }

    public void addDirectory(File directory) {
        // A directory already in the set, compared by File equality, is not passed to the native
        // side again.
        if (directoryWatchList.contains(directory)) {
            return;
        }
        synchronized (directoryWatchList) {
            directoryWatchList.add(directory);

            nativeAddDirectory(directory.getAbsolutePath());
            // Wakes DirectoryWatcher if it is still waiting for its first directory.
            directoryWatchList.notifyAll();
        }
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

    private native void nativeCtor();

    private native void nativeAddDirectory(String path);

    void volumeMounted(final String path) {
        // cancel existing scheduled volume mounted event (if any)
        synchronized (volumeMountedEventMap) {
            ScheduledFuture<?> future = volumeMountedEventMap.get(path);
            if (future != null) {
                // cancel(false) lets an event that is already being delivered finish.
                future.cancel(false);
            }

            // schedule the volume mounted event
            future = eventScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    fireVolumeMountedEvent(path);
                }
            }, 500, TimeUnit.MILLISECONDS);
            volumeMountedEventMap.put(path, future);
        }
    }

    /**
     * Fires the event that a volume was mounted.
     *
     * @param path path to the volume.
     */
    private void fireVolumeMountedEvent(String path) {
        log.debug("Volume " + path + " was mounted");

        try {
            File file = new File(path);
            // A listener that throws stops delivery of this event to the listeners after it; the
            // same holds in the two unmount methods.
            for (VolumeWatcherListener l : listeners) {
                l.volumeMounted(file);
            }
        } catch (Throwable t) {
            exceptions.add(t);
        }
    }

    void volumeWillBeUnmounted(final String path) {
        fireVolumeWillBeUnmountedEvent(path);
    }

    /**
     * Fires the event that a volume will be unmounted.
     *
     * @param path path to the volume.
     */
    private void fireVolumeWillBeUnmountedEvent(String path) {
        log.debug("Volume " + path + " will be unmounted");

        try {
            File file = new File(path);
            for (VolumeWatcherListener l : listeners) {
                l.volumeWillBeUnmounted(file);
            }
        } catch (Throwable t) {
            exceptions.add(t);
        }
    }

    void volumeUnmounted(String path) {
        fireVolumeUnmountedEvent(path);
    }

    /**
     * Fires the event that a volume was unmounted.
     *
     * @param path path to the volume.
     */
    private void fireVolumeUnmountedEvent(String path) {
        log.debug("Volume " + path + " was unmounted");

        try {
            File file = new File(path);
            for (VolumeWatcherListener l : listeners) {
                l.volumeUnmounted(file);
            }
        } catch (Throwable t) {
            exceptions.add(t);
        }
    }

    private native void nativeInitializeDirectoryLoop();

    private native void nativeWatchDirectories();

    private class DirectoryWatcher extends Job<Void> {
        public DirectoryWatcher() {
            quiet = true;
        }

        @Override
        protected String summarize() {
            return "Watching directories";
        }

        @Override
        protected Void execute() throws Exception {
            nativeInitializeDirectoryLoop();

            try {
                // Pairs with the constructor's await, releasing it once the native loop is
                // initialized.
                barrier.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // wait until the first directory has been added
            synchronized (directoryWatchList) {
                // Released by notifyAll in addDirectory, unless one was added already.
                while (directoryWatchList.isEmpty()) {
                    directoryWatchList.wait();
                }
            }

            nativeWatchDirectories();

            return null;
        }
    }

    private void logInfo(String msg) {
        log.info(msg);
    }

    private void logWarn(String msg) {
        log.warn(msg);
    }

    private void logError(String msg) {
        log.error(msg);
    }

    private static native void nativeInitialize();
}
