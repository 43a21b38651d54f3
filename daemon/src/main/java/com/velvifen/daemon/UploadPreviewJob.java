/*
 * Uploads one preview per run for the next photo the repository reports as needing one, then
 * queues a fresh job, so photos are handled one after another until none remain. execute splits
 * the preview container file into its embedded JPEGs, which are saved as temp files listed in
 * previews. choosePreview picks the first one large enough, and the smaller ones before it are
 * rotated, cropped and uploaded with their short-side size before the chosen one goes up full
 * size. The photo, catalog, previews, cropCounter and previewImage fields are per-run state, set
 * in that order. The flagAs methods record the outcome on a freshly read copy of the photo, and
 * cleanup deletes the temp files.
 */
package com.velvifen.daemon;

import com.velvifen.common.Retryable;
import com.velvifen.common.Utils;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Photo;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

public class UploadPreviewJob extends SynchronizeJob {
    private static final Notification NOTIFICATION = Notification.UPLOADING_PREVIEWS;
    private static final int GOOD_SIZE = 1000; // at least one dimension must be 1000px

    private PreviewUploader previewUploader;
    private ExecutorService threadPool;
    private Repository repository;

    private Photo photo;

    /**
     * Found through repository.findPreview; if the file no longer exists, execute flags the photo
     * as missing instead of uploading.
     */
    private File lrPrevFile;
    /**
     * Absolute paths of the JPEGs that extractPreviews writes to temp files, in the order they
     * appear in lrPrevFile; cleanup deletes each one.
     */
    private ArrayList<String> previews;
    /**
     * Index in previews of the chosen image, which is also the number of earlier entries that
     * execute uploads cropped.
     */
    private int cropCounter;
    /**
     * Stays null when no extracted image passes isGoodPreview, and execute then flags the photo as
     * not good.
     */
    private BufferedImage previewImage;

    private Catalog catalog;

    public UploadPreviewJob(PreviewUploader previewUploader) {
        this.previewUploader = previewUploader;
        this.threadPool = previewUploader.threadPool;
        this.repository = new Repository(logPrefix + " - " + getClass().getSimpleName());
    }

