/*
 * Holds a single public constant, the daemon namespace string NS.
 */
package com.velvifen.daemon;

public class Daemon {
	public static final String NS = "http://mosaicarchive.com/daemon";
}
