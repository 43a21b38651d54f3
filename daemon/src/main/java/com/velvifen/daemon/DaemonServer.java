/*
 * Runs the daemon process: class loading creates the shared catalog monitor and its three
 * uploaders, and main wires the uploaders in as listeners, loads every stored catalog and starts
 * the server. The server's actual port is then written to a fixed file so other programs can find
 * it, and main blocks in waitForServer.
 */
package com.velvifen.daemon;

import com.velvifen.common.ApplicationServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DaemonServer extends ApplicationServer {

	private static final String portFileName = "port";
	private static final CatalogMonitor catalogMonitor;
	private static final MetadataUploader metadataUploader;
	private static final PreviewUploader previewUploader;
	private static final OriginalUploader originalUploader;
	private static int port = 0;

	static {
		// Created at class load, before main runs, so getCatalogMonitor returns the same instance
		// that the uploaders are attached to.
		catalogMonitor = new CatalogMonitor();
		metadataUploader = new MetadataUploader();
		previewUploader = new PreviewUploader();
		originalUploader = new OriginalUploader();
	}

	/**
	 * Starts the Daemon: registers the uploaders, adds all known catalogs,
	 * starts the server and publishes its port.
	 */
	public static void main(String[] args) {
		try {
			validateArguments(args);

			// The uploaders are registered before addAllCatalogsInDb so that they receive the
			// first round of update events it fires.
			catalogMonitor.addCatalogMonitorListener(metadataUploader);
			catalogMonitor.addCatalogMonitorListener(previewUploader);
			catalogMonitor.addCatalogMonitorListener(originalUploader);
			catalogMonitor.addAllCatalogsInDb();

			// args[0] is the requested port and args[1] is passed on to startServer;
			// validateArguments has already checked args.
			int port = Integer.parseInt(args[0]);
			startServer(port, args[1]);

			/* write the port this server is running on to a pre-determined
			 * location so that other programs can find it */
			publishPort();

			waitForServer();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static CatalogMonitor getCatalogMonitor() {
		return catalogMonitor;
	}

	public static OriginalUploader getOriginalUploader() {
		return originalUploader;
	}

	public static int getPort() {
		return port;
	}

	/**
	 * Reads the bound port from the server's single connector and writes it as plain text to the
	 * port file, which is in the data folder on Windows and in a fixed folder under the user's
	 * home elsewhere.
	 */
	private static void publishPort() {
		assert server.getConnectors().length == 1;
		File portFile = null;
		if (DaemonUtils.isWindows()) {
			portFile = new File(System.getProperty("mosaic.data") + "/" + portFileName);
		} else {
			portFile = new File(System.getProperty("user.home") + "/Library/Application Support/Mosaic/" + portFileName);
		}

		// Stored in the static field that getPort returns; the port variable in main is a separate
		// local.
		port = server.getConnectors()[0].getLocalPort();
		try {
			// A folder that cannot be created is reported through fatal, and a write failure
			// prints the error and exits with status 1.
			if (!portFile.getParentFile().exists() && !portFile.getParentFile().mkdirs()) {
				fatal("Failed to create folder " + portFile.getParentFile().getAbsolutePath());
			}
			FileWriter writer = new FileWriter(portFile);
			writer.write(Integer.toString(port));
			writer.close();
		} catch (IOException e) {
			System.err.println("Fatal: Failed to create " + portFile.getAbsolutePath() + ": " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
