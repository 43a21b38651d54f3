/*
 * Maps one catalog file to a row in the catalogs table, keyed uniquely by lrcatPath. The uuid and
 * the previews database location are not stored: each call recomputes them from lrcatPath, so
 * changing the path changes both. The metadataUpdated flag marks catalogs for the findUpdated
 * query, and version provides optimistic locking.
 */
package com.velvifen.daemon.model;

import com.velvifen.daemon.DaemonUtils;

import java.io.File;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.apache.commons.codec.digest.DigestUtils;

@Entity
@Table(name="catalogs", uniqueConstraints={@UniqueConstraint(columnNames={"lrcatPath"})})
@NamedQueries(value = {
    @NamedQuery(name="Catalog.findAll",
        query="from Catalog"),
    @NamedQuery(name="Catalog.findByLrcatPath",
        query="from Catalog where lrcatPath = :lrcatPath"),
    @NamedQuery(name="Catalog.findUpdated",
        query="from Catalog where metadataUpdated = true"),
})
@SuppressWarnings("serial")
public class Catalog {
    public static final String FIND_ALL = "Catalog.findAll";
    public static final String FIND_BY_LRCATPATH = "Catalog.findByLrcatPath";
    public static final String FIND_UPDATED = "Catalog.findUpdated";

    @Id
    @GeneratedValue
    private long id;

    private String lrcatPath;
    private boolean metadataUpdated;

    // Hibernate increments this on each update and rejects a flush whose stored version has moved
    // on, so a stale copy cannot overwrite newer changes.
    @Version
    private long version;

    public long getId() {
        return id;
    }

    // This is the hex MD5 of the path string, so the same path always gives the same 32-character
    // id. Any change to the string, even letter case or a trailing separator, gives a different
    // id.
    public String getUuid() {
        return DigestUtils.md5Hex(lrcatPath);
    }

    public String getLrcatPath() {
        return lrcatPath;
    }
    public void setLrcatPath(String lrcatPath) {
        this.lrcatPath = lrcatPath;
    }

    public File getLrcatFile() {
        return new File(lrcatPath);
    }

    /** Returns a preconfigured File object pointing to the previews database. */
    public File getPreviewsFile() {
        File previewsFolder = DaemonUtils.previewsFolder(lrcatPath);
        return new File(previewsFolder, "previews.db");
    }

    public boolean isMetadataUpdated() {
        return metadataUpdated;
    }
    public void setMetadataUpdated(boolean metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }

    public long getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        return "[Catalog " + lrcatPath + "]";
    }
}
