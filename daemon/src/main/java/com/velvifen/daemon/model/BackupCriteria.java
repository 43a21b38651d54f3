/*
 * Persists one set of backup selection settings as a JPA entity in the backup_criteria table.
 * Callers load all rows through the findAll named query, whose name FIND_ALL exposes.
 */
package com.velvifen.daemon.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="backup_criteria")
@NamedQueries(value = {
    @NamedQuery(name="BackupCriteria.findAll",
        query="from BackupCriteria"),
})
@SuppressWarnings("serial")
public class BackupCriteria {
    public static final String FIND_ALL = "BackupCriteria.findAll";

    @Id
    @GeneratedValue
    private long id;

    // Kept as a primitive, so this column holds true or false and a new instance starts at false.
    private boolean everything;
    // The remaining fields use wrapper types or String, so each can be null and store an unset
    // value. Callers must handle null before unboxing, because isFlagged and getRating return the
    // wrapper unchanged.
    private Boolean flagged;
    private Integer rating;
    private Integer recentCount;
    private String recentUnits;
    private String collection;

    public long getId() {
        return id;
    }
    public boolean isEverything() {
        return everything;
    }
    public void setEverything(boolean everything) {
        this.everything = everything;
    }
    public Boolean isFlagged() {
        return flagged;
    }
    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }
    public Integer getRating() {
        return rating;
    }
    public void setRating(Integer rating) {
        this.rating = rating;
    }
    public Integer getRecentCount() {
        return recentCount;
    }
    public void setRecentCount(Integer recentCount) {
        this.recentCount = recentCount;
    }
    public String getRecentUnits() {
        return recentUnits;
    }
    public void setRecentUnits(String recentUnits) {
        this.recentUnits = recentUnits;
    }
    public String getCollection() {
        return collection;
    }
    public void setCollection(String collection) {
        this.collection = collection;
    }
}
