/*
 * Web service job that hands a catalog file path to the daemon's catalog monitor and answers 200
 * OK once addCatalog returns; summarize gives the text describing the job.
 */
package com.velvifen.daemon;

import java.io.File;

import javax.ws.rs.core.Response;

public class MonitorCatalogJob extends DaemonWebServiceJob {

    private String lrcatPath;
    
    public MonitorCatalogJob(String lrcatPath) {
        this.lrcatPath = lrcatPath;
    }
    
    @Override
    protected String summarize() {
        return "Adding catalog " + lrcatPath + " to Daemon";
    }

    @Override
    protected Response execute() throws Exception {
        DaemonServer.getCatalogMonitor().addCatalog(new File(lrcatPath));
        return Response.ok().build();
    }

}
