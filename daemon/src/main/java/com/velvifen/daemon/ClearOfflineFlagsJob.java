/*
 * Clears the offline flag on the photos of a volume that has been mounted: it looks up the
 * volume's UUID, resets and saves each flagged photo, then notifies the catalog monitor that
 * originals changed.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;
import com.velvifen.daemon.model.Photo;

import java.io.File;
import java.util.List;

public class ClearOfflineFlagsJob extends Job<Void> {
	private CatalogMonitor catalogMonitor;
	private File volume;
	private Repository repository = new Repository();

	public ClearOfflineFlagsJob(CatalogMonitor catalogMonitor, File volume) {
		this.catalogMonitor = catalogMonitor;
		this.volume = volume;
	}

	protected String summarize() {
		return "Clearing offline flags for originals in volume " + volume;
	}

	@Override
	protected Void execute() throws Exception {
		String volumeUuid = DaemonUtils.lookupVolumeUuid(volume.getAbsolutePath());
		List<Photo> photos = repository.findPhotosInVolume(volumeUuid);
		// A volume with no photos returns here, before logging or firing any event.
		if (photos.isEmpty()) return null;

		int count = 0;
		for (Photo photo : photos) {
			if (photo.isOriginalOffline()) {
				count++;
				photo.setOriginalOffline(false);
				repository.update(photo);
			}
		}

		logInfo("Cleared offline flag for " + count + " photos");
		// Fired even when no flag changed, provided the volume holds photos.
		catalogMonitor.fireOriginalsUpdatedEvent();
		return null;
	}
}
