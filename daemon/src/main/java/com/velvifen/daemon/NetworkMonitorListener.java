/*
 * Callback that NetworkMonitor runs on each connection-down report.
 */
package com.velvifen.daemon;

public interface NetworkMonitorListener {
    
    void networkDown();
}