    @Override
    protected ClientResponse execute() throws Exception {
        ClientResponse response = null;
        try {
            // When nothing is left the method returns before the inner try, so its finally block
            // queues no further job and the chain of preview jobs stops here.
            photo = repository.findNextUpdatedPreviewPhoto();
            if (photo == null) {
                NotificationCenter.getInstance().removeNotification(NOTIFICATION);
                // if there are no previews to synchronize, then mark the catalog as
                // having completed publishing
                if (repository.isPublishingComplete()) {
                    logInfo("Publishing completed");
                    crm.publishingCompleted();
                }

                // make sure people know when previews are missing
                if (repository.getMissingPreviewCount() > 0L) {
                    NotificationCenter.getInstance().addNotification(Notification.PREVIEWS_MISSING);
                } else {
                    NotificationCenter.getInstance().removeNotification(Notification.PREVIEWS_MISSING);
                }

                summary = "No more previews to upload";
                return null;
            }
            NotificationCenter.getInstance().addNotification(NOTIFICATION);
            summary = photo.getLocalId() + " - " + photo.getPath();

            catalog = repository.getCatalog(photo.getCatalogId());
            assert (catalog != null) : "Invalid catalogId " + photo.getCatalogId();

            // Look for the lightroom preview file
            lrPrevFile = repository.findPreview(catalog, photo);
            assert (lrPrevFile != null) : "lrPrevFile " + lrPrevFile + " is missing";

            try {
                if (!lrPrevFile.exists()) {
                    logInfo("Skipping photo " + photo.getPath() + " because the lrprev is missing.");
                    flagAsMissing();
                    return null;
                }
                extractPreviews();

                choosePreview();

                // if none of the previews are suitable, save some bandwidth by not uploading
                if (previewImage == null) {
                    flagAsNotGood();
                    return null;
                }
                // Only the chosen image is rotated here; choosePreview judged it by its unrotated
                // width and height.
                previewImage = rotate(previewImage);

                // always delete preview from master catalog - regardless of if it is a new photo or not
                masterCatalog.deletePreview(catalog.getUuid(), photo.getLocalId());

                // crop and upload the smaller previews that preceded the chosen one
                for (int i = 0; i < cropCounter; i++) {
                    try {
                        File file = new File(previews.get(i));
                        BufferedImage image = rotate(ImageIO.read(file));
                        image = Utils.cropImage(image);
                        // The size argument is the shorter side of the cropped image; response is
                        // overwritten by each upload, so the method returns the response from the
                        // full-size upload.
                        response = masterCatalog.uploadPreview(catalog.getUuid(), photo.getLocalId(),
                                Math.min(image.getWidth(), image.getHeight()),
                                Utils.bufferImage(image));
                    } catch (IIOException e) {
                        // An unreadable earlier preview is skipped without failing the job; only
                        // IIOException is caught here, so any other error reaches the outer
                        // handler.
                        logWarn("Could not process preview " + previews.get(i) + ". Skipping.");
                        continue;
                    }
                }

                // upload the full size preview
                response = masterCatalog.uploadPreview(catalog.getUuid(), photo.getLocalId(),
                        Utils.bufferImage(previewImage));

                // Only on success will we flag the photo as previewUpdated = false
                logDebug("Flagging " + photo.getPath() + " as previewUpdated = false");
                // Retried, reading the photo again, when another job wrote it in the meantime
                Retryable.retry(new Retryable<Void>(this, "Flagging " + photo.getPath() + " as previewUpdated = false") {
                    @Override
                    public Void call() throws Exception {
                        flagAsUploaded();
                        return null;
                    }
                });
            } catch (Throwable t) {
                // Any throwable from the inner block, errors included, flags the photo as missing
                // (which also deletes its preview on the master) and is rethrown wrapped as an
                // Exception, so the outer catch can record it.
                logError("Could not upload preview for " + photo.getPath() + ": " + t + ". Flagging as missing.", t);
                logInfo("Skipping photo " + photo.getPath() + " because an error was thrown while uploading.");
                flagAsMissing();
                throw new Exception("Preview Upload Failed: " + t, t);
            } finally {
                // Runs on every path through the inner try, including the early returns for a
                // missing or unsuitable preview and a failure, so one bad photo does not halt the
                // queue; the next job picks up whichever photo the repository reports next.
                previewUploader.previewFuture = threadPool.submit(new UploadPreviewJob(previewUploader));
            }
        }  catch (Exception e) {
            // Records the failure on the uploader and still rethrows it.
            previewUploader.addException(e);
            throw e;
        }
        return response;
    }

    @Override
    protected void cleanup() {
        // previews is null when the job ended before extractPreviews ran.
        if (previews != null) {
            for (String preview : previews) {
                new File(preview).delete();
            }
        }

        super.cleanup();
    }

    private void extractPreviews() throws IOException {
        logDebug("Extracting previews from " + lrPrevFile);

        // JPEG start-of-image and end-of-image markers; each image is taken as the bytes from a
        // start marker through the next end marker.
        int[] jpgHeader = new int[] {0xFF, 0xD8};
        int[] jpgTrailer = new int[] {0xFF, 0xD9};

        previews = new ArrayList<>();
        final InputStream input = new FileInputStream(lrPrevFile);
        ByteArrayOutputStream buffer = null;

        // Scans the file as overlapping byte pairs (value, nextValue); an empty file gives no
        // pairs and leaves previews empty.
        int value = input.read();
        int nextValue;
        while ((nextValue =input.read()) != -1) {
            // A start marker opens a new buffer and discards any image still being collected; the
            // marker's first byte is written by the append below on this same pass.
            if (value == jpgHeader[0] && nextValue == jpgHeader[1]) {
                buffer = new ByteArrayOutputStream();
            } else if (buffer != null && value == jpgTrailer[0] && nextValue == jpgTrailer[1]) {
                // Both marker bytes are written here because buffer is cleared before the append
                // below could run.
                buffer.write(value);
                buffer.write(nextValue);

                File previewFile = File.createTempFile("mosaic-preview", ".jpg");
                FileOutputStream output = new FileOutputStream(previewFile);
                output.write(buffer.toByteArray());
                output.close();

                previews.add(previewFile.getAbsolutePath());

                buffer = null;
            }

            // Appends the first byte of the pair; the second byte is appended on the next pass,
            // when it has become value. Example: FF D8 AA FF D9 gives (FF,D8), which opens the
            // buffer and writes FF, then (D8,AA) writes D8, (AA,FF) writes AA, and (FF,D9) writes
            // FF D9 and saves FF D8 AA FF D9.
            if (buffer != null) {
                buffer.write(value);
            }

            value = nextValue;
        }

        input.close();

        assert (!previews.isEmpty());
    }

