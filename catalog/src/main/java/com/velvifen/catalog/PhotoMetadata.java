/*
 * Holds one photo record for XML binding through JAXB field access: its location (volumeUuid,
 * path), rating and flag, capture time, keyword and collection strings, archive id and preview
 * state. equals compares content fields but skips catalogUuid, localId and hasPreview, so records
 * that differ only in those three compare equal. hashCode uses a subset of the equals fields,
 * which keeps equal records on equal hashes.
 */
package com.velvifen.catalog;

import com.velvifen.common.model.PickFlag;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A PhotoMetadata object represents a photo record.
 */

@XmlRootElement(name = "photoMetadata", namespace = MasterCatalog.NS)
@XmlAccessorType(XmlAccessType.FIELD)

public class PhotoMetadata {

	private String catalogUuid;
	private String localId;
	private String uuid;
	private String volumeUuid;
	private String path;
	private int rating;
	/**
	 * equals compares this field by reference, so two records match here only when they hold the
	 * same PickFlag instance or both hold null.
	 */
	private PickFlag flag;
	private long captureTime;
	private String keywords;
	private String collections;
	private String archiveId;
	/**
	 * This flag is serialized but used by none of equals, hashCode or toString.
	 */
	private boolean hasPreview;
	private long previewTimestamp;

	public String getCatalogUuid() {
		return catalogUuid;
	}

	public void setCatalogUuid(String catalogUuid) {
		this.catalogUuid = catalogUuid;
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
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

	public String getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(String archiveId) {
		this.archiveId = archiveId;
	}

	public boolean isHasPreview() {
		return hasPreview;
	}

	public void setHasPreview(boolean hasPreview) {
		this.hasPreview = hasPreview;
	}

	public long getPreviewTimestamp() {
		return previewTimestamp;
	}

	public void setPreviewTimestamp(long previewTimestamp) {
		this.previewTimestamp = previewTimestamp;
	}

	/**
	 * Prints neither hasPreview nor previewTimestamp, so records that differ only in preview state
	 * print identically.
	 */
	public String toString() {
		return "[PhotoMetadata " + catalogUuid + ", " + localId + ", " + uuid + ", " + volumeUuid + ", " + path + ", "
				+ rating + ", " + flag + ", " + captureTime + ", " + keywords + ", " + collections + ", " + archiveId
				+ "]";
	}

	/**
	 * uuid, volumeUuid, path, keywords, collections and archiveId are compared null-safely.
	 * rating, flag, captureTime and previewTimestamp are compared with ==.
	 */
	public boolean equals(Object o) {

		if (!(o instanceof PhotoMetadata)) {
			return false;
		}

		PhotoMetadata metadata = (PhotoMetadata) o;

		boolean b = (metadata.uuid == null ? uuid == null : metadata.uuid.equals(uuid));
		b &= (metadata.volumeUuid == null ? volumeUuid == null : metadata.volumeUuid.equals(volumeUuid));
		b &= (metadata.path == null ? path == null : metadata.path.equals(path));
		b &= (metadata.rating == rating);
		b &= (metadata.flag == flag);
		b &= (metadata.captureTime == captureTime);
		b &= (metadata.keywords == null ? keywords == null : metadata.keywords.equals(keywords));
		b &= (metadata.collections == null ? collections == null : metadata.collections.equals(collections));
		b &= (metadata.archiveId == null ? archiveId == null : metadata.archiveId.equals(archiveId));
		b &= (metadata.previewTimestamp == previewTimestamp);

		return b;
	}

	public int hashCode() {
		// Folds six of the fields that equals checks and leaves out volumeUuid, rating, flag and
		// captureTime, which is allowed because equal records still hash alike. With every string
		// null and previewTimestamp 0, the last step gives 1178847269 * 37, which wraps past the
		// int range to 667675993.
		int result = 17;
		result = 37 * result + (uuid == null ? 0 : uuid.hashCode());
		result = 37 * result + (path == null ? 0 : path.hashCode());
		result = 37 * result + (keywords == null ? 0 : keywords.hashCode());
		result = 37 * result + (collections == null ? 0 : collections.hashCode());
		result = 37 * result + (archiveId == null ? 0 : archiveId.hashCode());
		// Long's hashCode is (int)(value ^ (value >>> 32)), so both the high and low halves of the
		// timestamp affect the result.
		result = 37 * result + (Long.valueOf(previewTimestamp)).hashCode();
		return result;
	}
}
