/*
 * Handles a web-service request that stores the backup criteria. It first refuses two named plans.
 * It then loads the criteria record or creates one, overwrites all six fields with the request's
 * values and saves it. Finally it tells the original uploader that originals changed and answers
 * 200 OK.
 */
package com.velvifen.daemon;

import com.velvifen.daemon.model.BackupCriteria;

import javax.ws.rs.core.Response;

public class SpecifyCriteriaJob extends DaemonWebServiceJob {

    /**
     * The boxed fields may be null, and each value goes to its setter unchanged, so an omitted
     * option replaces whatever was stored before.
     */
    private boolean everything;
    private Boolean flagged;
    private Integer minRating;
    private Integer recentCount;
    private String recentUnits;
    private String collection;
    private Repository repository = new Repository();

    public SpecifyCriteriaJob(boolean everything, Boolean flagged, Integer minRating, Integer recentCount, String recentUnits, String collection) {
        this.everything = everything;
        this.flagged = flagged;
        this.minRating = minRating;
        this.recentCount = recentCount;
        this.recentUnits = recentUnits;
        this.collection = collection;
    }

    @Override
    protected String summarize() {
        return "Setting backup criteria to " + everything + ", " + flagged + ", " + minRating + ", " + recentCount + ", " + recentUnits + ", " + collection;
    }

    @Override
    protected Response execute() throws Exception {
        String plan = new CRMClient().getPlan();
        // Only these two plan names are refused; any other value passes, including null, because
        // the literal is the receiver of equals.
        if ("Free".equals(plan) || "Complete".equals(plan))
            throw new Exception("Backup is not supported by your plan. Please upgrade!");

        BackupCriteria criteria = repository.getBackupCriteria();
        // On first use no record exists, so a new one is added before its fields are set and
        // updated.
        if (criteria == null) {
            criteria = new BackupCriteria();
            repository.add(criteria);
        }
        criteria.setEverything(everything);
        criteria.setFlagged(flagged);
        criteria.setRating(minRating);
        criteria.setRecentCount(recentCount);
        criteria.setRecentUnits(recentUnits);
        criteria.setCollection(collection);
        repository.update(criteria);
        // This runs only after the update, so the stored criteria already hold the new values when
        // the uploader is told.
        DaemonServer.getOriginalUploader().originalsUpdated();
        return Response.ok().build();
    }
}
