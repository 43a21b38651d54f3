/*
 * Web-service job that answers 404 when the given catalog path is not monitored by the catalog
 * monitor and 200 when it is.
 */
package com.velvifen.daemon;

import java.io.File;

import javax.ws.rs.core.Response;

public class CheckCatalogJob extends DaemonWebServiceJob {
	private String lrcatPath;

	public CheckCatalogJob(String lrcatPath) {
		this.lrcatPath = lrcatPath;
	}

	protected String summarize() {
		return "Checking whether catalog " + lrcatPath + " is monitored by Daemon";
	}

	@Override
	protected Response execute() throws Exception {
		if (!DaemonServer.getCatalogMonitor().isCatalogMonitored(new File(lrcatPath))) {
			return Response.status(Response.Status.NOT_FOUND).build();
		} else {
			return Response.ok().build();
		}
	}

}
