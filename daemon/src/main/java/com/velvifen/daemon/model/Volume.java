/*
 * Maps one volume to a row of the volumes table, keyed by a unique uuid and with no catalog
 * column, so one row serves every catalog whose folders lie on it. The named queries fetch a
 * volume by uuid, list every uuid, and select the rows with metadataUpdated or external set;
 * deleted and version work as in Collection.
 */
package com.velvifen.daemon.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

/**
 * A volume holding root folders, keyed by its uuid. Volumes are shared by every catalog.
 */
@Entity
@Table(name="volumes", uniqueConstraints={@UniqueConstraint(columnNames={"uuid"})})
@NamedQueries(value = {
    @NamedQuery(name="Volume.findByUuid",
        query="from Volume where uuid = :uuid"),
    @NamedQuery(name="Volume.findAllUuids",
        query="select uuid from Volume"),
    @NamedQuery(name="Volume.findUpdated",
        query="from Volume where metadataUpdated = true"),
    @NamedQuery(name="Volume.findExternal",
        query="from Volume where external = true"),
})
@SuppressWarnings("serial")
public class Volume {
    // FIND_ALL_UUIDS and FIND_UPDATED cover every row, deleted ones included, because neither
    // query tests deleted.
    public static final String FIND_BY_UUID = "Volume.findByUuid";
    public static final String FIND_ALL_UUIDS = "Volume.findAllUuids";
    public static final String FIND_UPDATED = "Volume.findUpdated";
    public static final String FIND_EXTERNAL = "Volume.findExternal";

    // Stays 0 until persist assigns it.
    @Id
    @GeneratedValue
    private long id;

    // Unique across the table; the daemon tests expect the root volume to keep one row that two
    // catalogs share.
    private String uuid;
    private String name;
    // This is the flag FIND_EXTERNAL selects on.
    private boolean external;

    private boolean metadataUpdated;

    // Soft-delete marker, cleared by removing the row once the master catalog has deleted it.
    private boolean deleted;

    // Optimistic-lock counter managed by the provider; a write from a stale copy fails.
    @Version
    private long version;

    public long getId() {
        return id;
    }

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

    public boolean isExternal() {
        return external;
    }
    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isMetadataUpdated() {
        return metadataUpdated;
    }
    public void setMetadataUpdated(boolean metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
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

    @Override
    public String toString() {
        // Log form, for example "[Volume U, Data, false]".
        return "[Volume " + uuid + ", " + name + ", " + external + "]";
    }
}
