package com.velvifen.daemon;

import javax.ws.rs.core.Response;

/**
 * Answers 200 when an account is authorized with the CRM, 401 when not.
 */
public class IsAuthorizedJob extends DaemonWebServiceJob {

	public IsAuthorizedJob() {
		quiet = true;
	}

	@Override
	protected Response execute() throws Exception {
		if (CRMClient.isAuthorized()) {
			return Response.ok().build();
		}
		return Response.status(Response.Status.UNAUTHORIZED).build();
	}
}
