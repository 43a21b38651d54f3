package com.velvifen.common;

import javax.ws.rs.core.Response;

/**
 * Base of the REST resources: each request is answered by a job.
 */
public abstract class AbstractWebService {

	/**
	 * Runs the job. A failure comes back as 500 with its message as the body.
	 */
	protected Response execute(WebServiceJob job) {
		try {
			return job.call();
		} catch (Exception e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.valueOf(e.getMessage())).build();
		}
	}
}
