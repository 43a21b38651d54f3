/*
 * Web-service job that asks the CRM client to forget the account authorization and returns 200.
 */
package com.velvifen.daemon;

import javax.ws.rs.core.Response;

public class ForgetAccountAuthorizationJob extends DaemonWebServiceJob {

	private CRMClient crm = new CRMClient();

	@Override
	protected Response execute() throws Exception {
		crm.forgetAccountAuthorization();
		return Response.ok().build();
	}

}
