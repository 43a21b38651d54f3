/*
 * Enumerates the five status values the daemon can be in.
 */
package com.velvifen.daemon;

public enum DaemonState {
	NOTHING_TO_DO, WORKING, WARNING, OFFLINE, DOA
}
