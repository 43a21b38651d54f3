/*
 * Backs up one original that needs uploading. If the file is absent, it flags the photo offline or
 * missing; otherwise it computes a tree hash, uploads the file with that hash, and records the
 * checksum and archived state. Each run handles one photo and then submits a new job to the
 * uploader's pool, so originals are processed one by one until none remain. At most MAX_ATTEMPTS
 * tries are made. An interrupt ends the job with a null result, while a final failure is reported
 * to the uploader and rethrown, which stops the chain.
 */
package com.velvifen.daemon;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.velvifen.common.model.EntityUpdate;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Photo;
import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class UploadOriginalJob extends SynchronizeJob {

    /**
     * This counts total tries, not retries: with 2, a failed try is retried once.
     */
    private static final int MAX_ATTEMPTS = 2;
    private static final Notification NOTIFICATION = Notification.UPLOADING_MASTERS;
    private OriginalUploader originalUploader;
    private ExecutorService threadPool;
    private Repository repository;
    private Catalog catalog;

    public UploadOriginalJob(OriginalUploader originalUploader) {
        this.originalUploader = originalUploader;
        threadPool = originalUploader.threadPool;
        // The repository is labelled with the inherited logPrefix followed by this class name.
        repository = new Repository(logPrefix + " - " + getClass().getSimpleName());
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Photo photo = repository.findNextUpdatedOriginalPhoto();
        if (photo == null) {
            // The notification is removed only when no photo is left, not after each upload, so it
            // stays up across the whole chain of jobs.
            NotificationCenter.getInstance().removeNotification(NOTIFICATION);
            summary = "No more originals to upload";
            return null;
        }

        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        catalog = repository.getCatalog(photo.getCatalogId());
        assert catalog != null : "Invalid catalogId " + photo.getCatalogId();

        ClientResponse response = null;
        Exception error = null;
        // The interrupt flag is checked before each attempt, so an interrupted thread makes no
        // further tries.
        for (int i = 0; !Thread.currentThread().isInterrupted() && i < MAX_ATTEMPTS; i++) {
            try {
                File originalFile = new File(photo.getAbsolutePath());
                if (!originalFile.exists()) {
                    logInfo("Tried to backup photo " + photo + ". Flagging as originalMissing");
                    // A missing file on an offline path is flagged offline instead of missing, and
                    // the matching notification is added.
                    if (DaemonUtils.isOffline(photo.getAbsolutePath())) {
                        flagAsOffline(photo);
                        NotificationCenter.getInstance().addNotification(Notification.ORIGINALS_OFFLINE);
                    } else {
                        flagAsMissing(photo);
                        NotificationCenter.getInstance().addNotification(Notification.ORIGINALS_MISSING);
                    }
                } else {
                    summary = photo.getLocalId() + " - " + photo.getPath();
                    final String checksum = TreeHashGenerator.calculateTreeHash(originalFile);
                    response = masterCatalog.uploadOriginal(catalog.getUuid(), photo.getLocalId(), originalFile, checksum);
                    // The stored checksum is the hash sent with the upload, which is what a later
                    // reprocess of the original compares the file against.
                    flagAsUploaded(photo, checksum);
                }
                // This is reached after either branch, so an absent original still advances the
                // chain; response stays null in that case.
                originalUploader.originalFuture = threadPool.submit(new UploadOriginalJob(originalUploader));
                return response;
            } catch (InterruptedException e) {
                logInfo("Cancelled.");
                return null;
            } catch (Exception e) {
                logWarn("Failed to upload original. Retrying...");
                error = e;
            }
        }
        // Interrupted before any attempt: cancelled, as when interrupted during one.
        if (error == null) {
            logInfo("Cancelled.");
            return null;
        }
        logError("Uploading original failed MAX_ATTEMPTS times. Giving up...");
        // The last error goes to the uploader and is rethrown; no next job is submitted, so the
        // chain stops here.
        originalUploader.addException(error);
        throw error;
    }

    private void flagAsUploaded(Photo photo, final String checksum) throws Exception {
        updateDb(photo, new EntityUpdate<Photo>() {
            @Override
            public void apply(Photo photo) {
                photo.setOriginalUpdated(false);
                photo.setOriginalChecksum(checksum);
                photo.setArchived(true);
            }
        });
    }

    private void flagAsMissing(Photo photo) throws Exception {
        updateDb(photo, new EntityUpdate<Photo>() {
            @Override
            public void apply(Photo photo) {
                photo.setOriginalMissing(true);
            }
        });
    }

    private void flagAsOffline(Photo photo) throws Exception {
        updateDb(photo, new EntityUpdate<Photo>() {
            @Override
            public void apply(Photo photo) {
                photo.setOriginalOffline(true);
            }
        });
    }

    private void updateDb(Photo photo, EntityUpdate<Photo> update) throws Exception {
        // Every flag change reads the photo again by catalog and local id and applies to that
        // fresh copy; a photo removed in the meantime is only logged.
        photo = repository.findPhoto(catalog, photo.getLocalId());
        if (photo != null) {
            update.apply(photo);
            repository.update((Object) photo);
        } else {
            logWarn("Photo has been removed from db. Will not update.");
        }
    }
}
