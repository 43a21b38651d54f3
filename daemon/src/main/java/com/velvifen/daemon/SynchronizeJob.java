/*
 * Base for jobs that call the master catalog and CRM clients: each subclass sets summary during
 * execute, and that text becomes the job's summary. The job's result text is the response's
 * status, or null when execute returned no response.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;
import com.sun.jersey.api.client.ClientResponse;

public abstract class SynchronizeJob extends Job<ClientResponse> {

    protected String summary;
    protected MasterCatalogClient masterCatalog = new MasterCatalogClient();
    protected CRMClient crm = new CRMClient();

    public SynchronizeJob() {
        super(System.getProperty("mosaic.build") + " - " + CRMClient.getUsername());
    }

    @Override
    protected String summarize() {
        return summary;
    }

    @Override
    protected String formatResponse() {
        return jobResult == null ? null : jobResult.getClientResponseStatus().toString();
    }

}
