/*
 * Sends the UUID and catalog path of one catalog with pending metadata to the master catalog and
 * clears its pending flag. It then submits a fresh job to the uploader's pool, so catalogs are
 * handled one per job until none remain. The uploading notification is shown only while a catalog
 * is being sent.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.CatalogMetadata;
import com.velvifen.daemon.model.Catalog;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadCatalogMetadataJob extends SynchronizeJob {

    private static final Notification NOTIFICATION = Notification.UPLOADING_CATALOG_METADATA;
    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository = new Repository();

    public UploadCatalogMetadataJob(MetadataUploader metadataUploader) {
        this.metadataUploader = metadataUploader;
        threadPool = metadataUploader.threadPool;
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Catalog catalog = repository.findNextUpdatedCatalog();

        if (catalog == null) {
            summary = "No more catalogs to synchronize";
            return null;
        }

        summary = "Synchronizing catalog " + catalog;

        NotificationCenter.getInstance().addNotification(NOTIFICATION);
        try {
            CatalogMetadata metadata = new CatalogMetadata();
            metadata.setUuid(catalog.getUuid());
            metadata.setLrcatPath(catalog.getLrcatPath());

            ClientResponse response = masterCatalog.updateCatalogMetadata(metadata);
            flagAsUpdated(catalog);
            // The next job is submitted only after the send and flag update succeed, and its
            // future replaces the one stored on the uploader; an exception above ends the chain at
            // this job.
            metadataUploader.catalogMetadataFuture = threadPool.submit(new UploadCatalogMetadataJob(metadataUploader));
            return response;
        } finally {
            // The finally block removes the notification even when the send or the flag update
            // throws.
            NotificationCenter.getInstance().removeNotification(NOTIFICATION);
        }
    }

    private void flagAsUpdated(Catalog catalog) throws Exception {
        // The catalog is read again by its path so the flag is cleared on the current stored copy;
        // if it was removed in the meantime, nothing is written.
        catalog = repository.findCatalog(catalog.getLrcatPath());
        if (catalog != null) {
            catalog.setMetadataUpdated(false);
            repository.update(catalog);
        } else {
            logWarn("Catalog has been removed from db. Will not update.");
        }
    }

}
