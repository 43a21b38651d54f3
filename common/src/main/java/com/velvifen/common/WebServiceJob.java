package com.velvifen.common;

import javax.ws.rs.core.Response;

/**
 * A job that answers one web service request.
 */
public abstract class WebServiceJob extends Job<Response> {

	protected abstract String getUsername();

	@Override
	protected String formatMsg(String msg) {
		return getUsername() + " - " + super.formatMsg(msg);
	}

	@Override
	protected String formatResponse() {
		return jobResult == null ? null : Integer.toString(jobResult.getStatus());
	}

	/**
	 * Logs the message and answers the status with the message as its body.
	 */
	protected Response errorResponse(String message, Response.Status status) {
		logWarn(message);
		return Response.status(status).entity(message).build();
	}
}
