/*
 * Maps one collection set to a row of the collection_sets table, with the same columns, flags and
 * locking as Collection but in a table of its own. The three named queries look up one set by
 * catalog and local id, list the flagged sets of all catalogs, and list one catalog's local ids.
 */
package com.velvifen.daemon.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

/**
 * A collection set of a catalog; its path runs through the sets above it, as "Parent/Set". The pair (catalogId, localId)
 * identifies it.
 */
@Entity
@Table(name="collection_sets", uniqueConstraints={@UniqueConstraint(columnNames={"catalogId", "localId"})})
@NamedQueries(value = {
    @NamedQuery(name="CollectionSet.findByCatalogLocalId",
        query="from CollectionSet where catalogId = :catalogId and localId = :localId"),
    @NamedQuery(name="CollectionSet.findUpdated",
        query="from CollectionSet where metadataUpdated = true"),
    @NamedQuery(name="CollectionSet.findAllLocalIds",
        query="select localId from CollectionSet where catalogId = :catalogId"),
})
@SuppressWarnings("serial")
public class CollectionSet {
    // Its query name has a different form from Collection's equivalent, so each constant has to
    // follow its own annotation exactly.
    public static final String FIND_BY_CATALOG_LOCALID = "CollectionSet.findByCatalogLocalId";
    public static final String FIND_UPDATED = "CollectionSet.findUpdated";
    // Deleted rows are included, because the query has no deleted condition.
    public static final String FIND_ALL_LOCALIDS = "CollectionSet.findAllLocalIds";

    // Stays 0 until persist assigns it.
    @Id
    @GeneratedValue
    private long id;

    // Unique together with localId, so a lookup by both matches at most one row.
    private long catalogId;
    private String localId;

    // Holds the full path through the parent sets; 4096 characters allow deep nesting.
    @Column(length=4096)
    private String path;
    private String name;

    private boolean metadataUpdated;

    // Soft-delete marker. The row stays until the master catalog has deleted it.
    private boolean deleted;

    // Counter that the provider increments and checks on each write; a stale copy cannot overwrite
    // a newer row.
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
        // Log form, for example "[CollectionSet 1, 50, Set]".
        return "[CollectionSet " + catalogId + ", " + localId + ", " + path + "]";
    }
}
