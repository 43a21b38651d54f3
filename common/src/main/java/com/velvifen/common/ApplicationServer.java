/*
 * Starts Jersey inside an embedded Jetty. The arguments are checked first; startServer then builds
 * and starts the server in the static field that waitForServer joins, so startServer must run
 * before waitForServer.
 */
package com.velvifen.common;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs the REST resources of one package in an embedded Jetty.
 */
public class ApplicationServer {
	protected static Server server;

	/**
	 * Expects the port and the package of the resources; prints the usage and exits otherwise.
	 */
	protected static void validateArguments(String[] args) {
		// A null array, a count other than two or a non-numeric port each end the process with
		// status 1; the port parsed here is discarded.
		boolean valid = args != null && args.length == 2;
		if (valid) {
			try {
				Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				valid = false;
			}
		}
		if (!valid) {
			System.err.println("Usage: <port (0 for any free port)> <package of the REST resources>");
			System.exit(1);
		}
	}

	protected static void startServer(int port, String packages) throws Exception {
		ServletHolder holder = new ServletHolder(new ServletContainer());
		holder.setInitParameter("com.sun.jersey.config.property.packages", packages);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(holder, "/*");

		server = new Server(port);
		server.setHandler(context);
		server.start();
	}

	protected static void waitForServer() throws InterruptedException {
		// Blocks the calling thread until the server stops.
		server.join();
	}

	protected static void fatal(String message) {
		System.err.println("Fatal: " + message);
		System.exit(1);
	}
}
