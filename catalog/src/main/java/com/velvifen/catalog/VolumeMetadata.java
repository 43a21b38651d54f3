/*
 * Holds one volume record, a uuid and a name, for XML binding through JAXB field access. equals
 * and hashCode both cover the two fields null-safely.
 */
package com.velvifen.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Volume metadata record
 */

@XmlRootElement(name = "volumeMetadata", namespace = MasterCatalog.NS)
@XmlAccessorType(XmlAccessType.FIELD)

public class VolumeMetadata {

	private String uuid;
	private String name;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return "[VolumeMetadata " + uuid + ", " + name + "]";
	}

	/**
	 * A null argument fails instanceof and returns false. A null field matches only a null field
	 * on the other side.
	 */
	public boolean equals(Object o) {

		if (!(o instanceof VolumeMetadata)) {
			return false;
		}

		VolumeMetadata metadata = (VolumeMetadata) o;

		boolean b = (metadata.uuid == null ? uuid == null : metadata.uuid.equals(uuid));
		b &= (metadata.name == null ? name == null : metadata.name.equals(name));

		return b;
	}

	public int hashCode() {
		// With both fields null, the result is 17 * 37 * 37 = 23273.
		int result = 17;
		result = 37 * result + (uuid == null ? 0 : uuid.hashCode());
		result = 37 * result + (name == null ? 0 : name.hashCode());
		return result;
	}
}