    private boolean isGoodPreview(BufferedImage image) {
        // A preview at least as wide as the photo's recorded width counts as full resolution; a
        // recorded width of 0 or less skips this test.
        if (photo.getWidth() > 0 && photo.getWidth() <= image.getWidth()) {
            return true;
        }

        // Otherwise either side reaching GOOD_SIZE is enough: 1024x683 passes, while 800x533 fails
        // when the photo is 6000 wide.
        return image.getWidth() >= GOOD_SIZE || image.getHeight() >= GOOD_SIZE;
    }

    /**
     * Keeps the first good candidate in extraction order. cropCounter counts the candidates
     * skipped before it, so it is the index of the chosen one. A candidate that cannot be read,
     * including one for which ImageIO.read returns null, is logged and counted too. previewImage
     * stays null if nothing qualifies.
     */
    private void choosePreview() throws IOException {
        logDebug("Choosing preview from " + previews.size() + " candidates");

        cropCounter = 0;
        for (String preview : previews) {
            File file = new File(preview);
            try {
                BufferedImage image = ImageIO.read(file);
                if (isGoodPreview(image)) {
                    previewImage = image;
                    break;
                }
            } catch (Exception e) {
                logWarn("Could not read preview from " + file + ": " + e + ".", e);
            }
            cropCounter++;
        }
    }

    private BufferedImage rotate(BufferedImage image) {
        assert (image != null);

        String description = String.format("[%s, %dx%d]", photo.getUuid(), image.getWidth(), image.getHeight());

        // When both apply, the flip is done before the rotation.
        if (photo.isMirror() || photo.getQuadrants() != 0) {
            if (photo.isMirror()) {
                logDebug("Flipping image " + description);
                image = Utils.flipImage(image);
            }

            if (photo.getQuadrants() != 0) {
                logDebug("Rotating " + description + " by " + photo.getQuadrants() + " quadrants and uploading as preview");
                image = Utils.rotateImage(image, photo.getQuadrants());
            }
        } else {
            logDebug("Preview " + description + " does not need rotation");
        }

        return image;
    }

    private void flagAsUploaded() throws Exception {
        // Reads the photo again by local id, so the flag is written onto the stored copy; the
        // photo field is replaced, and becomes null if the row is gone.
        photo = repository.findPhoto(catalog, photo.getLocalId());
        if (photo != null) {
            photo.setPreviewUpdated(false);
            repository.update((Object) photo);
        } else {
            logWarn("Photo has been removed from db. Will not update.");
        }
    }

    private void flagAsMissing() throws Exception {
        // Works on a re-read copy as flagAsUploaded does; the master preview is deleted only when
        // the local row still exists.
        photo = repository.findPhoto(catalog, photo.getLocalId());
        if (photo != null) {
            photo.setPreviewMissing(true);
            repository.update((Object) photo);

            // always delete on master in the case of a missing preview
            masterCatalog.deletePreview(catalog.getUuid(), photo.getLocalId());
        } else {
            logWarn("Photo has been removed from db. Will not update.");
        }
    }

    private void flagAsNotGood() throws Exception {
        logInfo("Skipping photo " + photo.getPath() + " because the lrprev is too small.");
        // Same re-read and update steps as flagAsMissing, but setting the not-good flag.
        photo = repository.findPhoto(catalog, photo.getLocalId());
        if (photo != null) {
            photo.setPreviewNotGood(true);
            repository.update((Object) photo);

            // always delete on master if there is no good preview
            masterCatalog.deletePreview(catalog.getUuid(), photo.getLocalId());
        } else {
            logWarn("Photo has been removed from db. Will not update.");
        }
    }
}
