/*
 * Holds one catalog record that JAXB binds to a catalogMetadata XML element in the
 * MasterCatalog.NS namespace, reading and writing the private fields directly rather than through
 * the accessors. Identity rests on uuid and lrcatPath alone, and equals and hashCode use that same
 * pair.
 */
package com.velvifen.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represent the catalog metadata
 */

@XmlRootElement(name = "catalogMetadata", namespace = MasterCatalog.NS)
@XmlAccessorType(XmlAccessType.FIELD)

public class CatalogMetadata {
	
	private String uuid;
	private String lrcatPath;
	/**
	 * This field is serialized but left out of equals, hashCode and toString, so two records that
	 * differ only in name compare equal.
	 */
	private String name;
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getLrcatPath() {
		return lrcatPath;
	}
	
	public void setLrcatPath(String lrcatPath) {
		this.lrcatPath = lrcatPath;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return "[CatalogMetadata " + uuid + ", " + lrcatPath + "]";
	}

	/**
	 * A null argument fails the instanceof test and returns false. Each field is compared
	 * null-safely, so two null uuids match.
	 */
	public boolean equals(Object o) {

		if (!(o instanceof CatalogMetadata)) {
			return false;
		}

		CatalogMetadata metadata = (CatalogMetadata) o;

		boolean b = (metadata.uuid == null ? uuid == null : metadata.uuid.equals(uuid));
		b &= (metadata.lrcatPath == null ? lrcatPath == null : metadata.lrcatPath.equals(lrcatPath));

		return b;
	}

	public int hashCode() {
		// With both fields null, the result is 37 * (37 * 17) = 23273.
		int result = 17;
		result = 37 * result + (uuid == null ? 0 : uuid.hashCode());
		result = 37 * result + (lrcatPath == null ? 0 : lrcatPath.hashCode());
		return result;
	}
}
