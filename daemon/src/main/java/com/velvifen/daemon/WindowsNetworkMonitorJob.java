/*
 * Reports network reachability to the NetworkMonitor by polling in a loop: each pass sends one
 * GET, reports the connection up or down from the result, then sleeps. The loop ends only when
 * shouldKeepRunning returns false or an exception escapes.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;

/**
 * Polls a fixed health endpoint every 30 seconds while the monitor says to keep running.
 */
public class WindowsNetworkMonitorJob extends Job<Void> {
    private NetworkMonitor networkMonitor;
    private String url;

    public WindowsNetworkMonitorJob(NetworkMonitor networkMonitor, String url) {
        this.networkMonitor = networkMonitor;
        this.url = url;
    }

    @Override
    protected String summarize() {
        return "Monitoring network access to " + url;
    }

    @Override
    protected Void execute() throws Exception {
        // One client and resource are built per job and reused for every poll.
        Client client = ApacheHttpClient.create();
        WebResource ws = client.resource("https://status.photovault.example/healthcheck");

        // The flag is checked only before each pass, so a stop request waits out the current
        // request and up to 30 seconds of sleep.
        while (networkMonitor.shouldKeepRunning()) {
            // Any non-OK status, or no answer at all, reports the connection down.
            try {
                ClientResponse response = ws.get(ClientResponse.class);
                if (response.getClientResponseStatus() == ClientResponse.Status.OK) {
                    networkMonitor.connectionUp();
                } else {
                    networkMonitor.connectionDown();
                }
                response.close();
            } catch (ClientHandlerException e) {
                networkMonitor.connectionDown();
            }

            // Every 30 seconds try again
            Thread.sleep(30 * 1000L);
        }

        return null;
    }
}
