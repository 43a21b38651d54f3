/*
 * Takes one collection set with pending metadata and sends either its deletion, or its catalog
 * UUID, local id, path and name, to the master catalog. It then submits a new job to the
 * uploader's pool, so sets are handled one per job until none remain. Sets travel as collection
 * metadata marked as a set and are deleted through the collection endpoint. The catalog field is
 * set in execute and shared with the branch and lookup methods.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.CollectionMetadata;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.CollectionSet;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadCollectionSetMetadataJob extends SynchronizeJob {

    private static final Notification NOTIFICATION = Notification.UPLOADING_COLLECTIONSET_METADATA;
    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository = new Repository();
    /**
     * This is set in execute from the set's catalog id before any helper below reads it.
     */
    private Catalog catalog;

    public UploadCollectionSetMetadataJob(MetadataUploader metadataUploader) {
        this.metadataUploader = metadataUploader;
        threadPool = metadataUploader.threadPool;
    }

    @Override
    protected ClientResponse execute() throws Exception {
        CollectionSet collectionSet = repository.findNextUpdatedCollectionSet();

        if (collectionSet == null) {
            summary = "No more collection sets to synchronize";
            return null;
        }

        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        catalog = repository.getCatalog(collectionSet.getCatalogId());
        // This check runs only when assertions are enabled with -ea.
        assert catalog != null : "Invalid catalogId " + collectionSet.getCatalogId();

        ClientResponse response;
        if (collectionSet.isDeleted())
            response = deleteCollectionSet(collectionSet);
        else
            response = updateCollectionSet(collectionSet);
        // The job hands the next set to a fresh job in the pool; its future replaces the one
        // stored on the uploader.
        metadataUploader.collectionSetMetadataFuture = threadPool.submit(new UploadCollectionSetMetadataJob(metadataUploader));
        NotificationCenter.getInstance().removeNotification(NOTIFICATION);
        return response;
    }

    private ClientResponse updateCollectionSet(CollectionSet collectionSet) throws Exception {
        summary = "Synchronizing collection set " + collectionSet;

        CollectionMetadata metadata = new CollectionMetadata();
        metadata.setCatalogUuid(catalog.getUuid());
        metadata.setLocalId(collectionSet.getLocalId());
        metadata.setPath(collectionSet.getPath());
        metadata.setName(collectionSet.getName());
        // Sets and plain collections share one metadata type and one update call, and this flag is
        // what tells a set apart.
        metadata.setSet(true);

        ClientResponse response = masterCatalog.updateCollectionMetadata(metadata);
        flagAsUpdated(collectionSet);
        return response;
    }

    private ClientResponse deleteCollectionSet(CollectionSet collectionSet) throws Exception {
        summary = "Deleting collection set " + collectionSet;

        try {
            // A set is deleted with the same call as a collection, keyed by the catalog UUID and
            // the set's local id.
            return masterCatalog.deleteCollection(catalog.getUuid(), collectionSet.getLocalId());
        } finally {
            // The local row is deleted in finally, so it goes even when the remote delete throws,
            // and the exception still propagates.
            repository.delete(collectionSet);
        }
    }

    private void flagAsUpdated(CollectionSet collectionSet) throws Exception {
        // The set is read again by catalog and local id so the flag is cleared on the stored copy;
        // a set removed in the meantime is only logged.
        collectionSet = repository.findCollectionSet(catalog, collectionSet.getLocalId());
        if (collectionSet != null) {
            collectionSet.setMetadataUpdated(false);
            repository.update(collectionSet);
        } else {
            logWarn("CollectionSet has been removed from db. Will not update.");
        }
    }
}
