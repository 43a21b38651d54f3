/*
 * Provides the daemon's database access over JPA. Each query method opens its own EntityManager
 * from one shared static factory, runs a named or Criteria query, and closes the manager in a
 * finally block, so the entities it returns are detached. Three static queues hold batches of
 * photos awaiting photo, preview and original work. The findNextUpdated...Photo methods hand these
 * out one at a time and refill from the database when a queue runs empty, while update(Photo)
 * empties all three so later calls re-query. Which originals are backed up is decided by the
 * stored BackupCriteria, which emptyCriteria screens and buildWhereClause turns into a predicate.
 * Slow photo lookups are logged as warnings, and every message carries the instance's prefix.
 */
package com.velvifen.daemon;

import com.velvifen.common.AbstractRepository;
import com.velvifen.common.model.PickFlag;
import com.velvifen.daemon.model.BackupCriteria;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Collection;
import com.velvifen.daemon.model.CollectionSet;
import com.velvifen.daemon.model.Folder;
import com.velvifen.daemon.model.Photo;
import com.velvifen.daemon.model.Volume;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;

/**
 * Central class for all persistence operations.
 */
public class Repository extends AbstractRepository {

    /**
     * Shared by all instances; every message goes through formatMsg below, so each line carries
     * the instance's prefix.
     */
    private static final Logger log = Logger.getLogger(Repository.class);

    /**
     * Rows fetched per refill of each next-updated queue: the first row is returned at once and up
     * to 999 remaining ones are queued.
     */
    private static final int CACHE_SIZE = 1000;
    /**
     * Threshold in milliseconds. Photo lookups slower than 100 ms are logged as warnings, timed in
     * a finally block so the warning is written even on an early return or an exception.
     */
    private static final long ACCEPTABLE_QUERY_TIME = 100L;

    /**
     * These queues are static, so every Repository instance in the JVM shares them, one per kind
     * of pending work. They hold detached Photo entities and are emptied by update(Photo).
     */
    private static LinkedList<Photo> nextUpdatedPhotoCache = new LinkedList<>();
    private static LinkedList<Photo> nextUpdatedPreviewCache = new LinkedList<>();
    private static LinkedList<Photo> nextUpdatedOriginalCache = new LinkedList<>();

    /**
     * Built once, when the class loads, from the persistence unit "mosaic-daemon". Every query
     * method creates and closes its own EntityManager from it, and the same factory is handed to
     * the superclass.
     */
    protected final static EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("mosaic-daemon");
    /**
     * Single static instance shared by all repositories; getPhotoCount reads its quota and plan.
     */
    private final static CRMClient crm = new CRMClient();

    /**
     * Text placed before every log message by formatMsg, so messages from different repositories
     * can be told apart.
     */
    private String logPrefix;

    /**
     * Uses an empty prefix, so messages come out as " - " followed by the text.
     */
    public Repository() {
        this("");
    }

    /**
     * Passes the shared factory up, so inherited operations such as super.update use the same
     * persistence unit as the queries here.
     */
    public Repository(String logPrefix) {
        super(entityManagerFactory);
        this.logPrefix = logPrefix;
    }

