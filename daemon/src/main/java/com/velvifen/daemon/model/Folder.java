/*
 * Stores one folder of a catalog, keyed uniquely by the owning catalogId together with the
 * catalog's localId, along with the volume and path where the folder lives. Rows are looked up by
 * that pair or by the metadataUpdated flag, or listed as bare localIds per catalog. The version
 * field provides optimistic locking. Deleting a folder sets the deleted flag and keeps the row,
 * and none of the named queries filters on that flag.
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

@Entity
@Table(name="folders", uniqueConstraints={@UniqueConstraint(columnNames={"catalogId", "localId"})})
@NamedQueries(value = {
    @NamedQuery(name="Folder.findAll",
        query="from Folder"),
    @NamedQuery(name="Folder.findByCatalogIdLocalId",
        query="from Folder where catalogId = :catalogId and localId = :localId"),
    @NamedQuery(name="Folder.findUpdated",
        query="from Folder where metadataUpdated = true"),
    @NamedQuery(name="Folder.findAllLocalIds",
        query="select localId from Folder where catalogId = :catalogId"),
})
@SuppressWarnings("serial")
public class Folder {
    public static final String FIND_ALL = "Folder.findAll";
    public static final String FIND_BY_CATALOG_LOCALID = "Folder.findByCatalogIdLocalId";
    public static final String FIND_UPDATED = "Folder.findUpdated";
    // Yields a List of localId strings for the given catalogId rather than Folder entities.
    public static final String FIND_ALL_LOCALIDS = "Folder.findAllLocalIds";

    @Id
    @GeneratedValue
    private long id;

    // This is a plain long rather than a mapped association, so loading a Folder does not load its
    // Catalog.
    private long catalogId;
    private String localId;

    private String volumeUuid;
    private String path;
    private String name;

    private boolean metadataUpdated;

    // FIND_ALL and FIND_UPDATED still return rows with this flag set, so callers must check
    // isDeleted themselves.
    private boolean deleted;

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
        return "[Folder " + catalogId + ", " + localId + ", " + volumeUuid + ", " + path + "]";
    }
}
