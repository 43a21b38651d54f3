/*
 * Web-service job that asks the CRM client to authorize the given username and password, answering
 * 200 on success or 401 with the exception text on any failure.
 */
package com.velvifen.daemon;

import javax.ws.rs.core.Response;

public class AuthorizeAccountJob extends DaemonWebServiceJob {
	private String username;
	private String password;
	private CRMClient crm = new CRMClient();

	public AuthorizeAccountJob(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected Response execute() throws Exception {
		try {
			crm.authorizeAccount(username, password);
		} catch (Exception e) {
			return errorResponse("Authorize account failed: " + e, Response.Status.UNAUTHORIZED);
		}
		return Response.ok().build();
	}
}