    /**
     * em.find returns null when no catalog has this id; a found entity is detached once the
     * manager closes.
     */
    public Catalog getCatalog(long catalogId) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.find(Catalog.class, catalogId);
        } finally {
            em.close();
        }
    }

    public List<Catalog> findCatalogs() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Catalog> catalogs = em.createNamedQuery("Catalog.findAll", Catalog.class).getResultList();
            return catalogs;
        } finally {
            em.close();
        }
    }

    /**
     * Returns the first catalog whose lrcatPath matches, or null when none does.
     */
    public Catalog findCatalog(String lrcatPath) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Catalog> catalogs = em.createNamedQuery("Catalog.findByLrcatPath", Catalog.class)
                        .setParameter("lrcatPath", lrcatPath)
                        .getResultList();
            return catalogs.isEmpty() ? null : catalogs.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Reads at most one row, so each call returns a single pending catalog or null. Unlike the
     * photo methods there is no queue here, and every call goes to the database.
     */
    public Catalog findNextUpdatedCatalog() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Catalog> catalogs = em.createNamedQuery("Catalog.findUpdated", Catalog.class)
                    .setMaxResults(1)
                    .getResultList();
            return catalogs.isEmpty() ? null : catalogs.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * catalog must be non-null, since its id is read for the query parameter. Null is returned
     * when nothing matches the pair of catalog id and local id.
     */
    public CollectionSet findCollectionSet(Catalog catalog, String localId) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<CollectionSet> collectionSets = em.createNamedQuery("CollectionSet.findByCatalogLocalId", CollectionSet.class)
                        .setParameter("catalogId", catalog.getId())
                        .setParameter("localId", localId)
                        .getResultList();
            if (collectionSets.isEmpty()) {
                return null;
            }
            return collectionSets.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Collecting into a HashSet drops duplicate ids and gives constant-time membership checks; the
     * set is empty, not null, when the catalog has no rows.
     */
    public Set<String> findAllCollectionSetIds(Catalog catalog) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<String> ids = em.createNamedQuery("CollectionSet.findAllLocalIds", String.class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            return new HashSet<>(ids);
        } finally {
            em.close();
        }
    }

    public CollectionSet findNextUpdatedCollectionSet() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<CollectionSet> collectionSets = em.createNamedQuery("CollectionSet.findUpdated", CollectionSet.class)
                    .setMaxResults(1)
                    .getResultList();
            return collectionSets.isEmpty() ? null : collectionSets.get(0);
        } finally {
            em.close();
        }
    }

    public Collection findCollection(Catalog catalog, String localId) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Collection> collections = em.createNamedQuery("Collection.findByCatalogIdLocalId", Collection.class)
                    .setParameter("catalogId", catalog.getId())
                    .setParameter("localId", localId)
                    .getResultList();
            if (collections.isEmpty()) {
                return null;
            }
            return collections.get(0);
        } finally {
            em.close();
        }
    }

    public Set<String> findAllCollectionIds(Catalog catalog) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<String> ids = em.createNamedQuery("Collection.findAllLocalIds", String.class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            return new HashSet<>(ids);
        } finally {
            em.close();
        }
    }

    public Collection findNextUpdatedCollection() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Collection> collections = em.createNamedQuery("Collection.findUpdated", Collection.class)
                    .setMaxResults(1)
                    .getResultList();
            return collections.isEmpty() ? null : collections.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Volumes are keyed by uuid alone, not scoped to a catalog.
     */
    public Volume findVolume(String uuid) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Volume> volumes = em.createNamedQuery("Volume.findByUuid", Volume.class)
                    .setParameter("uuid", uuid)
                    .getResultList();
            if (volumes.isEmpty()) {
                return null;
            }
            return volumes.get(0);
        } finally {
            em.close();
        }
    }

    public Set<String> findAllVolumeIds() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<String> ids = em.createNamedQuery("Volume.findAllUuids", String.class).getResultList();
            return new HashSet<>(ids);
        } finally {
            em.close();
        }
    }

    public Volume findNextUpdatedVolume() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Volume> volumes = em.createNamedQuery("Volume.findUpdated", Volume.class)
                    .setMaxResults(1)
                    .getResultList();
            return volumes.isEmpty() ? null : volumes.get(0);
        } finally {
            em.close();
        }
    }

    public Folder findFolder(Catalog catalog, String localId) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Folder> folders = em.createNamedQuery("Folder.findByCatalogIdLocalId", Folder.class)
                    .setParameter("catalogId", catalog.getId())
                    .setParameter("localId", localId)
                    .getResultList();
            if (folders.isEmpty()) {
                return null;
            }
            return folders.get(0);
        } finally {
            em.close();
        }
    }

    public Set<String> findAllFolderIds(Catalog catalog) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<String> ids = em.createNamedQuery("Folder.findAllLocalIds", String.class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            return new HashSet<>(ids);
        } finally {
            em.close();
        }
    }

    public List<Volume> findExternalVolumes() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Volume> volumes = em.createNamedQuery("Volume.findExternal", Volume.class).getResultList();
            return volumes;
        } finally {
            em.close();
        }
    }

    public List<Folder> findFolders() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Folder> folders = em.createNamedQuery("Folder.findAll", Folder.class).getResultList();
            return folders;
        } finally {
            em.close();
        }
    }

    /**
     * Same single-row pattern as the other next-updated lookups: one pending folder or null, with
     * no caching.
     */
    public Folder findNextUpdatedFolder() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Folder> folders = em.createNamedQuery("Folder.findUpdated", Folder.class)
                    .setMaxResults(1)
                    .getResultList();
            return folders.isEmpty() ? null : folders.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * The outer try/finally encloses both the query and em.close(), so the measured time includes
     * closing the manager. A lookup taking 150 ms logs "findPhoto took 150 ms".
     */
    public Photo findPhoto(Catalog catalog, String localId) {
        long start = System.currentTimeMillis();
        try {
            EntityManager em = entityManagerFactory.createEntityManager();
            try {
                List<Photo> photos = em.createNamedQuery("Photo.findByCatalogLocalid", Photo.class)
                        .setParameter("catalogId", catalog.getId())
                        .setParameter("localId", localId)
                        .getResultList();
                if (photos.isEmpty()) {
                    return null;
                }
                return photos.get(0);
            } finally {
                em.close();
            }
        } finally {
            long duration = System.currentTimeMillis() - start;
            if (duration > ACCEPTABLE_QUERY_TIME) {
                logWarn("findPhoto took " + duration + " ms");
            }
        }
    }

    /**
     * If the queue has entries, removeFirst returns one without any query. An empty queue throws
     * NoSuchElementException, which triggers a refill. With 3 updated photos stored, the first
     * call returns photo 1 and queues photos 2 and 3. The next two calls serve those from memory,
     * and the fourth queries again.
     */
    public Photo findNextUpdatedPhoto() throws Exception {
        long start = System.currentTimeMillis();
        try {
            return nextUpdatedPhotoCache.removeFirst();
        } catch (NoSuchElementException e) {
            Photo photo = null;
            EntityManager em = entityManagerFactory.createEntityManager();
            try {
                logDebug("Populating nextUpdatedPhoto cache from db");
                List<Photo> photos = em.createNamedQuery("Photo.findUpdated", Photo.class)
                        .setMaxResults(CACHE_SIZE)
                        .getResultList();
                // remove(0) takes the returned row out of the result list, so it is not also
                // queued and handed out twice.
                photo = photos.isEmpty() ? null : photos.remove(0);
                // The queue is refilled only when it is empty. Rows that become updated later are
                // not seen until the queue drains or update(Photo) clears it.
                nextUpdatedPhotoCache.addAll(photos);
            } finally {
                em.close();
            }
            return photo;
        } finally {
            long duration = System.currentTimeMillis() - start;
            if (duration > ACCEPTABLE_QUERY_TIME) {
                logWarn("findNextUpdatedPhoto took " + duration + " ms");
            }
        }
    }

    /**
     * Same queue-and-refill scheme as findNextUpdatedPhoto, but it draws on the preview query and
     * its own queue, so preview work and photo work advance independently.
     */
    public Photo findNextUpdatedPreviewPhoto() throws Exception {
        long start = System.currentTimeMillis();
        try {
            return nextUpdatedPreviewCache.removeFirst();
        } catch (NoSuchElementException e) {
            Photo photo = null;
            EntityManager em = entityManagerFactory.createEntityManager();
            try {
                logDebug("Populating nextUpdatedPreview cache from db");
                List<Photo> photos = em.createNamedQuery("Photo.findPreviewUpdated", Photo.class)
                        .setMaxResults(CACHE_SIZE)
                        .getResultList();
                photo = photos.isEmpty() ? null : photos.remove(0);
                nextUpdatedPreviewCache.addAll(photos);
            } finally {
                em.close();
            }
            return photo;
        } finally {
            long duration = System.currentTimeMillis() - start;
            if (duration > ACCEPTABLE_QUERY_TIME) {
                logWarn("findNextUpdatedPreviewPhoto took " + duration + " ms");
            }
        }
    }

    /**
     * Unlike the other two queue methods, the batch comes from a Criteria query built from the
     * stored BackupCriteria rather than from a named query.
     */
    public Photo findNextUpdatedOriginalPhoto() {
        long start = System.currentTimeMillis();
        try {
            return nextUpdatedOriginalCache.removeFirst();
        } catch (NoSuchElementException e) {
            Photo photo = null;
            EntityManager em = entityManagerFactory.createEntityManager();
            try {
                // The criteria are reread from the database on every refill, so a change to them
                // takes effect at the next refill, or at once after update(Photo) clears the
                // queue. Returning null below leaves the queue empty, so the next call checks
                // again. The inner finally still closes the manager and the outer one still times
                // the call.
                BackupCriteria backupCriteria = getBackupCriteria();
                if (emptyCriteria(backupCriteria)) {
                    // No backup criteria defined so we don't want to back up any originals
                    return null;
                }

                CriteriaBuilder builder = em.getCriteriaBuilder();
                CriteriaQuery<Photo> criteria = builder.createQuery(Photo.class);
                Root<Photo> type = criteria.from(Photo.class);

                criteria.select(type);

                // Both flags are true: only photos whose original is marked updated and is neither
                // missing nor offline are candidates.
                Predicate whereClause = buildWhereClause(backupCriteria, builder, type, true, true);
                if (whereClause != null) {
                    criteria.where(whereClause);
                }

                // Newest capture time first, so recent originals are handed out before older ones.
                criteria.orderBy(builder.desc(type.get("captureTime")));

                List<Photo> photos = em.createQuery(criteria)
                    .setMaxResults(CACHE_SIZE)
                    .getResultList();

                photo = photos.isEmpty() ? null : photos.remove(0);
                nextUpdatedOriginalCache.addAll(photos);
            } finally {
                em.close();
            }
            return photo;
        } finally {
            long duration = System.currentTimeMillis() - start;
            if (duration > ACCEPTABLE_QUERY_TIME) {
                logWarn("findNextUpdatedOriginalPhoto took " + duration + " ms");
            }
        }
    }

    /**
     * Each count method runs a single-result named query whose Long result is unboxed to long.
     */
    public long getMissingPreviewCount() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.createNamedQuery("Photo.countMissingPreviews", Long.class).getSingleResult();
        } finally {
            em.close();
        }
    }

    public long getMissingOriginalCount() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.createNamedQuery("Photo.countMissingOriginals", Long.class).getSingleResult();
        } finally {
            em.close();
        }
    }

    public long getOfflineOriginalCount() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.createNamedQuery("Photo.countOfflineOriginals", Long.class).getSingleResult();
        } finally {
            em.close();
        }
    }

    public long getPublishedPhotoCount() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.createNamedQuery("Photo.countSynchronized", Long.class).getSingleResult();
        } finally {
            em.close();
        }
    }

    /**
     * Counts all photos, then caps the figure at the quota when the plan is "Free". With 1,200
     * photos, a quota of 1,000 and plan "Free" it returns 1,000; on any other plan it returns
     * 1,200. Exceptions from crm propagate to the caller.
     */
    public long getPhotoCount() throws Exception {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            long count = em.createNamedQuery("Photo.countAll", Long.class).getSingleResult();
            if (count > crm.getQuota() && "Free".equals(crm.getPlan())) {
                return crm.getQuota();
            }
            return count;
        } finally {
            em.close();
        }
    }

    /**
     * Requires at least one published photo, so a library with 0 published and 0 total reports
     * false. Because getPhotoCount may be capped, 1,000 published out of 1,200 stored on the
     * "Free" plan counts as complete.
     */
    public boolean isPublishingComplete() throws Exception {
        long publishedCount = getPublishedPhotoCount();
        return publishedCount > 0 && publishedCount == getPhotoCount();
    }

    public long getArchivedPhotoCount() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return em.createNamedQuery("Photo.countArchived", Long.class).getSingleResult();
        } finally {
            em.close();
        }
    }

    /**
     * Counts the photos the criteria would back up, without regard to whether the original is
     * updated, missing or offline; passing both flags as false leaves those conditions out. Empty
     * criteria give 0, not a count of every photo.
     */
    public long getArchivedPhotoTotal() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            BackupCriteria backupCriteria = getBackupCriteria();
            if (emptyCriteria(backupCriteria)) {
                // No backup criteria defined so we don't want to back up any originals
                return 0;
            }

            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
            Root<Photo> type = criteria.from(Photo.class);

            criteria.select(builder.count(type));

            Predicate whereClause = buildWhereClause(backupCriteria, builder, type, false, false);
            if (whereClause != null) {
                criteria.where(whereClause);
            }

            return em.createQuery(criteria).getSingleResult();
        } finally {
            em.close();
        }
    }

    /**
     * Lists photos that are either candidates for backup now, under the same filter as
     * findNextUpdatedOriginalPhoto, or already archived. Empty criteria give an empty list, so
     * archived photos are not returned in that case either.
     */
    public List<Photo> findPendingOrArchivedOriginals() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            BackupCriteria backupCriteria = getBackupCriteria();
            if (emptyCriteria(backupCriteria)) {
                // No backup criteria defined so we don't want to back up any originals
                return Collections.emptyList();
            }

            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaQuery<Photo> criteria = builder.createQuery(Photo.class);
            Root<Photo> type = criteria.from(Photo.class);

            Predicate predicate = buildWhereClause(backupCriteria, builder, type, true, true);
            Predicate p = builder.isTrue(type.get("archived"));
            // OR rather than AND: an archived photo is included even when it no longer matches the
            // criteria, for example after its rating was lowered.
            predicate = predicate == null ? p : builder.or(predicate, p);

            criteria.select(type).where(predicate) ;
            return em.createQuery(criteria).getResultList();
        } finally {
            em.close();
        }
    }

    public Set<String> findAllPhotoIds(Catalog catalog) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<String> ids = em.createNamedQuery("Photo.findAllLocalIds", String.class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            return new HashSet<>(ids);
        } finally {
            em.close();
        }
    }

    /**
     * Loads every photo row, across all catalogs, in one result list.
     */
    public List<Photo> findPhotos() {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Photo> photos = em.createNamedQuery("Photo.findAll", Photo.class).getResultList();
            return photos;
        } finally {
            em.close();
        }
    }

    /**
     * setMaxResults(1) limits the fetch to one row; null is returned when no photo has this
     * preview uuid.
     */
    public Photo findPhotoByPreview(String previewUuid) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Photo> photos = em.createNamedQuery("Photo.findByPreview", Photo.class)
                    .setParameter("previewUuid", previewUuid)
                    .setMaxResults(1)
                    .getResultList();
            return photos.isEmpty() ? null : photos.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Matches on the pair of volume uuid and path and returns only the first hit, or null.
     */
    public Photo findPhotoByPath(String volumeUuid, String path) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Photo> photos = em.createNamedQuery("Photo.findByPath", Photo.class)
                    .setParameter("volumeUuid", volumeUuid)
                    .setParameter("path", path)
                    .setMaxResults(1)
                    .getResultList();
            return photos.isEmpty() ? null : photos.get(0);
        } finally {
            em.close();
        }
    }

    public List<Photo> findPhotosInVolume(String volumeUuid) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<Photo> photos = em.createNamedQuery("Photo.findByVolume", Photo.class)
                    .setParameter("volumeUuid", volumeUuid)
                    .getResultList();
            return photos;
        } finally {
            em.close();
        }
    }

    /**
     * Builds the expected location of a photo's preview without querying the database or checking
     * that the file exists. A photo with no preview uuid gives null. The uuid must be at least
     * four characters long, or substring throws StringIndexOutOfBoundsException. For uuid "3F2A9C"
     * and digest "d1", the result is <previews>/3/3F2A/3F2A9C-d1.lrprev.
     */
    public File findPreview(Catalog catalog, Photo photo) {
        String previewUuid = photo.getPreviewUuid();
        if (previewUuid == null) {
            return null;
        }
        File previewFolder = new File(DaemonUtils.previewsFolder(catalog.getLrcatFile()).getAbsolutePath() +
            "/" + previewUuid.substring(0, 1) +
            "/" + previewUuid.substring(0, 4));
        File previewFile = new File(previewFolder, photo.getPreviewUuid() + "-" + photo.getPreviewDigest() + ".lrprev");
        return previewFile;
    }

    /**
     * Returns all keyword records for the specified catalog.  In this currently implementation, this method directly queries
     * the data store.  Only the keywords column is returned.
     *
     * @param catalog The catalog to return keywords.
     * @return A map containing the keyword records for the specified catalog, indexed by local id.  This method
     * will never return null.
     */
    public Map<String, String> getKeywordRecords(Catalog catalog) {
        // The JPQL selects two columns, so each result row is an Object[] holding the localId and
        // then the keywords.
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            Map<String, String> keywords = new HashMap<>();

            List<Object[]> values = em
                    .createQuery("select localId, keywords from Photo where catalogId = :catalogId", Object[].class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            for (Object[] value : values) {
                // If two rows share a localId, the later one overwrites the earlier; a null
                // keywords value is stored as null.
                keywords.put((String) value[0], (String) value[1]);
            }

            return keywords;
        } finally {
            em.close();
        }
    }

    /**
     * Returns all collection records for the specified catalog.  In this currently implementation, this method directly queries
     * the data store.  Only the collections column is returned.
     *
     * @param catalog The catalog to return collections.
     * @return A map containing the collection records for the specified catalog, indexed by local id.  This method
     * will never return null.
     */
    public Map<String, String> getCollectionRecords(Catalog catalog) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            Map<String, String> collections = new HashMap<>();

            List<Object[]> values = em
                    .createQuery("select localId, collections from Photo where catalogId = :catalogId", Object[].class)
                    .setParameter("catalogId", catalog.getId())
                    .getResultList();
            for (Object[] value : values) {
                // These asserts run only when the JVM has assertions enabled; otherwise null
                // values are put into the map like any other.
                assert value[0] != null : "Invalid localId";
                assert value[1] != null : "Invalid collections";
                collections.put((String) value[0], (String) value[1]);
            }

            return collections;
        } finally {
            em.close();
        }
    }

    // Methods for managing BackupCriteria instances.

    public BackupCriteria getBackupCriteria() {
        // Only the first stored row is used. With no rows, null is returned, and emptyCriteria
        // treats that as "back up nothing".
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            List<BackupCriteria> results = em.createNamedQuery("BackupCriteria.findAll", BackupCriteria.class).getResultList();
            return results.isEmpty() ? null : results.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Every photo update empties all three queues before the write. Photos queued before this
     * change are dropped, and the next call to any findNextUpdated...Photo method re-queries. The
     * write itself is done by the superclass.
     */
    public void update(Photo photo) throws Exception {
        logTrace("Invalidating nextUpdatedPhotoCache");
        nextUpdatedPhotoCache.clear();
        nextUpdatedPreviewCache.clear();
        nextUpdatedOriginalCache.clear();

        super.update(photo);
    }

    /**
     * @return false if any of the criteria means we should definitely back up originals.
     */
    private boolean emptyCriteria(BackupCriteria backupCriteria) {
        // Criteria count as empty when absent, or when everything is off and no filter is usable:
        // flagged null or false, rating null, the recent window missing its count or its units,
        // and collection null. Example: everything false, flagged null, rating null, recentCount 3
        // with recentUnits null, and collection null gives true, so nothing is backed up. Setting
        // rating to 4 alone makes it false.
        if (backupCriteria == null ||
                (!backupCriteria.isEverything() &&
                    (((backupCriteria.isFlagged() == null || !backupCriteria.isFlagged()) &&
                        backupCriteria.getRating() == null &&
                        (backupCriteria.getRecentCount() == null || backupCriteria.getRecentUnits() == null) &&
                        backupCriteria.getCollection() == null)
                        )
                        )
                ) {
            // No backup criteria defined so we don't want to back up any originals
            return true;
        }

        return false;
    }

    /**
     * Builds the filter shared by the original-backup queries. The base requires a non-null path
     * and deleted false. skipMissingOnes adds originalMissing and originalOffline both false, and
     * onlySelectUpdatedOnes adds originalUpdated true. Unless everything is set, the user filters
     * are OR-ed together and that group is AND-ed onto the base, so a photo must pass the base and
     * at least one filter.
     */
    private Predicate buildWhereClause(BackupCriteria backupCriteria, CriteriaBuilder builder, Root<?> type, boolean onlySelectUpdatedOnes, boolean skipMissingOnes) {
        Predicate predicate = builder.and(
            builder.isNotNull(type.get("path")),
            builder.isFalse(type.get("deleted"))
        );

        if (skipMissingOnes) {
            predicate = builder.and(predicate, builder.isFalse(type.get("originalMissing")));
            predicate = builder.and(predicate, builder.isFalse(type.get("originalOffline")));
        }

        if (onlySelectUpdatedOnes) {
            Predicate p = builder.isTrue(type.get("originalUpdated"));
            predicate = predicate == null ? p : builder.and(predicate, p);
        }

        if (!backupCriteria.isEverything()) {
            Predicate filterPredicate = null;

            // isFlagged returns a Boolean, so null is checked before unboxing; only PICK flags
            // match.
            if (backupCriteria.isFlagged() != null && backupCriteria.isFlagged()) {
                Predicate p = builder.equal(type.get("flag"), PickFlag.PICK);
                filterPredicate = filterPredicate == null ? p : builder.or(filterPredicate, p);
            }

            if (backupCriteria.getRating() != null) {
                // Ratings at or above the threshold match: a threshold of 3 accepts ratings of 3
                // and above.
                Predicate p = builder.greaterThanOrEqualTo(type.get("rating"), backupCriteria.getRating());
                filterPredicate = filterPredicate == null ? p : builder.or(filterPredicate, p);
            }

            // Converts the window to a cutoff in epoch milliseconds counted back from now, taking
            // months as 30 days and years as 365. For 2 weeks, 2 * 7 * 86,400,000 = 1,209,600,000
            // ms before the current time. Any other units value leaves since null and adds no
            // term.
            if (backupCriteria.getRecentCount() != null && backupCriteria.getRecentUnits() != null)  {
                Date since = null;
                if ("days".equals(backupCriteria.getRecentUnits())) {
                    since = new Date(System.currentTimeMillis() - backupCriteria.getRecentCount().intValue() * (24 * 60 * 60 * 1000L));
                } else if ("weeks".equals(backupCriteria.getRecentUnits())) {
                    since = new Date(System.currentTimeMillis() - backupCriteria.getRecentCount().intValue() * 7 * (24 * 60 * 60 * 1000L));
                } else if ("months".equals(backupCriteria.getRecentUnits())) {
                    since = new Date(System.currentTimeMillis() - backupCriteria.getRecentCount().intValue() * 30 * (24 * 60 * 60 * 1000L));
                } else if ("years".equals(backupCriteria.getRecentUnits())) {
                    since = new Date(System.currentTimeMillis() - backupCriteria.getRecentCount().intValue() * 365 * (24 * 60 * 60 * 1000L));
                }

                if (since != null) {
                    // captureTime is compared with since.getTime(), a long millisecond value, not
                    // with the Date itself.
                    Predicate p = builder.greaterThanOrEqualTo(type.get("captureTime"), since.getTime());
                    filterPredicate = filterPredicate == null ? p : builder.or(filterPredicate, p);
                }
            }

            if (backupCriteria.getCollection() != null) {
                // Case-insensitive substring match on the photo's collections text. A criteria
                // value of "travel" becomes the pattern "%TRAVEL%" and matches any collections
                // value containing Travel, TRAVEL and so on.
                Predicate p = builder.like(builder.upper(type.get("collections")), "%" + backupCriteria.getCollection().toUpperCase() + "%");
                filterPredicate = filterPredicate == null ? p : builder.or(filterPredicate, p);
            }

            // The OR group is attached with AND, so the user filters narrow the base conditions
            // instead of widening them.
            predicate = predicate == null ? filterPredicate : builder.and(predicate, filterPredicate);
        }

        return predicate;
    }

    /******************************************************************************************************************
     * Logging methods
     *****************************************************************************************************************/

    @Override
    protected void logTrace(String msg) {
        // Each level method only routes the message through formatMsg to the matching Log4j level;
        // whether it is written depends on the logger's configured level.
        log.trace(formatMsg(msg));
    }

    @Override
    protected void logDebug(String msg) {
        log.debug(formatMsg(msg));
    }

    @Override
    protected void logInfo(String msg) {
        log.info(formatMsg(msg));
    }

    @Override
    protected void logWarn(String msg) {
        log.warn(formatMsg(msg));
    }

    @Override
    protected void logError(String msg) {
        log.error(formatMsg(msg));
    }

    @Override
    protected String formatMsg(String msg) {
        // With prefix "catalog-1" and message "done", the output is "catalog-1 - done".
        return logPrefix + " - " + msg;
    }
}
