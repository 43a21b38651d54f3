/*
 * Base for daemon web-service jobs, giving them the CRMClient username and prefixing every
 * formatted message with the mosaic.build property.
 */
package com.velvifen.daemon;

import com.velvifen.common.WebServiceJob;

public abstract class DaemonWebServiceJob extends WebServiceJob {

	protected String getUsername() {
		return CRMClient.getUsername();
	}
	
	@Override
	protected String formatMsg(String msg) {
		// All messages are prefixed with the build 
		return System.getProperty("mosaic.build") + " - " + super.formatMsg(msg);
	}
}
