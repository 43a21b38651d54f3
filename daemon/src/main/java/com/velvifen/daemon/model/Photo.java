/*
 * Holds the daemon's record for one photo: its place in a catalog, its location on a volume, its
 * rating and tags, and separate pending and status flags for metadata, preview and original file.
 * Named find queries select photos whose metadata, preview or original flag is set, highest
 * capture time first. The count queries feed aggregate stats and ignore deleted rows and rows
 * without a path. Keywords and collections start at ", ", which their getters report as empty, and
 * nullable previewNotGood, width and height read back as false or 0.
 */
package com.velvifen.daemon.model;

import com.velvifen.common.model.PickFlag;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Index;

@Entity
@Table(name="photos", uniqueConstraints={@UniqueConstraint(columnNames={"catalogId", "localId"})})
@NamedQueries(value = {
    @NamedQuery(name="Photo.findByCatalogLocalid",
        query="from Photo where catalogId = :catalogId and localId = :localId"),
    @NamedQuery(name="Photo.findAll",
        query="from Photo"),
    @NamedQuery(name="Photo.findUpdated",
        query="from Photo where metadataUpdated = true order by captureTime desc"),
    @NamedQuery(name="Photo.findPreviewUpdated",
        query="from Photo where previewUpdated = true " +
            "and previewMissing = false " +
            "and (previewNotGood is null or previewNotGood = false) " +
            "order by captureTime desc"),
    @NamedQuery(name="Photo.findOriginalUpdated",
        query="from Photo where originalUpdated = true and originalMissing = false order by captureTime desc"),
    @NamedQuery(name="Photo.findByPreview",
        query="from Photo where previewUuid = :previewUuid"),
    @NamedQuery(name="Photo.findByPath",
        query="from Photo where volumeUuid = :volumeUuid and path = :path"),
    @NamedQuery(name="Photo.findByVolume",
        query="from Photo where volumeUuid = :volumeUuid"),

    // Aggregate stats.
    @NamedQuery(name="Photo.countAll",
        query="select count(id) from Photo where path is not null and deleted = false"),
    @NamedQuery(name="Photo.countSynchronized",
        query="select count(id) from Photo where metadataUpdated = false and previewUpdated = false and path is not null and deleted = false"),
    @NamedQuery(name="Photo.countArchived",
        query="select count(id) from Photo where archived = true and path is not null and deleted = false"),
    @NamedQuery(name="Photo.countMissingPreviews",
        query="select count(id) from Photo where (previewMissing = true or previewNotGood = true) and path is not null and deleted = false"),
    @NamedQuery(name="Photo.countMissingOriginals",
        query="select count(id) from Photo where originalMissing = true and path is not null and deleted = false"),
    @NamedQuery(name="Photo.countOfflineOriginals",
        query="select count(id) from Photo where originalOffline = true and path is not null and deleted = false"),

    @NamedQuery(name="Photo.findAllLocalIds",
        query="select localId from Photo where catalogId = :catalogId"),
})
@org.hibernate.annotations.Table(appliesTo="photos", indexes = {
    @Index(name="catalog_localid", columnNames={"catalogId", "localId"}),
    @Index(name="synchronized", columnNames={"metadataUpdated", "previewUpdated"}),
})
@SuppressWarnings("serial")
public class Photo {
    // At most one row matches, because catalogId and localId are unique together.
    public static final String FIND_BY_CATALOG_LOCALID = "Photo.findByCatalogLocalid";
    public static final String FIND_UPDATED = "Photo.findUpdated";
    // This query leaves out photos whose preview is missing or marked not good. It spells out
    // "previewNotGood is null" because in SQL a null column compared with false matches nothing,
    // which would drop rows where the flag was never set.
    public static final String FIND_PREVIEW_UPDATED = "Photo.findPreviewUpdated";
    // Skips originals marked missing, but not those marked offline.
    public static final String FIND_ORIGINAL_UPDATED = "Photo.findOriginalUpdated";
    public static final String FIND_BY_PREVIEW = "Photo.findByPreview";
    public static final String FIND_BY_PATH = "Photo.findByPath";
    public static final String FIND_BY_VOLUME = "Photo.findByVolume";
    // Every count query excludes rows that have a null path or the deleted flag set, so the totals
    // cover only live photos that have a path.
    public static final String COUNT_ALL = "Photo.countAll";
    // A photo counts as synchronized when neither metadata nor preview is pending. originalUpdated
    // plays no part, and the condition matches the synchronized index on those two columns.
    public static final String COUNT_SYNCHRONIZED = "Photo.countSynchronized";
    public static final String COUNT_ARCHIVED = "Photo.countArchived";
    // A null previewNotGood does not satisfy "previewNotGood = true", so such a row counts only
    // when previewMissing is set.
    public static final String COUNT_MISSING_PREVIEWS = "Photo.countMissingPreviews";
    public static final String COUNT_MISSING_ORIGINALS = "Photo.countMissingOriginals";
    public static final String COUNT_OFFLINE_ORIGINALS = "Photo.countOfflineOriginals";
    // Returns the localId strings of one catalog, including rows with the deleted flag set.
    public static final String FIND_ALL_LOCALIDS = "Photo.findAllLocalIds";
    public static final String FIND_ALL = "Photo.findAll";

