/*
 * Splits a preview file name of the form uuid-digest.ext into the photo's preview UUID and a
 * digest, then finds the photo by that UUID. If the digest equals the stored one, it clears the
 * photo's missing and not-good preview flags, saves the photo and notifies the catalog monitor. An
 * unknown UUID ends the job quietly and a digest mismatch ends it with a warning; neither changes
 * anything.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;
import com.velvifen.daemon.model.Photo;

import java.io.File;

/**
 * Marks the photo owning a preview file as having a good preview, provided the digest in the file name matches
 * the one stored for the photo.
 */
public class ReprocessPreviewJob extends Job<Void> {

    private CatalogMonitor catalogMonitor;
    private File previewFile;
    private Repository repository = new Repository();

    public ReprocessPreviewJob(CatalogMonitor catalogMonitor, File previewFile) {
        super(System.getProperty("mosaic.build") + " - " + CRMClient.getUsername());
        this.catalogMonitor = catalogMonitor;
        this.previewFile = previewFile;
    }

    @Override
    protected String summarize() {
        return "Reprocessing preview " + previewFile;
    }

    @Override
    protected Void execute() throws Exception {
        String previewUuid = parsePreviewUuid();
        String previewDigest = parsePreviewDigest();

        Photo photo = repository.findPhotoByPreview(previewUuid);
        if (photo == null) {
            logDebug("Preview not in Repository yet. Skipping.");
            // Only this skip sets the inherited quiet flag; the digest mismatch below does not.
            quiet = true;
            return null;
        }

        // The parsed digest is never null because substring always returns a string, so calling
        // equals on it also works when the photo has no stored digest.
        if (!previewDigest.equals(photo.getPreviewDigest())) {
            logWarn("Preview digest does not match preview. Skipping.");
            return null;
        }
        photo.setPreviewMissing(false);
        photo.setPreviewNotGood(false);
        repository.update(photo);
        catalogMonitor.firePreviewsUpdatedEvent();
        return null;
    }

    private String parsePreviewUuid() {
        // The name is split at the last hyphen, so any earlier hyphens stay in the UUID: for
        // "ab-cd-1f2e.jpg" the UUID is "ab-cd".
        int uuidPosition = previewFile.getName().lastIndexOf("-");
        if (uuidPosition == -1) throw new IllegalArgumentException(
                "Preview file name is in unexpected format: " + previewFile.getName());
        return previewFile.getName().substring(0, uuidPosition);
    }

    private String parsePreviewDigest() {
        int digestPosition = previewFile.getName().lastIndexOf("-");
        if (digestPosition == -1) throw new IllegalArgumentException(
                "Preview file name is in unexpected format: " + previewFile.getName());
        // indexOf finds the first dot, so the digest ends there; for "ab-cd-1f2e.jpg" the digest
        // is "1f2e". In "a.b-1f2e.jpg" the dot at 1 comes before the hyphen at 3, so the check
        // below rejects the name.
        int digestEnd = previewFile.getName().indexOf(".");
        if (digestEnd == -1 || digestEnd <= digestPosition) throw new IllegalArgumentException(
                "Preview file name is in unexpected format: " + previewFile.getName());
        return previewFile.getName().substring(digestPosition + 1, digestEnd);
    }
}
