/*
 * Keeps the set of monitored catalog files, processes each on a two-thread pool, and turns file
 * and volume changes into jobs and listener events. addCatalog registers a catalog in the
 * repository and in lrcatMap, starts a ProcessLrcatJob and polls the catalog's directory every 30
 * seconds. The directory callback reprocesses changed catalogs, previews and originals. The volume
 * callback clears offline flags on mount and relays unmount events. The inner folderWatcher is
 * itself a registered listener that adds watches for external volumes and photo folders when
 * volumes or folders update.
 */
package com.velvifen.daemon;

import com.velvifen.common.Log;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Folder;
import com.velvifen.daemon.model.Volume;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CatalogMonitor {
	private static final Log log = new Log(CatalogMonitor.class);

	public static final long CATALOG_WATCH_PERIOD = 30 * 1000l;
	public static final long ORIGINALS_WATCH_PERIOD = 300 * 1000l; // 5 min

	/**
	 * At most two jobs run at once: catalog processing, preview and original reprocessing and
	 * offline-flag clearing all share these threads.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2, new DaemonThreadFactory("catalog-monitor"));

	VolumeWatcher volumeWatcher = new VolumeWatcher();
	DirectoryWatcher directoryWatcher = new DirectoryWatcher();
	private Repository repository = new Repository();

	/**
	 * Keyed by absolute lrcat path, so isCatalogMonitored and fileModified must look up by the
	 * same absolute form.
	 */
	private Map<String, Catalog> lrcatMap = new ConcurrentHashMap<String, Catalog>();
	/**
	 * Guarded by synchronizing on the map itself in processCatalog; it holds the latest job per
	 * catalog.
	 */
	Map<Catalog, ProcessLrcatJob> processLrcatJobMap = new HashMap<Catalog, ProcessLrcatJob>();

	/**
	 * Copy-on-write, so each fire method iterates a snapshot and listeners can be added from any
	 * thread while events are being fired.
	 */
	private List<CatalogMonitorListener> listeners = new CopyOnWriteArrayList<CatalogMonitorListener>();

	/**
	 * The listener fields are declared below this constructor, but their initializers run before
	 * its body, so they are already non-null here.
	 */
	public CatalogMonitor() {
		volumeWatcher.addVolumeWatcherListener(volumeWatcherListener);
		directoryWatcher.addDirectoryWatcherListener(directoryWatcherListener);
		addCatalogMonitorListener(folderWatcher);

		// Calls folderWatcher.foldersUpdated directly, so folders already in the repository are
		// watched before any catalog is added.
		watchAllFoldersInDb();
	}

	public void addAllCatalogsInDb() {
		List<Catalog> catalogs = repository.findCatalogs();
		for (Catalog catalog : catalogs) {
			// A catalog that fails to add is logged and skipped, so the remaining catalogs still
			// load.
			try {
				addCatalog(catalog.getLrcatFile());
			} catch (Exception e) {
				log.error("Could not add exisiting catalog to CatalogMonitor: " + e.getMessage(), e);
			}
		}
		fireCatalogsUpdatedEvent();

		// Once all catalogs have been added, the remaining updated events are fired
		fireVolumesUpdatedEvent();
		fireFoldersUpdatedEvent();
		fireCollectionSetsUpdatedEvent();
		fireCollectionsUpdatedEvent();
		firePhotosUpdatedEvent();
		firePreviewsUpdatedEvent();
		fireOriginalsUpdatedEvent();
	}

	public Future<Void> addCatalog(File lrcatFile) throws Exception {
		// Check whether catalog is in the repository already. If not, add it.
		Catalog catalog = repository.findCatalog(lrcatFile.getAbsolutePath());
		// A catalog not yet in the repository is created with metadataUpdated set and stored; an
		// existing one is reused unchanged.
		if (catalog == null) {
			catalog = new Catalog();
			catalog.setLrcatPath(lrcatFile.getAbsolutePath());
			catalog.setMetadataUpdated(true);
			repository.add(catalog);
		}

		// Add the catalog to the monitored catalogs
		lrcatMap.put(catalog.getLrcatFile().getAbsolutePath(), catalog);

		// Process the catalog
		Future<Void> future = processCatalog(catalog);

		// Watch the directory that contains the catalog
		directoryWatcher.addDirectory(catalog.getLrcatFile().getParentFile(), CATALOG_WATCH_PERIOD);

		return future;
	}

	private Future<Void> processCatalog(Catalog catalog) {
		ProcessLrcatJob processLrcatJob = null;

		// Under the map lock, an unfinished job for the same catalog is cancelled and replaced, so
		// a burst of modify events leaves only the newest job registered. The submission happens
		// after the lock is released.
		synchronized (processLrcatJobMap) {
			processLrcatJob = processLrcatJobMap.get(catalog);
			if (processLrcatJob != null) {
				if (!processLrcatJob.isDone()) {
					log.info("Cancelling existing ProcessLrcatJob");
					processLrcatJob.cancel();
				}
			}

			processLrcatJob = new ProcessLrcatJob(this, catalog);
			processLrcatJobMap.put(catalog, processLrcatJob);
		}
		return threadPool.submit(processLrcatJob);
	}

	public boolean isCatalogMonitored(File lrcatFile) {
		return lrcatMap.containsKey(lrcatFile.getAbsolutePath());
	}

	public void addCatalogMonitorListener(CatalogMonitorListener listener) {
		listeners.add(listener);
	}

	void fireCatalogsUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.catalogsUpdated();
		}
	}

	void fireVolumesUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.volumesUpdated();
		}
	}

	void fireFoldersUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.foldersUpdated();
		}
	}

	void fireCollectionSetsUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.collectionSetsUpdated();
		}
	}

	void fireCollectionsUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.collectionsUpdated();
		}
	}

	void firePhotosUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.photosUpdated();
		}
	}

	void firePreviewsUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.previewsUpdated();
		}
	}

	void fireOriginalsUpdatedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.originalsUpdated();
		}
	}

	void fireVolumeWillBeUnmountedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.volumeWillBeUnmounted();
		}
	}

	void fireVolumeUnmountedEvent() {
		for (CatalogMonitorListener l : listeners) {
			l.volumeUnmounted();
		}
	}

	private boolean isLrcatFile(File file) {
		return file.getName().endsWith(".lrcat");
	}

	private boolean isPreviewFile(File file) {
		return file.getName().endsWith(".lrprev");
	}

	/**
	 * Resolves the file's volume UUID and volume-relative path, then returns true when a
	 * repository folder on the same volume has a path that the relative path starts with. A null
	 * UUID or null path gives false.
	 */
	private boolean isOriginalFile(File file) throws Exception {
		String absolutePath = DaemonUtils.standardizePath(file.getAbsolutePath());
		String volumePath = DaemonUtils.lookupVolumePath(absolutePath);
		String volumeUuid = DaemonUtils.lookupVolumeUuid(volumePath);
		String relativePath = DaemonUtils.computeRelativePath(absolutePath);

		// Check whether the file lies in one of the known folders
		List<Folder> folders = repository.findFolders();
		for (Folder folder : folders) {
			if (   volumeUuid != null
				&& volumeUuid.equals(folder.getVolumeUuid())
				&& relativePath != null
				&& relativePath.startsWith(folder.getPath())) {

				return true;
			}
		}

		return false;
	}

	private void watchAllFoldersInDb() {
		folderWatcher.foldersUpdated();
	}

	//
	// Listeners
	//

	private VolumeWatcherListener volumeWatcherListener = new VolumeWatcherListener() {
		@Override
		public void volumeMounted(File volume) {
			// Clear the offline flag for all Photos in this volume
			ClearOfflineFlagsJob job = new ClearOfflineFlagsJob(CatalogMonitor.this, volume);
			threadPool.submit(job);
		}

		@Override
		public void volumeWillBeUnmounted(File volume) {
			// Relayed without the volume, since the listener methods take no arguments.
			fireVolumeWillBeUnmountedEvent();
		}

		@Override
		public void volumeUnmounted(File volume) {
			fireVolumeUnmountedEvent();
		}
	};

	private DirectoryWatcherListener directoryWatcherListener = new DirectoryWatcherListener() {
		@Override
		public void fileModified(File file) throws Exception {
			// The cheap name checks run first, so only a file that is neither a catalog nor a
			// preview costs the repository scan in isOriginalFile. A file that matches none of
			// them is ignored.
			if (isLrcatFile(file)) {
				// A .lrcat file that is not in lrcatMap, such as another catalog in a watched
				// directory, is logged as an error and not processed.
				Catalog catalog = lrcatMap.get(file.getAbsolutePath());
				if (catalog == null) {
					log.error("Received modified event for unexpected file " + file);
				} else {
					processCatalog(catalog);
				}
			} else if (isPreviewFile(file)) {
				threadPool.submit(new ReprocessPreviewJob(CatalogMonitor.this, file));
			} else if (isOriginalFile(file)) {
				threadPool.submit(new ReprocessOriginalJob(CatalogMonitor.this, file));
			}
		}
	};

	private CatalogMonitorListener folderWatcher = new AbstractCatalogMonitorListener() {
		@Override
		public void volumesUpdated() {
			// Watch all external volumes
			List<Volume> volumes = repository.findExternalVolumes();
			for (Volume volume : volumes) {
				// Each external volume is watched at /Volumes/ plus its name, whether or not it is
				// mounted right now.
				File f = new File("/Volumes/" + volume.getName());
				log.info("Monitoring external volume " + f);
				volumeWatcher.addDirectory(f);
			}
		}

		@Override
		public void foldersUpdated() {
			List<Folder> folders = repository.findFolders();
			for (Folder folder : folders) {
				// Prefix is the volume name on Windows, /Volumes/<name> for external volumes
				// elsewhere, else empty so the path starts at /. Example: volume ABC, folder Pics
				// gives /Volumes/ABC/Pics.
				String path = "";

				Volume volume = repository.findVolume(folder.getVolumeUuid());
				// A folder whose volume UUID is not in the repository is skipped with a warning.
				if (volume == null) {
					log.warn("Invalid volume uuid " + folder.getVolumeUuid() + ". Skipping folder update");
					continue;
				}

				if (DaemonUtils.isWindows()) {
					path = volume.getName();
				} else if (volume.isExternal()) {
					path = "/Volumes/" + volume.getName();
				}

				path += "/" + folder.getPath();
				File f = new File(path);
				// A path that is missing or is not a directory is only logged and stays unwatched
				// until a later foldersUpdated call finds it.
				if (!f.exists() || !f.isDirectory()) {
					log.warn("Could not monitor folder " + f);
				} else {
					log.info("Monitoring folder " + f + " for changes to original files");
					directoryWatcher.addDirectory(f, ORIGINALS_WATCH_PERIOD);
				}
			}
		}
	};
}
