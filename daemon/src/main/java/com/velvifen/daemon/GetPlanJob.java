package com.velvifen.daemon;

import javax.ws.rs.core.Response;

public class GetPlanJob extends DaemonWebServiceJob {

	private CRMClient crm = new CRMClient();
	
	@Override
	protected Response execute() throws Exception {
		String plan = crm.getPlan();
		// The plan string from the CRM is returned unchanged as the body.
		return Response.ok(plan).build();
	}

}
