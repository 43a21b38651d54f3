/*
 * Sends one photo with pending metadata to the master catalog, either as a delete or as a full
 * metadata record, then submits a new job to the uploader's pool so photos are handled one per
 * job. When none remain, it removes the uploading notification and, if the repository reports
 * publishing complete, tells the CRM service. After an update, the pending flag is cleared only if
 * the stored version still equals the sent one, so edits made during the send are sent again.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.PhotoMetadata;
import com.velvifen.common.Retryable;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Photo;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadPhotoMetadataJob extends SynchronizeJob {

    private static final Notification NOTIFICATION = Notification.UPLOADING_PHOTO_METADATA;
    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository;
    private Catalog catalog;

    public UploadPhotoMetadataJob(MetadataUploader metadataUploader) {
        this.metadataUploader = metadataUploader;
        threadPool = metadataUploader.threadPool;
        // The repository is labelled with the inherited logPrefix followed by this class name.
        repository = new Repository(logPrefix + " - " + getClass().getSimpleName());
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Photo photo = repository.findNextUpdatedPhoto();
        if (photo == null) {
            NotificationCenter.getInstance().removeNotification(NOTIFICATION);
            // The CRM service is told only on a run that finds no pending photo and a repository
            // that reports publishing complete.
            if (repository.isPublishingComplete()) {
                logInfo("Publishing completed");
                crm.publishingCompleted();
            }
            summary = "No more photos to synchronize";
            return null;
        }

        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        catalog = repository.getCatalog(photo.getCatalogId());
        // This check runs only when assertions are enabled with -ea.
        assert catalog != null : "Invalid catalogId " + photo.getCatalogId();

        ClientResponse response;
        if (photo.isDeleted())
            response = deletePhoto(photo);
        else
            response = updatePhoto(photo);
        metadataUploader.photoMetadataFuture = threadPool.submit(new UploadPhotoMetadataJob(metadataUploader));
        // Unlike the other metadata jobs, this one leaves the notification up after each photo; it
        // is removed only when the queue is empty.
        return response;
    }

    private ClientResponse updatePhoto(Photo photo) throws Exception {
        summary = "Updating " + photo.getLocalId() + " - " + photo.getPath();

        PhotoMetadata metadata = new PhotoMetadata();
        metadata.setCatalogUuid(catalog.getUuid());
        metadata.setLocalId(photo.getLocalId());
        metadata.setUuid(photo.getUuid());
        metadata.setVolumeUuid(photo.getVolumeUuid());
        metadata.setPath(photo.getPath());
        metadata.setRating(photo.getRating());
        metadata.setFlag(photo.getFlag());
        metadata.setCaptureTime(photo.getCaptureTime());
        metadata.setKeywords(photo.getKeywords());
        metadata.setCollections(photo.getCollections());

        // The flag is cleared only after this send returns, so a send that throws leaves the photo
        // pending.
        ClientResponse response = masterCatalog.updatePhotoMetadata(metadata);
        // Retried, reading the photo again, when another job wrote it in the meantime
        Retryable.retry(new Retryable<Void>(this, "Flagging photo " + photo.getLocalId() + " as sent") {
            @Override
            public Void call() throws Exception {
                flagAsUpdated(photo);
                return null;
            }
        });
        return response;
    }

    private ClientResponse deletePhoto(Photo photo) throws Exception {
        summary = "Deleting " + photo.getLocalId() + " - " + photo.getPath();
        try {
            // A photo without a path is not sent to the master catalog; the finally block still
            // deletes its local row.
            if (photo.getPath() == null) {
                logDebug("Removing stale photo inserted from previews db");
                return null;
            }
            return masterCatalog.deletePhoto(catalog.getUuid(), photo.getLocalId());
        } catch (Exception e) {
            logWarn("Could not delete photo " + photo + ": " + e.getLocalizedMessage());
            return null;
        } finally {
            repository.delete(photo);
        }
    }

    private void flagAsUpdated(Photo sent) throws Exception {
        // The photo is re-read by catalog and local id, and only that fresh copy has its metadata
        // flag cleared, unless it changed since it was read to be sent: then it is sent again.
        Photo photo = repository.findPhoto(catalog, sent.getLocalId());
        // With a sent version of 3 and a stored version of 4, the flag stays set and the photo can
        // be picked again; if both are 3, the flag is cleared below.
        if (photo != null && photo.getVersion() != sent.getVersion()) {
            logDebug("Photo changed while it was sent. Will send it again.");
        } else if (photo != null) {
            photo.setMetadataUpdated(false);
            repository.update((Object) photo);
        } else {
            logWarn("Photo has been removed from db. Will not update.");
        }
    }
}
