/*
 * Takes one collection with pending metadata and sends either its deletion, or its catalog UUID,
 * local id, path and name, to the master catalog. It then submits a new job to the uploader's
 * pool, so collections are handled one per job until none are left. The catalog field is set in
 * execute before either branch runs. Both branches, and the re-read lookup, use it for the catalog
 * UUID and the catalog key.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.CollectionMetadata;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Collection;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadCollectionMetadataJob extends SynchronizeJob {

    private static final Notification NOTIFICATION = Notification.UPLOADING_COLLECTION_METADATA;
    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository = new Repository();
    /**
     * This is set in execute, from the collection's catalog id, before updateCollection,
     * deleteCollection or flagAsUpdated read it.
     */
    private Catalog catalog;

    public UploadCollectionMetadataJob(MetadataUploader metadataUploader) {
        this.metadataUploader = metadataUploader;
        threadPool = metadataUploader.threadPool;
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Collection collection = repository.findNextUpdatedCollection();

        if (collection == null) {
            summary = "No more collections to synchronize";
            return null;
        }

        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        catalog = repository.getCatalog(collection.getCatalogId());
        // This check runs only when assertions are enabled with -ea.
        assert catalog != null : "Invalid catalogId " + collection.getCatalogId();

        ClientResponse response;
        if (collection.isDeleted())
            response = deleteCollection(collection);
        else
            response = updateCollection(collection);
        // Each job handles one collection and hands over to the next through the pool; the new
        // future replaces the one stored on the uploader.
        metadataUploader.collectionMetadataFuture = threadPool.submit(new UploadCollectionMetadataJob(metadataUploader));
        NotificationCenter.getInstance().removeNotification(NOTIFICATION);
        return response;
    }

    private ClientResponse updateCollection(Collection collection) throws Exception {
        summary = "Synchronizing collection " + collection;

        CollectionMetadata metadata = new CollectionMetadata();
        metadata.setCatalogUuid(catalog.getUuid());
        metadata.setLocalId(collection.getLocalId());
        metadata.setPath(collection.getPath());
        metadata.setName(collection.getName());

        ClientResponse response = masterCatalog.updateCollectionMetadata(metadata);
        // The pending flag is cleared only after the send returns, so a send that throws leaves
        // the collection pending.
        flagAsUpdated(collection);
        return response;
    }

    private ClientResponse deleteCollection(Collection collection) throws Exception {
        summary = "Deleting collection " + collection;

        // The local row is deleted in finally, so it is removed even when the remote delete
        // throws, and the exception still propagates.
        try {
            return masterCatalog.deleteCollection(catalog.getUuid(), collection.getLocalId());
        } finally {
            repository.delete(collection);
        }
    }

    private void flagAsUpdated(Collection collection) throws Exception {
        // The collection is read again by catalog and local id so the flag is cleared on the
        // stored copy; a collection removed in the meantime is only logged.
        collection = repository.findCollection(catalog, collection.getLocalId());
        if (collection != null) {
            collection.setMetadataUpdated(false);
            repository.update(collection);
        } else {
            logWarn("Collection has been removed from db. Will not update.");
        }
    }
}
