/*
 * Handles each previewsUpdated event by refreshing the missing-preview notification. It then
 * submits an UploadPreviewJob to a single daemon thread unless DaemonUtils reports that one is
 * already queued. Jobs receive this listener and record their failures in a shared list.
 */
package com.velvifen.daemon;

import com.velvifen.common.Log;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PreviewUploader extends AbstractCatalogMonitorListener {
    private static final Log log = new Log(PreviewUploader.class);

    private Repository repository = new Repository();
    /**
     * With only one worker thread, preview jobs run one after another and never overlap.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("preview-uploader"));
    Future<ClientResponse> previewFuture;

    /**
     * A copy-on-write list lets the job thread add failures while readers iterate the list
     * returned by getExceptions.
     */
    private List<Exception> exceptions = new CopyOnWriteArrayList<>();

    @Override
    public void previewsUpdated() {
        updateNotifications();

        // At most one job waits in the pool at a time. An update that comes while a job runs
        // queues one to follow it.
        if (DaemonUtils.isQueued(threadPool, previewFuture)) {
            log.info("Not scheduling new UploadPreviewJob because there is "
                    + "already one pending in the pool");
            return;
        }

        previewFuture = threadPool.submit(new UploadPreviewJob(this));
    }

    public void addException(Exception e) {
        exceptions.add(e);
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }

    private void updateNotifications() {
        // Any count above zero raises the notification, and zero clears it, so the notification
        // follows the current repository state.
        if (repository.getMissingPreviewCount() > 0) {
            NotificationCenter.getInstance().addNotification(Notification.PREVIEWS_MISSING);
        } else {
            NotificationCenter.getInstance().removeNotification(Notification.PREVIEWS_MISSING);
        }
    }
}
