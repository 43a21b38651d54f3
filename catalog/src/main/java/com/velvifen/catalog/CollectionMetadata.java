/*
 * Holds one collection record for XML binding through JAXB field access, tied to its catalog by
 * catalogUuid. The set flag marks a record as a set rather than a standard collection. equals
 * weighs every field, while hashCode covers every field except that flag.
 */
package com.velvifen.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Collection metadata record. Collections are either standard collections or sets from the client catalog.
 */

@XmlRootElement(name = "collectionMetadata", namespace = MasterCatalog.NS)
@XmlAccessorType(XmlAccessType.FIELD)

public class CollectionMetadata {

	private String catalogUuid;
	private String localId;
	private String path;
	private String name;
	/**
	 * This flag is checked by equals but not by hashCode. Two records that differ only here are
	 * therefore unequal yet share a hash code, which still keeps the equals and hashCode contract.
	 */
	private boolean set;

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

	public void setSet(boolean set) {
		this.set = set;
	}

	public boolean isSet() {
		return set;
	}

	public String toString() {
		return "[CollectionMetadata " + catalogUuid + ", " + localId + ", " + path + ", " + name + ", " + set + "]";
	}

	/**
	 * All five fields must match. The four strings are compared null-safely, so a null field
	 * matches only a null field.
	 */
	public boolean equals(Object o) {

		if (!(o instanceof CollectionMetadata)) {
			return false;
		}

		CollectionMetadata metadata = (CollectionMetadata) o;

		boolean b = (metadata.catalogUuid == null ? catalogUuid == null : metadata.catalogUuid.equals(catalogUuid));
		b &= (metadata.localId == null ? localId == null : metadata.localId.equals(localId));
		b &= (metadata.path == null ? path == null : metadata.path.equals(path));
		b &= (metadata.name == null ? name == null : metadata.name.equals(name));
		b &= (metadata.set == set);

		return b;
	}

	public int hashCode() {
		int result = 17;
		// Each step multiplies the running total by 37 and adds the field's hash, or 0 for null,
		// so the order of the fields changes the result. Int overflow wraps silently.
		result = 37 * result + (catalogUuid == null ? 0 : catalogUuid.hashCode());
		result = 37 * result + (localId == null ? 0 : localId.hashCode());
		result = 37 * result + (path == null ? 0 : path.hashCode());
		result = 37 * result + (name == null ? 0 : name.hashCode());
		return result;
	}
}
