/*
 * Resolves an original file's path to a volume UUID and a volume-relative path, finds the photo
 * stored under that pair, and refreshes the photo's flags from the file as it is now. It clears
 * the offline flag when the path is not offline and clears the missing flag when the file exists.
 * It sets the updated flag only when a stored checksum differs from a fresh tree hash of the file.
 * It then saves the photo and notifies the catalog monitor.
 */
package com.velvifen.daemon;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.velvifen.common.Job;
import com.velvifen.daemon.model.Photo;

import java.io.File;

/**
 * Re-checks an original file against its photo record, clearing the offline and missing flags and flagging the
 * original as updated when its checksum changed.
 */
public class ReprocessOriginalJob extends Job<Void> {

    private CatalogMonitor catalogMonitor;
    private File originalFile;
    private Repository repository = new Repository();

    public ReprocessOriginalJob(CatalogMonitor catalogMonitor, File originalFile) {
        // The superclass label joins the build system property and the CRM username; a missing
        // property appears as the text "null".
        super(System.getProperty("mosaic.build") + " - " + CRMClient.getUsername());
        this.catalogMonitor = catalogMonitor;
        this.originalFile = originalFile;
    }

    @Override
    protected String summarize() {
        return "Reprocessing original " + originalFile;
    }

    @Override
    protected Void execute() throws Exception {
        // The volume path, volume UUID and relative path all come from this one standardized path,
        // and the UUID and relative path together form the lookup key.
        String originalPath = DaemonUtils.standardizePath(originalFile.getAbsolutePath());
        String volumePath = DaemonUtils.lookupVolumePath(originalPath);
        String volumeUuid = DaemonUtils.lookupVolumeUuid(volumePath);
        String relativePath = DaemonUtils.computeRelativePath(originalPath);

        Photo photo = repository.findPhotoByPath(volumeUuid, relativePath);
        if (photo == null) {
            logDebug("Could not find a photo for original " + originalFile);
        } else {
            // This only clears the flag; an offline path leaves whatever value is already stored.
            if (!DaemonUtils.isOffline(originalFile.getAbsolutePath())) {
                photo.setOriginalOffline(false);
            }
            if (originalFile.exists()) {
                photo.setOriginalMissing(false);
                String expectedChecksum = photo.getOriginalChecksum();
                // With no stored checksum there is nothing to compare, so the file is not hashed
                // and the updated flag keeps its value.
                if (expectedChecksum != null) {
                    String actualChecksum = TreeHashGenerator.calculateTreeHash(originalFile);
                    // A mismatch only sets the flag; a matching hash does not clear a flag that is
                    // already set.
                    if (!expectedChecksum.equals(actualChecksum)) {
                        photo.setOriginalUpdated(true);
                    }
                }
            }
            repository.update(photo);
            catalogMonitor.fireOriginalsUpdatedEvent();
        }
        return null;
    }

}
