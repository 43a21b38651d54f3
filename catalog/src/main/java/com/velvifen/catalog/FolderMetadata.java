/*
 * Holds one folder record for XML binding through JAXB field access, linking a catalog
 * (catalogUuid) to a volume (volumeUuid) under a path. equals and hashCode both cover the five
 * string fields and ignore leaf, which appears only in toString and its own accessors.
 */
package com.velvifen.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represent a folder in the catalog. A folder points to a specific volume.
 */

@XmlRootElement(name = "folderMetadata", namespace = MasterCatalog.NS)
@XmlAccessorType(XmlAccessType.FIELD)

public class FolderMetadata {

	private String catalogUuid;
	private String localId;
	private String volumeUuid;
	private String path;
	private String name;
	/**
	 * This flag is not part of equals or hashCode, so flipping it leaves the folder's equality and
	 * hash unchanged.
	 */
	private boolean leaf;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String toString() {
		return "[FolderMetadata " + catalogUuid + ", " + localId + ", " + volumeUuid + ", " + path + ", " + name + ", "
				+ leaf + "]";
	}

	/**
	 * A null argument fails the instanceof check and returns false. The five strings are compared
	 * null-safely, with name before path, in the same order that hashCode folds them in.
	 */
	public boolean equals(Object o) {

		if (!(o instanceof FolderMetadata)) {
			return false;
		}

		FolderMetadata metadata = (FolderMetadata) o;

		boolean b = (metadata.catalogUuid == null ? catalogUuid == null : metadata.catalogUuid.equals(catalogUuid));
		b &= (metadata.localId == null ? localId == null : metadata.localId.equals(localId));
		b &= (metadata.volumeUuid == null ? volumeUuid == null : metadata.volumeUuid.equals(volumeUuid));
		b &= (metadata.name == null ? name == null : metadata.name.equals(name));
		b &= (metadata.path == null ? path == null : metadata.path.equals(path));

		return b;
	}

	public int hashCode() {
		int result = 17;
		// Fields fold in the order catalogUuid, localId, volumeUuid, name, path. With all five
		// null, the value is 17 * 37^5 = 17 * 69343957 = 1178847269, which still fits in an int.
		result = 37 * result + (catalogUuid == null ? 0 : catalogUuid.hashCode());
		result = 37 * result + (localId == null ? 0 : localId.hashCode());
		result = 37 * result + (volumeUuid == null ? 0 : volumeUuid.hashCode());
		result = 37 * result + (name == null ? 0 : name.hashCode());
		result = 37 * result + (path == null ? 0 : path.hashCode());
		return result;
	}
}
