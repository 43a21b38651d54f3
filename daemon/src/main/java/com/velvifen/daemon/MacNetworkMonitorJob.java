/*
 * Job that watches network access to a URL through a native library. It hands the URL to a native
 * method that blocks while it runs, and the native code calls the private callbacks, which forward
 * to the NetworkMonitor. The job ends when the native call returns.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;

public class MacNetworkMonitorJob extends Job<Void> {

	private NetworkMonitor networkMonitor;
	private String url;
	
	static {
		// If the library cannot be loaded, the class fails to initialize and no job can be
		// created.
		System.loadLibrary("networkmonitor");
	}
	
	public MacNetworkMonitorJob(NetworkMonitor networkMonitor, String url) {
		this.networkMonitor = networkMonitor;
		this.url = url;
	}
	
	protected String summarize() {
		return "Monitoring network access to " + url;
	}

	@Override
	protected Void execute() throws Exception {
		// Runs in native code until it returns, with shouldKeepRunning as the only stop signal
		// shown here.
		nativeMonitorNetworkConnection(url);
		return null;
	}

	/**
	 * Called by native layer
	 */
	private boolean shouldKeepRunning() {
		return networkMonitor.shouldKeepRunning();
	}
	
	/**
	 * Called by native layer
	 */
	private void connectionUp() {
		networkMonitor.connectionUp();
	}

	/**
	 * Called by native layer
	 */
	private void connectionDown() {
		networkMonitor.connectionDown();
	}
	
	private native void nativeMonitorNetworkConnection(String url) throws Exception;
	
}
