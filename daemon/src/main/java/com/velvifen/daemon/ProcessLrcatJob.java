/*
 * Mirrors one photo catalog's SQLite database into the daemon's repository. execute copies the
 * catalog and previews databases to snapshots, opens them, and then runs fixed stages in order:
 * photos, root folders and volumes, keywords, collection sets, collections, and
 * photo-to-collection links, checking for cancellation between stages. Each stage starts from the
 * ids the repository already holds for it, removes every id it meets in the catalog, adds or
 * updates records that differ, and flags as deleted the ids that remain. Keyword and collection
 * stages build per-photo strings in maps, and the collection path maps filled by the set and
 * collection stages must be complete before links are resolved. Boolean flags gathered along the
 * way decide which update events the monitor receives when execute ends.
 */
package com.velvifen.daemon;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.velvifen.common.Job;
import com.velvifen.common.Retryable;
import com.velvifen.common.model.PickFlag;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Collection;
import com.velvifen.daemon.model.CollectionSet;
import com.velvifen.daemon.model.Folder;
import com.velvifen.daemon.model.Photo;
import com.velvifen.daemon.model.Volume;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ProcessLrcatJob extends Job<Void> {

	/**
	 * Lenient ISO parser that accepts a date with or without a time part, as stored in the
	 * catalog's captureTime column. parseTimestamp reads it as a local date-time.
	 */
	private static final DateTimeFormatter formatter = ISODateTimeFormat.dateOptionalTimeParser();
	private CatalogMonitor catalogMonitor;
	/**
	 * The catalog being mirrored. Its id scopes every repository lookup in this job, and its paths
	 * point to the database files that are snapshotted.
	 */
	private Catalog catalog;
	private Repository repository;
	private CRMClient crm = new CRMClient();

	/**
	 * Filled by processKeywords from the repository before the catalog is read. It stays null
	 * until then, so applyKeywords must not run first.
	 */
	private Map<String, String> originalKeywords = null;
	/**
	 * Keyed by photo local id. processPhoto seeds each photo with ", ", and processKeyword appends
	 * to it. A photo that had all its keywords removed still gets an entry, so the empty value can
	 * differ from its stored keywords.
	 */
	private Map<String, String> updatedKeywords = new HashMap<>();

	/**
	 * Filled by processCollectionApplications and compared against updatedCollections. It stays
	 * null until that stage runs.
	 */
	private Map<String, String> originalCollections = null;
	private Map<String, String> updatedCollections = new HashMap<>();

	/**
	 * Collection and collection-set local id to name, and to parent local id. Parents are filled
	 * before children, so calculateCollectionPath can walk up to the root.
	 */
	private Map<String, String> collectionNameMap = new HashMap<>();
	private Map<String, String> collectionParentMap = new HashMap<>();

	private File catalogSnapshot;
	private Connection catalogConnection;
	/**
	 * One statement shared by every top-level catalog query. Running a new query on it closes its
	 * previous result set, so each stage reads its rows fully before the next stage starts.
	 */
	private Statement catalogStmt;

	private File previewsSnapshot;
	private Connection previewsConnection;
	/**
	 * Prepared once, and re-bound with each photo's local id in processPhoto.
	 */
	private PreparedStatement previewsStmt;

	/**
	 * Set to true by any stage that changes a record of that kind. The finally block in execute
	 * reads them to decide which events to fire. None is reset during the job.
	 */
	private boolean volumesUpdated;
	private boolean foldersUpdated;
	private boolean collectionSetsUpdated;
	private boolean collectionsUpdated;
	private boolean photosUpdated;
	private boolean originalsUpdated;

	/**
	 * Each of these sets starts as every id the repository knows for this catalog, or every volume
	 * id. Ids seen in the catalog are removed, and whatever is left is flagged deleted.
	 */
	private Set<String> deletedPhotos;
	private Set<String> deletedVolumes;
	private Set<String> deletedFolders;
	private Set<String> deletedCollectionSets;
	private Set<String> deletedCollections;

	/**
	 * Counters used only for log output.
	 */
	private int addedPhotoCount;
	private int updatedPhotoCount;
	private int missingPreviewPhotoCount;

	public ProcessLrcatJob(CatalogMonitor catalogMonitor, Catalog catalog) {
		// The log prefix is built from the mosaic.build system property and the CRM username. The
		// repository reuses it, together with the class name, as its own label.
		super(System.getProperty("mosaic.build") + " - " + CRMClient.getUsername());
		this.catalogMonitor = catalogMonitor;
		this.catalog = catalog;
		this.repository = new Repository(logPrefix + " - " + getClass().getSimpleName());

		// Only checked when assertions are enabled. The catalog must already be registered in the
		// repository, because every later lookup is scoped by its id.
		assert repository.findCatalog(catalog.getLrcatPath()) != null : "Catalog not found";
	}

	protected String summarize() {
		return "Processing lrcat for catalog " + catalog;
	}

	@Override
	protected Void execute() throws Exception {
		// Cancellation is checked before each stage. A cancelled run returns early, skips removing
		// the failure notification, and still fires events from the finally block.
		try {
			connectToCatalog();
			connectToPreviews();

			if (cancelled) return null;
			processPhotos();

			if (cancelled) return null;
			processFolders();

			if (cancelled) return null;
			processKeywords();

			if (cancelled) return null;
			applyKeywords();

			if (cancelled) return null;
			processCollectionSets();

			if (cancelled) return null;
			processCollections();

			if (cancelled) return null;
			processCollectionApplications();

			if (cancelled) return null;
			applyCollectionApplications();

			// Reached only when every stage has finished without error and without cancellation.
			NotificationCenter.getInstance().removeNotification(Notification.PROCESS_LRCAT_FAILED);
		}

		catch (Exception e) {
			// The failure notification stays until a later run completes. The exception is
			// rethrown, so the Job base class still sees the failure.
			NotificationCenter.getInstance().addNotification(Notification.PROCESS_LRCAT_FAILED);
			throw e;
		}

		finally {
			// Runs on success, failure and cancel alike, so listeners hear about whatever was
			// written before the job stopped. The catalogs event is the only one that always
			// fires.
			if (volumesUpdated) catalogMonitor.fireVolumesUpdatedEvent();
			if (foldersUpdated) catalogMonitor.fireFoldersUpdatedEvent();
			if (collectionSetsUpdated) catalogMonitor.fireCollectionSetsUpdatedEvent();
			if (collectionsUpdated) catalogMonitor.fireCollectionsUpdatedEvent();
			firePhotosUpdated();
			if (originalsUpdated) catalogMonitor.fireOriginalsUpdatedEvent();
			catalogMonitor.fireCatalogsUpdatedEvent();
		}

		return null;
	}

	private void connectToCatalog() throws Exception {
		// The live catalog file is never queried directly. Each attempt copies it to a snapshot
		// and opens the copy.
		final String op = "Connecting to catalog " + catalog.getLrcatPath();

		catalogStmt = Retryable.retry(new Retryable<Statement>(this, op) {

			@Override
			public Statement call() throws Exception {
				try {
					// Returning null on cancel leaves catalogStmt null. execute checks cancelled
					// before the first stage that uses it.
					if (cancelled) return null;
					catalogSnapshot = DaemonUtils.snapshot(catalog.getLrcatFile());
					catalogConnection = DaemonUtils.connectToSqliteDb(catalogSnapshot);
					Statement stmt = catalogConnection.createStatement();
					// Probe query: if the copy is unreadable or not a catalog, this throws and the
					// attempt is retried.
					ResultSet rs = stmt.executeQuery("select id_local from Adobe_images");
					rs.close();

					// The statement is kept open on purpose. It is the shared catalogStmt that
					// later stages query through.
					return stmt;
				}

				catch (Exception e) {
					// A failed attempt closes its connection and deletes its own snapshot so
					// retries don't pile up copies. The one-second sleep paces the retries.
					if (catalogConnection != null) {
						try { catalogConnection.close(); } catch (SQLException ce) {}
					}
					if (catalogSnapshot != null) {
						catalogSnapshot.delete();
					}

					Thread.sleep(1000);
					throw e;
				}
			}
		});
	}

	private void connectToPreviews() throws Exception {
		// Same snapshot-and-retry scheme as connectToCatalog, applied to the previews database.
		final String op = "Connecting to previews " + catalog.getPreviewsFile();

		previewsStmt = Retryable.retry(new Retryable<PreparedStatement>(this, op) {

			@Override
			public PreparedStatement call() throws Exception {
				try {
					if (cancelled) return null;
					previewsSnapshot = DaemonUtils.snapshot(catalog.getPreviewsFile());
					previewsConnection = DaemonUtils.connectToSqliteDb(previewsSnapshot);
					Statement stmt = previewsConnection.createStatement();

					// test the connection
					ResultSet rs = stmt.executeQuery("select imageId from ImageCacheEntry");
					rs.close();
					// The probe statement is closed, unlike in connectToCatalog, because only the
					// prepared statement below is kept.
					stmt.close();

					// Joins the cache entry to its pyramid by both uuid and digest, so dimensions
					// come from the pyramid matching the current preview.
					PreparedStatement pstmt = previewsConnection.prepareStatement(
						"select a.uuid, a.digest, a.orientation,b.croppedWidth,b.croppedHeight " +
						"from ImageCacheEntry as a, Pyramid as b " +
						"where a.imageId = ? and a.uuid = b.uuid and a.digest = b.digest");

					return pstmt;
				}

				catch (Exception e) {
					if (previewsConnection != null) {
						try { previewsConnection.close(); } catch (SQLException ce) {}
					}
					if (previewsSnapshot != null) {
						previewsSnapshot.delete();
					}

					Thread.sleep(1000);
					throw e;
				}
			}
		});
	}

	/**
	 * Closes both connections before deleting the snapshot files they read from. Each close
	 * swallows its error, so one failure does not stop the rest of the cleanup.
	 */
	@Override
	protected void cleanup() {
		if (catalogConnection != null) {
			try { catalogConnection.close(); } catch (SQLException e) {}
		}

		if (previewsConnection != null) {
			try { previewsConnection.close(); } catch (SQLException e) {}
		}

		if (catalogSnapshot != null) catalogSnapshot.delete();
		if (previewsSnapshot != null) previewsSnapshot.delete();

		super.cleanup();
	}

	/**
	 * Any photo id not met in the loop below, including photos beyond the quota, stays in
	 * deletedPhotos and is later flagged deleted.
	 */
	private void processPhotos() throws SQLException, Exception {
		logDebug("Processing photos");
		deletedPhotos = repository.findAllPhotoIds(catalog);

		// Only the "Free" plan is capped. For example, with a quota of 500, only the 500 newest
		// non-video photos are kept, and older ones in the repository are flagged deleted.
		long quota = "Free".equals(crm.getPlan()) ? crm.getQuota() : Long.MAX_VALUE;

		// Joins each image to its file, folder and root folder to rebuild the absolute path,
		// excludes videos, and sorts by capture time, newest first.
		ResultSet photos = catalogStmt.executeQuery(
			"select a.id_local,a.id_global,a.rating,a.captureTime,a.pick,b.absolutePath,c.pathFromRoot,d.baseName,d.extension " +
			"from Adobe_images as a, AgLibraryRootFolder as b, AgLibraryFolder as c, AgLibraryFile as d " +
			"where a.rootFile = d.id_local and d.folder = c.id_local and c.rootFolder = b.id_local and a.fileFormat <> 'VIDEO'" +
			"order by captureTime desc");

		// photos are processed from newest to oldest, up to the quota

		for (long i = 0; !cancelled && photos.next() && i < quota; i++) {
			String localId = photos.getString("id_local");
			String uuid = photos.getString("id_global");
			int rating = photos.getInt("rating");
			String captureTime = photos.getString("captureTime");
			int flag = photos.getInt("pick");
			String absolutePath = photos.getString("absolutePath");
			String pathFromRoot = photos.getString("pathFromRoot");
			String baseName = photos.getString("baseName");
			String extension = photos.getString("extension");

			// The concatenation below relies on the trailing slashes. For example, "/photos/" +
			// "trip/" + "img1" + "." + "jpg" gives "/photos/trip/img1.jpg". An empty pathFromRoot
			// means the file sits directly in the root folder.
			assert absolutePath.endsWith("/") : "Unexpected absolutePath " + absolutePath;
			assert pathFromRoot.isEmpty() || pathFromRoot.endsWith("/") : "Unexpected pathFromRoot " + pathFromRoot;

			String path = absolutePath + pathFromRoot + baseName + "." + extension;

			processPhoto(localId, uuid, path, rating, flag, captureTime);

			// i is checked after the photo is processed, so this fires after the 1st, 1001st,
			// 2001st photo and so on. It pushes progress to listeners once photosUpdated has been
			// set.
			if (i % 1000 == 0) {
				logDebug("Processed " + i + " photos, added " + addedPhotoCount + ", updated " + updatedPhotoCount);
				firePhotosUpdated();
			}
		}

		photos.close();

		if (missingPreviewPhotoCount > 0) {
			logWarn("Missing preview information for " + missingPreviewPhotoCount + " photos");
		}

		// A cancelled run must not flag photos deleted, because the loop may have stopped before
		// reaching them.
		if (cancelled) return;
		flagRemainingDeletedPhotos();
	}

	private void processPhoto(final String localId, final String uuid, final String path, int rating, int flag, String captureTime) throws Exception {
		assert localId != null : "Missing localId";
		assert uuid != null : "Missing uuid";
		assert path != null : "Missing path";

		// Seeding both maps with ", " gives every processed photo a baseline that equals an empty
		// keyword or collection list.
		deletedPhotos.remove(localId);
		updatedKeywords.put(localId, ", ");
		updatedCollections.put(localId, ", ");

		final String volumePath = DaemonUtils.lookupVolumePath(path);
		final String volumeUuid = DaemonUtils.lookupVolumeUuid(volumePath);
		// Pattern.quote makes any regex characters in the volume path literal. For example, if
		// volumePath is "/Volumes/Disk", the path "/Volumes/Disk/pics/a.jpg" gives "/pics/a.jpg",
		// and the line after strips it to "pics/a.jpg".
		final String s = path.replaceFirst(Pattern.quote(volumePath), "");
		final String relativePath = s.startsWith("/") ? s.substring(1) : s;

		// Throws NumberFormatException if the local id is not an integer. Only the first matching
		// preview row is used.
		previewsStmt.setInt(1, Integer.parseInt(localId));
		ResultSet rs = previewsStmt.executeQuery();
		// When no preview row exists, every preview field below falls back to null, 0 or false,
		// and the photo is counted for the warning in processPhotos.
		final boolean missingPreviewInfo = !rs.next();

		if (missingPreviewInfo) missingPreviewPhotoCount++;

		final String previewUuid = missingPreviewInfo ? null : rs.getString("uuid");
		final String previewDigest = missingPreviewInfo ? null : rs.getString("digest");
		final String orientation = missingPreviewInfo ? null : rs.getString("orientation");
		final boolean mirror = missingPreviewInfo ? false : orientationToMirror(orientation);
		final int quadrants = missingPreviewInfo ? 0 : orientationToQuadrants(orientation);
		final int width = missingPreviewInfo ? 0 : rs.getInt("croppedWidth");
		final int height = missingPreviewInfo ? 0 : rs.getInt("croppedHeight");

		// Only the repository read and write are retried. Path lookups and the preview query above
		// run once per photo.
		Retryable.retry(new Retryable<Void>(this, "Processing photo " + localId) {

			@Override
			public Void call() throws Exception {
				Photo photo = repository.findPhoto(catalog,localId);

				if (photo == null) {
					addPhoto(localId, uuid, path, rating, flag, captureTime, volumeUuid, relativePath,
							previewUuid, previewDigest, missingPreviewInfo, mirror, quadrants, width, height);
				}

				else {
					updatePhoto(uuid, path, rating, flag, captureTime, volumeUuid, relativePath,
							previewUuid, previewDigest, missingPreviewInfo, mirror, quadrants, width, height, photo);
				}

				return null;
			}
		});
	}

	/**
	 * Photos are only marked deleted, never removed. A record that disappeared since
	 * findAllPhotoIds is skipped.
	 */
	private void flagRemainingDeletedPhotos() throws Exception {
		photosUpdated |= !deletedPhotos.isEmpty();
		originalsUpdated |= !deletedPhotos.isEmpty();

		for (final String localId : deletedPhotos) {
			Retryable.retry(new Retryable<Void>(this, "Flagging photo as deleted " + localId) {

				@Override
				public Void call() throws Exception {
					Photo photo = repository.findPhoto(catalog,localId);

					if (photo != null) {
						photo.setDeleted(true);
						photo.setMetadataUpdated(true);
						repository.update(photo);
					}

					return null;
				}
			});
		}
	}

	private void processFolders() throws SQLException, Exception {
		logDebug("Processing folders");
		// Starts from every known volume. Any volume that neither a root folder of this catalog nor
		// a folder of another catalog resolves to is flagged deleted.
		deletedVolumes = repository.findAllVolumeIds();
		deletedFolders = repository.findAllFolderIds(catalog);

		// Only root folders are mirrored as folders. Subfolders show up only through photo paths.
		ResultSet folders = catalogStmt.executeQuery("select id_local,id_global,absolutePath,name from AgLibraryRootFolder");

		while (!cancelled && folders.next()) {
			String localId = folders.getString("id_local");
			String uuid = folders.getString("id_global");
			String name = folders.getString("name");
			String path = folders.getString("absolutePath");

			processFolder(localId, uuid, name, path);
		}

		folders.close();
		// This runs after the root-folder loop, so volumes used by this catalog are already
		// removed. It also keeps volumes that belong to other catalogs' folders.
		for (Folder folder : repository.findFolders()) {
			if (folder.getCatalogId() != catalog.getId()) deletedVolumes.remove(folder.getVolumeUuid());
		}
		if (cancelled) return;
		flagRemainingDeletedVolumes();
		// Stops here if cancelled during the folder loop, so unseen folders and volumes are not
		// wrongly flagged deleted.
		if (cancelled) return;
		flagRemainingDeletedFolders();
	}

	private void processFolder(final String localId, final String uuid, final String name, final String path) throws Exception {
		assert localId != null : "Missing localId";
		assert uuid != null : "Missing uuid";
		assert name != null : "Missing name";
		assert path != null : "Missing path";

		// The relative path comes from DaemonUtils.computeRelativePath here, while processPhoto
		// strips the volume prefix itself.
		final String volumePath = DaemonUtils.lookupVolumePath(path);
		final String volumeUuid = DaemonUtils.lookupVolumeUuid(volumePath);
		final String relativePath = DaemonUtils.computeRelativePath(path);

		deletedVolumes.remove(volumeUuid);
		deletedFolders.remove(localId);

		// Volume creation is not wrapped in a retry, and an existing volume is never updated here.
		// Only a missing one is added, with its name and its external flag taken from the lookups.
		Volume volume = repository.findVolume(volumeUuid);

		if (volume == null) {
			volume = new Volume();
			volume.setUuid(volumeUuid);
			volume.setName(DaemonUtils.lookupVolumeName(volumePath));
			volume.setExternal(DaemonUtils.isExternal(path));
			volume.setMetadataUpdated(true);
			repository.add(volume);
			volumesUpdated = true;
		}

		Retryable.retry(new Retryable<Void>(this, "Processing folder " + localId) {

			@Override
			public Void call() throws Exception {
				Folder folder = repository.findFolder(catalog, localId);

				if (folder == null) {
					folder = new Folder();
					folder.setCatalogId(catalog.getId());
					folder.setLocalId(localId);
					folder.setVolumeUuid(volumeUuid);
					folder.setPath(relativePath);
					folder.setName(name);
					folder.setMetadataUpdated(true);
					repository.add(folder);
					foldersUpdated = true;
				}

				else {
					// Each changed field is copied onto the folder. The folder is written, and the
					// event flag set, only if at least one field differed.
					boolean metadataUpdated = false;

					if (!volumeUuid.equals(folder.getVolumeUuid())) {
						metadataUpdated = true;
						folder.setVolumeUuid(volumeUuid);
					}

					if (!relativePath.equals(folder.getPath())) {
						metadataUpdated = true;
						folder.setPath(relativePath);
					}

					if (!name.equals(folder.getName())) {
						metadataUpdated = true;
						folder.setName(name);
					}

					if (metadataUpdated) {
						folder.setMetadataUpdated(true);
						repository.update(folder);
						foldersUpdated = true;
					}
				}

				return null;
			}
		});
	}

	private void flagRemainingDeletedVolumes() throws Exception {
		// Volumes are shared across catalogs, so this set was first filtered by every catalog's
		// folders in processFolders.
		volumesUpdated |= !deletedVolumes.isEmpty();

		for (final String uuid : deletedVolumes) {
			Retryable.retry(new Retryable<Void>(this, "Flagging volume as deleted " + uuid) {

				@Override
				public Void call() throws Exception {
					Volume volume = repository.findVolume(uuid);

					if (volume != null) {
						volume.setDeleted(true);
						volume.setMetadataUpdated(true);
						repository.update(volume);
					}

					return null;
				}
			});
		}
	}

	private void flagRemainingDeletedFolders() throws Exception {
		foldersUpdated |= !deletedFolders.isEmpty();

		for (final String localId : deletedFolders) {
			Retryable.retry(new Retryable<Void>(this, "Flagging folder as deleted " + localId) {

				@Override
				public Void call() throws Exception {
					Folder folder = repository.findFolder(catalog, localId);

					if (folder != null) {
						folder.setDeleted(true);
						folder.setMetadataUpdated(true);
						repository.update(folder);
					}

					return null;
				}
			});
		}
	}

	/**
	 * Must run after processPhotos, which seeds updatedKeywords with each photo's empty baseline.
	 */
	private void processKeywords() throws SQLException {
		logDebug("Processing keywords");
		originalKeywords = repository.getKeywordRecords(catalog);

		// One row per keyword-to-image link, with videos excluded to match processPhotos. Rows for
		// photos beyond the quota still create entries here.
		ResultSet keywords = catalogStmt.executeQuery(
			"select a.image, b.name, c.fileFormat from AgLibraryKeywordImage as a, AgLibraryKeyword as b, Adobe_images as c " +
			"where a.tag = b.id_local and a.image = c.id_local and c.fileFormat <> 'VIDEO'");

		while (!cancelled && keywords.next()) {
			String localId = keywords.getString("image");
			String keyword = keywords.getString("name");
			processKeyword(localId, keyword);
		}

		keywords.close();
	}

	private void processKeyword(String localId, String keyword) {
		assert localId != null : "Missing localId";
		assert keyword != null : "Missing keyword";

		// Builds a list with delimiters on both sides. For example, keywords "sea" then "sky" turn
		// ", " into ", sea, sky, ". The order follows the query's row order, so the same keywords
		// in another order compare unequal in applyKeywords.
		String keywords = updatedKeywords.get(localId);

		if (keywords == null) {
			keywords = ", ";
		}

		keywords += keyword + ", ";
		updatedKeywords.put(localId, keywords);
	}

	private void applyKeywords() throws Exception {
		logDebug("Applying keywords");

		for (Map.Entry<String, String> entry : updatedKeywords.entrySet()) {
			if (cancelled) break;

			final String localId = entry.getKey();
			final String keywords = entry.getValue();
			String original = originalKeywords.get(localId);

			// An id the repository has no keyword record for is logged and skipped. No photo is
			// created here.
			if (original == null) {
				logWarn("Found keyword for unknown photo " + localId + ". Skipping.");
				continue;
			}

			// An exact string match means nothing changed, so there is no write.
			if (original.equals(keywords)) continue;

			Retryable.retry(new Retryable<Void>(this, "Applying keywords " + keywords + " to photo " + localId) {

				@Override
				public Void call() throws Exception {
					logDebug("Updating keywords for photo " + localId);
					Photo photo = repository.findPhoto(catalog,localId);

					// The photo can vanish between reading the records and this lookup. That case
					// is logged, and the run goes on.
					if (photo == null) {
						logError("Could not process keywords " + keywords + ". Could not find photo " + catalog.getId() + "-" + localId + ". Skipping.");
						return null;
					}

					photo.setKeywords(keywords);
					photo.setMetadataUpdated(true);
					repository.update(photo);
					photosUpdated = true;

					return null;
				}
			});
		}
	}

	private void processCollectionSets() throws SQLException, Exception {
		logDebug("Processing collection sets");
		deletedCollectionSets = repository.findAllCollectionSetIds(catalog);

		// Reads only top-level sets. processCollectionSet walks down from each one, so parents are
		// always handled before children.
		ResultSet collectionSets = catalogStmt.executeQuery("" +
			"select id_local,name,parent from AgLibraryCollection " +
			"where creationId = 'com.adobe.ag.library.group' and parent is null");

		while (!cancelled && collectionSets.next()) {
			String localId = collectionSets.getString("id_local");
			String name = collectionSets.getString("name");
			String parentId = collectionSets.getString("parent");

			processCollectionSet(localId, name, parentId);
		}

		collectionSets.close();
		if (cancelled) return;
		flagRemainingDeletedCollectionSets();
	}

	private void processCollectionSet(String localId, String name, String parentId) throws Exception {
		assert localId != null : "Missing localId";
		assert name != null : "Missing name";

		// The depth-first order matters. The path uses the parent's map entries, and this set's
		// own entries are stored before its children are queried.
		deletedCollectionSets.remove(localId);
		updateCollectionSetInDb(localId, name, parentId);

		collectionNameMap.put(localId, name);
		collectionParentMap.put(localId, parentId);

		// A separate statement per level, because the shared catalogStmt's result set is still
		// open in processCollectionSets and the recursion nests. The finally block closes it even
		// if a child throws.
		PreparedStatement stmt = catalogConnection.prepareStatement("" +
			"select id_local,name,parent from AgLibraryCollection " +
			"where creationId = 'com.adobe.ag.library.group' and parent = ?");

		try {
			stmt.setString(1, localId);
			ResultSet collectionSets = stmt.executeQuery();

			while (collectionSets.next()) {
				processCollectionSet(collectionSets.getString("id_local"), collectionSets.getString("name"), collectionSets.getString("parent"));
			}

			collectionSets.close();
		}

		finally {
			stmt.close();
		}
	}

	private void updateCollectionSetInDb(final String localId, final String name, final String parentId) throws Exception {
		// For example, if set 10 is "Trips" with no parent, and set 11 is "Europe" with parent 10,
		// then set 11's path is "Trips/Europe".
		final String path = calculateCollectionPath(parentId, name, false);

		Retryable.retry(new Retryable<Void>(this, "Processing collection set " + localId) {

			@Override
			public Void call() throws Exception {
				CollectionSet collectionSet = repository.findCollectionSet(catalog, localId);

				if (collectionSet == null) {
					collectionSet = new CollectionSet();
					collectionSet.setCatalogId(catalog.getId());
					collectionSet.setLocalId(localId);
					collectionSet.setPath(path);
					collectionSet.setName(name);
					collectionSet.setMetadataUpdated(true);
					repository.add(collectionSet);
					collectionSetsUpdated = true;
				}

				else {
					boolean metadataUpdated = false;

					if (!path.equals(collectionSet.getPath())) {
						metadataUpdated = true;
						collectionSet.setPath(path);
					}

					if (!name.equals(collectionSet.getName())) {
						metadataUpdated = true;
						collectionSet.setName(name);
					}

					if (metadataUpdated) {
						collectionSet.setMetadataUpdated(true);
						repository.update(collectionSet);
						collectionSetsUpdated = true;
					}
				}

				return null;
			}
		});
	}

	private void flagRemainingDeletedCollectionSets() throws Exception {
		// Only called when the whole tree was walked without cancellation, so every live set has
		// been removed from deletedCollectionSets.
		collectionSetsUpdated |= !deletedCollectionSets.isEmpty();

		for (final String localId : deletedCollectionSets) {
			Retryable.retry(new Retryable<Void>(this, "Flagging collection set as deleted " + localId) {

				@Override
				public Void call() throws Exception {
					CollectionSet collectionSet = repository.findCollectionSet(catalog, localId);

					if (collectionSet != null) {
						collectionSet.setDeleted(true);
						collectionSet.setMetadataUpdated(true);
						repository.update(collectionSet);
					}

					return null;
				}
			});
		}
	}

	private void processCollections() throws SQLException, Exception {
		logDebug("Processing collections");
		// Must run after processCollectionSets, because a collection's path is built from its
		// parent set's map entries.
		deletedCollections = repository.findAllCollectionIds(catalog);

		// systemOnly = 0 excludes collections the catalog keeps for itself. The same filter is
		// used in processCollectionApplications, so every link there refers to a collection cached
		// here.
		ResultSet collections = catalogStmt.executeQuery(
			"select id_local,name,parent from AgLibraryCollection " +
			"where creationId = 'com.adobe.ag.library.collection' and systemOnly = 0");

		while (!cancelled && collections.next()) {
			String localId = collections.getString("id_local");
			String name = collections.getString("name");
			String parentId = collections.getString("parent");

			processCollection(localId, name, parentId);
		}

		collections.close();
		if (cancelled) return;
		flagRemainingDeletedCollections();
	}

	private void processCollection(final String localId, final String name, final String parentId) throws Exception {
		assert localId != null : "Missing localId";
		assert name != null : "Missing name";

		deletedCollections.remove(localId);
		// For example, the collection "Paris" with parent set 11 from the earlier example gets the
		// path "Trips/Europe/Paris".
		final String path = calculateCollectionPath(parentId, name, false);

		Retryable.retry(new Retryable<Void>(this, "Processing collection " + localId) {

			@Override
			public Void call() throws Exception {
				Collection collection = repository.findCollection(catalog, localId);

				if (collection == null) {
					collection = new Collection();
					collection.setCatalogId(catalog.getId());
					collection.setLocalId(localId);
					collection.setPath(path);
					collection.setName(name);
					collection.setMetadataUpdated(true);
					repository.add(collection);
					collectionsUpdated = true;
				}

				else {
					boolean metadataUpdated = false;

					if (!path.equals(collection.getPath())) {
						metadataUpdated = true;
						collection.setPath(path);
					}

					if (!name.equals(collection.getName())) {
						metadataUpdated = true;
						collection.setName(name);
					}

					if (metadataUpdated) {
						collection.setMetadataUpdated(metadataUpdated);
						repository.update(collection);
						collectionsUpdated = true;
					}
				}

				// cache these things because they're needed by processCollectionApplication
				collectionNameMap.put(localId, name);
				collectionParentMap.put(localId, parentId);
				return null;
			}
		});
	}

	private void flagRemainingDeletedCollections() throws Exception {
		collectionsUpdated |= !deletedCollections.isEmpty();

		for (final String localId : deletedCollections) {
			Retryable.retry(new Retryable<Void>(this, "Flagging collection set as deleted " + localId) {

				@Override
				public Void call() throws Exception {
					Collection collection = repository.findCollection(catalog, localId);

					if (collection != null) {
						collection.setDeleted(true);
						collection.setMetadataUpdated(true);
						repository.update(collection);
					}
					return null;
				}
			});
		}
	}

	private void processCollectionApplication(String localId, String collectionId) {
		assert localId != null : "Missing localId";
		assert collectionId != null : "Missing collectionId";

		// Links are stored by collection path, not by id. A renamed or moved collection therefore
		// changes the string of every photo in it.
		final String path = calculateCollectionPath(collectionId, false);

		String collections = updatedCollections.get(localId);

		if (collections == null) {
			collections = ", ";
		}

		// Same delimiter format as keywords. For example, a photo in two collections becomes ",
		// Trips/Europe/Paris, Favorites, ".
		collections += path + ", ";
		updatedCollections.put(localId, collections);
	}

	private void processCollectionApplications() throws SQLException {
		logDebug("Processing collection applications");
		// Loaded just before the links are read. applyCollectionApplications compares each photo's
		// built string against this map.
		originalCollections = repository.getCollectionRecords(catalog);

		ResultSet collectionApplications = catalogStmt.executeQuery(
			"select a.image, a.collection from AgLibraryCollectionImage as a, AgLibraryCollection as b " +
			"where a.collection = b.id_local and " +
			"      b.creationId = 'com.adobe.ag.library.collection' and " +
			"      b.systemOnly = 0");

		while (!cancelled && collectionApplications.next()) {
			String localId = collectionApplications.getString("image");
			String collectionId = collectionApplications.getString("collection");
			processCollectionApplication(localId, collectionId);
		}

		collectionApplications.close();
	}

	/**
	 * Same compare-then-write pattern as applyKeywords. A photo with no stored record is skipped,
	 * and an unchanged string causes no write.
	 */
	private void applyCollectionApplications() throws Exception {
		for (Map.Entry<String, String> entry : updatedCollections.entrySet()) {
			if (cancelled) break;

			final String localId = entry.getKey();
			final String collections = entry.getValue();
			String original = originalCollections.get(localId);

			if (original == null) {
				logWarn("Found collection application for unknown photo " + localId + ". Skipping.");
				continue;
			}

			if (original.equals(collections)) continue;

			Retryable.retry(new Retryable<Void>(this, "Applying collections " + collections + " to photo " + localId) {

				@Override
				public Void call() throws Exception {
					Photo photo = repository.findPhoto(catalog,localId);

					if (photo == null) {
						logError("Could not process collections " + collections + ". Could not find photo " + catalog.getId() + "-" + localId + ". Skipping.");
						return null;
					}

					photo.setCollections(collections);
					photo.setMetadataUpdated(true);
					repository.update(photo);
					photosUpdated = true;
					return null;
				}
			});
		}
	}

	/**
	 * Maps the catalog's pick column: -1 is REJECT, 1 is PICK, and 0 or any other value is
	 * NEUTRAL.
	 */
	private PickFlag convertFlag(int flag) {
		switch (flag) {
		case -1: return PickFlag.REJECT;
		case 1: return PickFlag.PICK;
		default: return PickFlag.NEUTRAL;
		}
	}

	/**
	 * Recurses up through the parent map until it reaches a null parent, then joins the names with
	 * "/". With hash set, each segment is replaced by its MD5 hex. Every call in this class passes
	 * false.
	 */
	private String calculateCollectionPath(String parentId, String name, boolean hash) {
		if (parentId == null) {
			return hash ? DigestUtils.md5Hex(name) : name; // base case
		}

		else {
			String parentName = collectionNameMap.get(parentId);
			String grandparentId = collectionParentMap.get(parentId);
			String parentPath = calculateCollectionPath(grandparentId, parentName, hash);
			return parentPath + "/" + (hash ? DigestUtils.md5Hex(name) : name);
		}
	}

	/**
	 * The collection's own name and parent must already be cached by processCollection or
	 * processCollectionSet.
	 */
	private String calculateCollectionPath(String collectionId, boolean hash) {
		assert collectionNameMap.containsKey(collectionId) : "Collection Id " + collectionId + " is not in name map";
		assert collectionParentMap.containsKey(collectionId) : "Collection Id " + collectionId + " is not in parent map";

		return calculateCollectionPath(collectionParentMap.get(collectionId), collectionNameMap.get(collectionId), hash);
	}

	private long parseTimestamp(String captureTime) {
		// A null or empty capture time gives 0, the same value as an unset timestamp.
		if (captureTime == null || captureTime.isEmpty()) return 0;
		LocalDateTime ldt = formatter.parseLocalDateTime(captureTime);

		try {
			return ldt.toDateTime().getMillis();
		}

		catch (Exception e) {
			// local time doesn't exist in this time zone (DST)
			ldt = ldt.withHourOfDay(ldt.getHourOfDay() + 1);
			return ldt.toDateTime().getMillis();
		}
	}

	private void addPhoto(final String localId, final String uuid, final String path, int rating, int flag, String captureTime,
										final String volumeUuid, final String relativePath, final String previewUuid,
										final String previewDigest, final boolean previewMissing, final boolean mirror,
										final int quadrants, final int width, final int height) throws Exception {

		Photo photo = new Photo();
		photo.setCatalogId(catalog.getId());
		photo.setLocalId(localId);
		photo.setUuid(uuid);
		photo.setVolumeUuid(volumeUuid);
		photo.setPath(relativePath);
		photo.setAbsolutePath(path);
		photo.setRating(rating);
		photo.setFlag(convertFlag(flag));

		if (captureTime != null) {
			photo.setCaptureTime(parseTimestamp(captureTime));
		}

		// the preview may not have been generated yet
		photo.setPreviewUuid(previewUuid);
		photo.setPreviewDigest(previewDigest);
		photo.setMirror(mirror);
		photo.setQuadrants(quadrants);
		// The preview lookup uses the uuid and digest just set on the photo, so those setters must
		// run first.
		File previewFile = repository.findPreview(catalog, photo);

		// Short-circuit order matters. If no preview info was found, the photo is marked missing
		// without touching previewFile. If previewFile is null and info exists, the flag is left
		// at its default.
		if (previewMissing || previewFile != null) {
			photo.setPreviewMissing(previewMissing || !previewFile.exists());
		}

		photo.setWidth(width);
		photo.setHeight(height);
		// A new photo has every change flag raised, so each later consumer of those flags picks it
		// up.
		photo.setMetadataUpdated(true);
		photo.setPreviewUpdated(true);
		photo.setPreviewNotGood(false);
		photo.setOriginalUpdated(true);
		repository.add(photo);
		photosUpdated = true;
		originalsUpdated = true;
		addedPhotoCount++;
	}

	private void updatePhoto(final String uuid, final String path, int rating, int flag, String captureTime, final String volumeUuid,
										final String relativePath, final String previewUuid, final String previewDigest, boolean previewMissing,
										final boolean mirror, final int quadrants, final int width, final int height, final Photo photo) throws Exception {

		boolean metadataUpdated = false;
		boolean previewUpdated = false;
		boolean originalUpdated = false;
		PickFlag f = convertFlag(flag);

		if (!uuid.equals(photo.getUuid())) {
			metadataUpdated = true;
			photo.setUuid(uuid);
		}

		// A null volume uuid from the lookup keeps the stored one instead of clearing it.
		if (volumeUuid != null && !volumeUuid.equals(photo.getVolumeUuid())) {
			metadataUpdated = true;
			photo.setVolumeUuid(volumeUuid);
		}

		// The absolute path is only rewritten when the relative path changes. A move within the
		// same relative layout is not recorded.
		if (!relativePath.equals(photo.getPath())) {
			metadataUpdated = true;
			photo.setPath(relativePath);
			photo.setAbsolutePath(path);

			File original = new File(path);

			if (original.exists()) {
				photo.setOriginalMissing(false);
				String expectedChecksum = photo.getOriginalChecksum();

				// The original is rehashed only when it moved, still exists, and a checksum was
				// recorded before. A tree-hash mismatch means the file content changed, not just
				// its location.
				if (expectedChecksum != null) {
					String actualChecksum = TreeHashGenerator.calculateTreeHash(original);

					if (!expectedChecksum.equals(actualChecksum)) {
						originalUpdated = true;
						originalsUpdated = true;
					}
				}
			}
		}

		if (rating != photo.getRating()) {
			metadataUpdated = true;
			photo.setRating(rating);
		}

		if (f != photo.getFlag()) {
			metadataUpdated = true;
			photo.setFlag(f);
		}

		if (captureTime != null) {
			long timestamp = parseTimestamp(captureTime);

			if (timestamp != photo.getCaptureTime()) {
				metadataUpdated = true;
				photo.setCaptureTime(timestamp);
			}
		}

		// A stored width of 0 means the photo had no preview info before. That always counts as a
		// change, and it also raises the preview flag directly.
		if (photo.getWidth() == 0 ||
			width != photo.getWidth() ||
			height != photo.getHeight()) {

			metadataUpdated = true;

			if (photo.getWidth() == 0) { // previously the photo didn't have preview info
				photo.setPreviewUpdated(true);
				photo.setPreviewNotGood(false);
			}

			photo.setWidth(width);
			photo.setHeight(height);
		}

		// Null preview values from a missing cache entry never overwrite stored ones.
		if (previewUuid != null && !previewUuid.equals(photo.getPreviewUuid())) {
			metadataUpdated = true;
			previewUpdated = true;
			photo.setPreviewUuid(previewUuid);
		}

		// A new digest means a regenerated preview, so any earlier "not good" verdict is cleared.
		if (previewDigest != null && !previewDigest.equals(photo.getPreviewDigest())) {
			metadataUpdated = true;
			previewUpdated = true;
			photo.setPreviewDigest(previewDigest);
			photo.setPreviewNotGood(false);
		}

		if (mirror != photo.isMirror()) {
			metadataUpdated = true;
			previewUpdated = true;
			photo.setMirror(mirror);
		}

		if (quadrants != photo.getQuadrants()) {
			metadataUpdated = true;
			previewUpdated = true;
			photo.setQuadrants(quadrants);
		}

		// Looked up after the preview uuid and digest may have changed, so it points at the file
		// for the current preview.
		File previewFile = repository.findPreview(catalog, photo);

		// && binds tighter than ||. The check passes when the preview query found nothing, or when
		// a preview file is known and its existence differs from the stored missing flag.
		if (previewMissing || previewFile != null && !previewFile.exists() != photo.isPreviewMissing()) {
			metadataUpdated = true;
			previewUpdated = true;
			photo.setPreviewMissing(previewMissing || !previewFile.exists());
		}

		if (metadataUpdated) {
			photo.setMetadataUpdated(true);

			if (previewUpdated) {
				photo.setPreviewUpdated(previewUpdated);
			}

			// A changed original drops the archived state and clears the checksum, so it is hashed
			// again later.
			if (originalUpdated) {
				photo.setArchived(false);
				photo.setOriginalUpdated(originalUpdated);
				photo.setOriginalChecksum(null);
			}

			repository.update(photo);
			photosUpdated = true;
			updatedPhotoCount++;
		}
	}

	private int orientationToQuadrants(String orientation) {
		// Strings are matched exactly. Null and unknown values give 0. The first and second
		// letters say where the image's top edge lies, so "AB" and "BA" are both upright, and "BA"
		// differs only in being mirrored.
		if (orientation == null || "AB".equals(orientation) || "BA".equals(orientation)) {
			return 0; // 0 degrees
		}

		else if ("BC".equals(orientation) || "AD".equals(orientation)) {
			return 1; // 90 degrees
		}

		else if ("CD".equals(orientation) || "DC".equals(orientation)) {
			return 2; // 180 degress
		}

		else if ("DA".equals(orientation) || "CB".equals(orientation)) {
			return 3; // 270 degrees
		}

		else {
			logWarn("Unexpected orientation: " + orientation);
			return 0;
		}
	}

	private boolean orientationToMirror(String orientation) {
		// true for any value other than the four unmirrored orders AB, BC, CD and DA, and that
		// includes null. For example, "BC" gives false, and "AD" gives true.
		return !"AB".equals(orientation) && !"BC".equals(orientation) && !"CD".equals(orientation) && !"DA".equals(orientation);
	}

	/**
	 * photosUpdated is never reset, so once it is set, every later call fires all three events
	 * again.
	 */
	private void firePhotosUpdated() {
		if (photosUpdated) {
			catalogMonitor.firePhotosUpdatedEvent();
			catalogMonitor.firePreviewsUpdatedEvent();
			catalogMonitor.fireOriginalsUpdatedEvent();
		}
	}
}
