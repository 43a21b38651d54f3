/*
 * Listens for catalog monitor events, refreshes the missing- and offline-original notifications,
 * and runs an UploadOriginalJob on a single daemon thread. The job receives this listener and can
 * report failures through addException. An unmount warning suspends the listener and interrupts
 * any running job, and updates are ignored until volumeUnmounted clears the flag.
 */
package com.velvifen.daemon;

import com.velvifen.common.Log;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class OriginalUploader extends AbstractCatalogMonitorListener {
    private static final Log log = new Log(OriginalUploader.class);

    private Repository repository = new Repository();
    /**
     * A single worker thread means that two upload jobs never run at the same time.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("original-uploader"));
    Future<ClientResponse> originalFuture;

    /**
     * A thread-safe list lets the job thread append while other threads read; getExceptions
     * returns this live list.
     */
    private List<Exception> exceptions = new CopyOnWriteArrayList<>();
    private boolean suspended;

    @Override
    public void originalsUpdated() {
        if (suspended) {
            log.info("originalsUpdated called while suspended. Ignoring...");
            return;
        }

        updateNotifications();

        // A job that is queued or still running counts as pending, so an update that arrives
        // during an upload schedules nothing extra.
        if (originalFuture != null && !originalFuture.isDone()) {
            log.info("Not scheduling new UploadOriginalJob because there is already one pending in the pool");
            return;
        }
        originalFuture = threadPool.submit(new UploadOriginalJob(this));
    }

    @Override
    public void volumeWillBeUnmounted() {
        log.info("Volume will be unmounted. Cancelling existing uploads and suspending.");

        // There may be an upload going on. We must cancel it to stop accessing original files
        // before the volume is effectively unmounted
        suspended = true;
        if (originalFuture != null && !originalFuture.isDone()) {
            log.debug("Cancelling current upload...");
            // Passing true interrupts the pool thread if the job has already started. A job that
            // has not started yet will not run.
            originalFuture.cancel(true);
            log.debug("Cancelled upload.");
        }
    }

    @Override
    public void volumeUnmounted() {
        log.info("Volume unmounted. Restarting uploads.");
        suspended = false;

        // This reuses the normal update path, so the notifications are refreshed and a new upload
        // pass is submitted.
        originalsUpdated();
    }

    public void addException(Exception e) {
        exceptions.add(e);
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }

    private void updateNotifications() {
        if (repository.getMissingOriginalCount() > 0) {
            NotificationCenter.getInstance().addNotification(Notification.ORIGINALS_MISSING);
        } else {
            NotificationCenter.getInstance().removeNotification(Notification.ORIGINALS_MISSING);
        }
        if (repository.getOfflineOriginalCount() > 0) {
            NotificationCenter.getInstance().addNotification(Notification.ORIGINALS_OFFLINE);
        } else {
            NotificationCenter.getInstance().removeNotification(Notification.ORIGINALS_OFFLINE);
        }
    }
}
