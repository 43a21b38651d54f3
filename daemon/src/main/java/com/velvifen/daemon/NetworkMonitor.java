/*
 * Tracks whether a URL is reachable using a platform-specific job on its own single thread: the
 * Windows job when os.name contains "win", the Mac job otherwise. The job reports through
 * connectionUp and connectionDown. An up report takes effect after a one-second delay, while a
 * down report takes effect at once and also calls every listener. Threads in waitForConnection
 * block until the delayed up report sets the flag. terminate only clears a flag that the job reads
 * through shouldKeepRunning.
 */
package com.velvifen.daemon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Monitors the connection to a url and notifies listeners when it goes down.
 */
public class NetworkMonitor {
    private static final String OS = System.getProperty("os.name").toLowerCase();
    
    private static final Notification NOTIFICATION = Notification.OFFLINE;

    private static final Logger log = Logger.getLogger(NetworkMonitor.class);

    private String url;
    
    private boolean keepRunning = true;
    /**
     * Starts false, so waitForConnection blocks until the job first reports up and the one-second
     * delay passes.
     */
    private boolean connectionIsUp = false;
    private ExecutorService threadPool = Executors.newSingleThreadExecutor(new DaemonThreadFactory("network-monitor"));
    private ScheduledExecutorService eventScheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("network-monitor-scheduler"));
    /**
     * The pending delayed up report; connectionDown cancels it, so a drop within a second of an up
     * report keeps the flag false.
     */
    private ScheduledFuture<?> notifyFuture;
    /**
     * Copy-on-write, so listeners can be added while connectionDown iterates.
     */
    private List<NetworkMonitorListener> listeners = new CopyOnWriteArrayList<NetworkMonitorListener>();

    public NetworkMonitor(String url) {
        this.url = url;
        if (isWindows()) {
            threadPool.submit(new WindowsNetworkMonitorJob(this, url));
        } else {
            // We default to mac for now
            threadPool.submit(new MacNetworkMonitorJob(this, url));
        }
    }

    public void addNetworkMonitorListener(NetworkMonitorListener listener) {
        listeners.add(listener);
    }

    public void waitForConnection() {
        while (!connectionIsUp) {
            // We want to wait a bit but not forever. Polling is not 'events' :-(
            synchronized (this) {
                try {
                    log.info("Waiting for network");
                    // Waits at most five seconds per round and is woken early by notifyAll from
                    // the up task; the loop rechecks the flag after either. Interrupts are
                    // swallowed and waiting goes on.
                    this.wait(5000);
                } catch (InterruptedException e) {
                }
            }
            
            if (connectionIsUp) {
                log.info("Network is back. Continuing.");
            }
        }
    }
    
    /**
     * Asks the monitoring job to stop
     */
    public void terminate() {
        keepRunning = false;
    }
    
    protected boolean shouldKeepRunning() {
        return keepRunning;
    }
    
    /**
     * Called by implementation when the connection is up
     */
    protected void connectionUp() {
        log.info("Connection to " + url + " is UP");
        notifyFuture = eventScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkMonitor.this) {
                    log.info("Notifying waiting threads");
                    connectionIsUp = true;
                    NetworkMonitor.this.notifyAll();
                    // Clears the offline notice that connectionDown added.
                    NotificationCenter.getInstance().removeNotification(NOTIFICATION);
                }
            }
        }, 1, TimeUnit.SECONDS);
    }
    
    /**
     * Called by implementation when the connection is down
     */
    protected void connectionDown() {
        log.info("Connection to " + url + " is DOWN");
        connectionIsUp = false;
        NotificationCenter.getInstance().addNotification(NOTIFICATION);

        if (notifyFuture != null) {
            notifyFuture.cancel(false);
            notifyFuture = null;
        }
        
        for (NetworkMonitorListener listener: listeners) {
            listener.networkDown();
        }
    }

    private boolean isWindows() {
        // os.name is lowercased above, so any name containing win matches, whatever its case.
        return (OS.indexOf("win") >= 0);
    }
}