    @Id
    @GeneratedValue
    private long id;

    private long catalogId;
    private String localId;
    private String uuid;
    private String volumeUuid;

    // The 4096-character limit here and on absolutePath, keywords and collections leaves room for
    // long paths and long lists.
    @Column(length=4096)
    private String path;

    @Column(length=4096)
    private String absolutePath;

    // A primitive, so a fresh instance holds 0 until setRating is called.
    private int rating;

    // Stored as the enum constant's name. Reordering PickFlag constants is harmless, but renaming
    // one leaves existing rows unreadable.
    @Enumerated(value=EnumType.STRING)
    private PickFlag flag;

    // A raw long; the find queries sort on it in descending order, so the largest value comes
    // first.
    private long captureTime;

    // New photos start with ", " rather than null or an empty string, and getKeywords maps exactly
    // that value back to "".
    @Column(length=4096)
    private String keywords = ", ";
    @Column(length=4096)
    private String collections = ", ";
    private boolean metadataUpdated;

    private String previewUuid;
    private String previewDigest;
    private boolean previewUpdated;
    private boolean previewMissing;
    // A wrapper type, so the column may be null. isPreviewNotGood reads null as false, and the
    // setter takes a primitive, so code here only stores true or false.
    private Boolean previewNotGood;

    private boolean originalUpdated;
    private boolean originalMissing;
    private boolean originalOffline;
    private String originalChecksum;

    private boolean archived;

    private boolean mirror;

    private int quadrants;

    private boolean deleted;

    // Both are nullable wrappers; getWidth and getHeight read an unset value as 0.
    private Integer width;
    private Integer height;

    // Hibernate maintains this optimistic-lock counter, and there is no setter, so only the
    // persistence layer changes it.
    @Version
    private long version;

    public long getId() {
        return id;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public String getLocalId() {
        return localId;
    }
    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public int getRating() {
        return rating;
    }
    public void setRating(int rating) {
        this.rating = rating;
    }

    public PickFlag getFlag() {
        return flag;
    }

    public void setFlag(PickFlag flag) {
        this.flag = flag;
    }

    public long getCaptureTime() {
        return captureTime;
    }
    public void setCaptureTime(long captureTime) {
        this.captureTime = captureTime;
    }

    public String getKeywords() {
        // Only the exact starting value ", " gives "". Anything else, even ", x", is returned
        // unchanged, and a null stored through setKeywords comes back as null.
        if (", ".equals(keywords)) {
            return "";
        }
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getCollections() {
        // Same rule as getKeywords: only the exact starting value ", " reads as empty.
        if (", ".equals(collections)) {
            return "";
        }
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public String getPreviewUuid() {
        return previewUuid;
    }

    public void setPreviewUuid(String previewUuid) {
        this.previewUuid = previewUuid;
    }

    public String getPreviewDigest() {
        return previewDigest;
    }

    public void setPreviewDigest(String previewDigest) {
        this.previewDigest = previewDigest;
    }

    public boolean isMetadataUpdated() {
        return metadataUpdated;
    }

    public void setMetadataUpdated(boolean metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }

    public boolean isPreviewUpdated() {
        return previewUpdated;
    }
    public void setPreviewUpdated(boolean previewUpdated) {
        this.previewUpdated = previewUpdated;
    }

    public boolean isPreviewMissing() {
        return previewMissing;
    }
    public void setPreviewMissing(boolean previewMissing) {
        this.previewMissing = previewMissing;
    }

    public boolean isPreviewNotGood() {
        // A null value reads as false, matching how the preview queries treat null.
        return previewNotGood == null ? false : previewNotGood;
    }
    public void setPreviewNotGood(boolean previewNotGood) {
        this.previewNotGood = previewNotGood;
    }

    public boolean isOriginalUpdated() {
        return originalUpdated;
    }
    public void setOriginalUpdated(boolean originalUpdated) {
        this.originalUpdated = originalUpdated;
    }

    public boolean isOriginalMissing() {
        return originalMissing;
    }
    public void setOriginalMissing(boolean originalMissing) {
        this.originalMissing = originalMissing;
    }

    public boolean isOriginalOffline() {
        return originalOffline;
    }
    public void setOriginalOffline(boolean originalOffline) {
        this.originalOffline = originalOffline;
    }

    public String getOriginalChecksum() {
        return originalChecksum;
    }
    public void setOriginalChecksum(String originalChecksum) {
        this.originalChecksum = originalChecksum;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isMirror() {
        return mirror;
    }
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public int getQuadrants() {
        return quadrants;
    }
    public void setQuadrants(int quadrants) {
        this.quadrants = quadrants;
    }

    public boolean isDeleted() {
        return deleted;
    }
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getVersion() {
        return this.version;
    }

    public int getWidth() {
        // An unset width reads as 0, so callers cannot tell an unknown width from a zero one. For
        // example, a row with a null width and a height of 600 reports 0 by 600.
        return width == null ? 0 : width.intValue();
    }

    // The int argument is boxed, so once this setter has run the field is no longer null.
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height == null ? 0 : height.intValue();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "[Photo " + uuid + ", " + path + ", " + captureTime + ", " + rating + "]";
    }
}
