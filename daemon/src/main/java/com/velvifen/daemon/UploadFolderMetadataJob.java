/*
 * Takes one folder with pending metadata and sends either its deletion, or its catalog UUID, local
 * id, volume UUID, path and name, to the master catalog. It then submits a new job to the
 * uploader's pool, so folders are handled one per job until none are left. The catalog field is
 * set in execute and shared with the branch and re-read methods.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.FolderMetadata;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Folder;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadFolderMetadataJob extends SynchronizeJob {

    private static final Notification NOTIFICATION = Notification.UPLOADING_FOLDER_METADATA;
    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository = new Repository();
    /**
     * This is set in execute from the folder's catalog id before the helpers read it.
     */
    private Catalog catalog;

    public UploadFolderMetadataJob(MetadataUploader metadataUploader) {
        this.metadataUploader = metadataUploader;
        threadPool = metadataUploader.threadPool;
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Folder folder = repository.findNextUpdatedFolder();

        if (folder == null) {
            summary = "No more folders to synchronize";
            return null;
        }

        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        catalog = repository.getCatalog(folder.getCatalogId());
        // This check runs only when assertions are enabled with -ea.
        assert catalog != null : "Invalid catalogId " + folder.getCatalogId();

        ClientResponse response;
        if (folder.isDeleted())
            response = deleteFolder(folder);
        else
            response = updateFolder(folder);
        // The job hands over to a fresh job for the next folder; its future replaces the one
        // stored on the uploader.
        metadataUploader.folderMetadataFuture = threadPool.submit(new UploadFolderMetadataJob(metadataUploader));
        NotificationCenter.getInstance().removeNotification(NOTIFICATION);
        return response;
    }

    private ClientResponse updateFolder(Folder folder) throws Exception {
        summary = "Synchronizing folder " + folder;

        FolderMetadata metadata = new FolderMetadata();
        metadata.setCatalogUuid(catalog.getUuid());
        metadata.setLocalId(folder.getLocalId());
        // Unlike collection metadata, folder metadata also carries the volume UUID.
        metadata.setVolumeUuid(folder.getVolumeUuid());
        metadata.setPath(folder.getPath());
        metadata.setName(folder.getName());

        ClientResponse response = masterCatalog.updateFolderMetadata(metadata);
        // The pending flag is cleared only after the send returns, so a failed send leaves the
        // folder pending.
        flagAsUpdated(folder);
        return response;
    }

    private ClientResponse deleteFolder(Folder folder) throws Exception {
        summary = "Deleting folder " + folder;

        try {
            return masterCatalog.deleteFolder(catalog.getUuid(), folder.getLocalId());
        } finally {
            // The local row is deleted in finally, even when the remote delete throws, and the
            // exception still propagates.
            repository.delete(folder);
        }
    }

    private void flagAsUpdated(Folder folder) throws Exception {
        // The folder is read again by catalog and local id so the flag is cleared on the stored
        // copy; a folder removed in the meantime is only logged.
        folder = repository.findFolder(catalog, folder.getLocalId());
        if (folder != null) {
            folder.setMetadataUpdated(false);
            repository.update(folder);
        } else {
            logWarn("Folder has been removed from db. Will not update.");
        }
    }
}
