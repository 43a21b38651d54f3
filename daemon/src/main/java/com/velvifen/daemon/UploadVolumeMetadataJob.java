/*
 * Synchronizes one volume per run with the master catalog and then queues a new job, so volumes
 * are handled one by one until the repository reports none pending. A volume marked as deleted is
 * deleted on the server and in the local store. Any other volume has its uuid and name sent, and
 * its metadata flag is cleared afterwards. The uploading notification is shown only while a volume
 * is being handled.
 */
package com.velvifen.daemon;

import com.velvifen.catalog.VolumeMetadata;
import com.velvifen.daemon.model.Volume;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;

public class UploadVolumeMetadataJob extends SynchronizeJob {
    private static final Notification NOTIFICATION = Notification.UPLOADING_VOLUME_METADATA;

    private MetadataUploader metadataUploader;
    private ExecutorService threadPool;
    private Repository repository;

    public UploadVolumeMetadataJob(MetadataUploader metadataUploader) {
        this.repository = new Repository();
        this.metadataUploader = metadataUploader;
        this.threadPool = metadataUploader.threadPool;
    }

    @Override
    protected ClientResponse execute() throws Exception {
        Volume volume = repository.findNextUpdatedVolume();
        // Returning here queues no further job, so the chain ends; the notification is neither
        // added nor removed on this path.
        if (volume == null) {
            summary = "No more volumes to synchronize";
            return null;
        }
        NotificationCenter.getInstance().addNotification(NOTIFICATION);
        try {
            ClientResponse response;
            if (volume.isDeleted()) {
                response = deleteVolume(volume);
            } else {
                response = updateVolume(volume);
            }

            // An exception from the update or delete skips this line, and the chain then stops.
            metadataUploader.volumeMetadataFuture = threadPool.submit(new UploadVolumeMetadataJob(metadataUploader));
            return response;
        } finally {
            NotificationCenter.getInstance().removeNotification(NOTIFICATION);
        }
    }

    private ClientResponse updateVolume(Volume volume) throws Exception {
        summary = "Synchronizing volume " + volume;

        VolumeMetadata metadata = new VolumeMetadata();

        metadata.setUuid(volume.getUuid());
        metadata.setName(volume.getName());

        ClientResponse response = masterCatalog.updateVolumeMetadata(metadata);

        // only flag as updated if it succeeds
        flagAsUpdated(volume);

        return response;
    }

    private ClientResponse deleteVolume(Volume volume) throws Exception {
        summary = "Deleting volume " + volume;

        try {
            return masterCatalog.deleteVolume(volume.getUuid());
        } finally {
            // remove the local record even if the server call fails
            repository.delete(volume);
        }
    }

    private void flagAsUpdated(Volume volume) throws Exception {
        // Re-reads the volume by uuid so the flag is cleared on the stored row; a volume deleted
        // in the meantime is only logged.
        volume = repository.findVolume(volume.getUuid());
        if (volume != null) {
            volume.setMetadataUpdated(false);
            repository.update(volume);
        } else {
            logWarn("Volume has been removed from db. Will not update.");
        }
    }
}
