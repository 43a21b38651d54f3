/*
 * Runs the daemon inside the test JVM on a background thread, against a stub services server, and
 * gives tests HTTP helpers to drive it. A test class calls prepare first, because it sets
 * user.home and mosaic.data. It then calls startServices, which sets the CRM and master catalog
 * URLs, and then startDaemon. startDaemon waits for the daemon's port file and builds base from
 * it, and every request helper builds on base. The static fields hold this shared state for one
 * test class. daemonProcess instead builds the command line for a daemon in a separate JVM with
 * the same settings.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velvifen.stubs.ServicesStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Runs the daemon as its users do, DaemonServer.main on its own thread, against the stand-in
 * services in the same JVM, and drives it over HTTP. Each test class runs in a fresh JVM (see the
 * pom), so the daemon's statics start anew.
 */
public abstract class DaemonTestSupport {
	/**
	 * settings registers these credentials as an account on the stub, and authorize posts them to
	 * the daemon.
	 */
	static final String USERNAME = "demo@example.com";
	static final String PASSWORD = "demo-password";

	static File work;
	static File stubData;
	static ServicesStub stub;
	static String base;

	/**
	 * One HTTP response; for statuses of 400 and up, body holds the error stream's text.
	 */
	static class Answer {
		final int status;
		final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * Sets the folders, which the daemon reads once as its classes load.
	 */
	static void prepare() throws Exception {
		// Both the stub's data folder and the daemon's data folder live under this one temp
		// folder, so each test class starts with empty files.
		work = Files.createTempDirectory("daemon-test").toFile();
		stubData = new File(work, "stub");
		new File(work, "data").mkdirs();
		// Moving user.home into the temp folder also moves the port file that portFile and
		// startDaemon look for.
		System.setProperty("user.home", new File(work, "home").getAbsolutePath());
		System.setProperty("mosaic.data", new File(work, "data").getAbsolutePath());
	}

	/**
	 * The account key is "account." followed by the user name, with the password as its value; the
	 * quota is stored as a decimal string.
	 */
	static Properties settings(int quota) {
		Properties settings = new Properties();
		settings.setProperty("account." + USERNAME, PASSWORD);
		settings.setProperty("quota", Integer.toString(quota));
		return settings;
	}

	/**
	 * Starts the stand-in and points the daemon at it.
	 */
	static void startServices(ServicesStub services) throws Exception {
		stub = services;
		stub.start();
		// Both services share the stub's port and differ only in their path prefix, /crm or /mc.
		System.setProperty("mosaic.crmUrl", "http://localhost:" + stub.getPort() + "/crm");
		System.setProperty("mosaic.masterCatalogUrl", "http://localhost:" + stub.getPort() + "/mc");
	}

	static File portFile() {
		return new File(System.getProperty("user.home"), "Library/Application Support/Mosaic/port");
	}

	static void startDaemon() throws Exception {
		// A daemon thread, so a running server does not keep the test JVM alive after the tests
		// end.
		Thread daemon = new Thread(() -> DaemonServer.main(new String[] { "0", "com.velvifen.daemon" }), "daemon-main");
		daemon.setDaemon(true);
		daemon.start();
		// The length check avoids reading a port file that exists but has not been written yet;
		// the wait gives up after 60 s.
		waitFor("the port file", 60, () -> portFile().exists() && portFile().length() > 0);
		// The file's ASCII content is the port, and base ends in a slash so request paths are
		// appended without one.
		base = "http://localhost:" + new String(Files.readAllBytes(portFile().toPath()), StandardCharsets.US_ASCII) + "/";
	}

	/**
	 * The daemon in a process of its own, with this JVM's settings and the given home and data.
	 */
	static ProcessBuilder daemonProcess(File home, File data, String... args) {
		// Uses the java binary under this JVM's java.home and copies the class path, library path,
		// mosaic.home and both service URLs; only home and data differ from this JVM.
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Duser.home=" + home, "-Dmosaic.data=" + data, "-Dmosaic.home=" + System.getProperty("mosaic.home"),
				"-Dmosaic.crmUrl=" + System.getProperty("mosaic.crmUrl"),
				"-Dmosaic.masterCatalogUrl=" + System.getProperty("mosaic.masterCatalogUrl"),
				"com.velvifen.daemon.DaemonServer"));
		// Extra arguments go after the main class name, so they reach DaemonServer.main.
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets a caller read all of the process output from one stream.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	static void authorize() throws Exception {
		assertEquals(200, postForm("authorizeAccount", "username", USERNAME, "password", PASSWORD).status);
	}

	static Answer get(String path) throws Exception {
		return request("GET", path, null, "text/plain");
	}

	static Answer post(String path, String text) throws Exception {
		return request("POST", path, text, "text/plain");
	}

	/**
	 * pairs alternates names and values; only the values are URL-encoded, so ("username", "a b")
	 * gives "username=a+b".
	 */
	static Answer postForm(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return request("POST", path, form.toString(), "application/x-www-form-urlencoded");
	}

	private static Answer request(String method, String path, String body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request and waits for the status.
		int status = c.getResponseCode();
		// HttpURLConnection serves error statuses only through getErrorStream, which can be null;
		// then the answer's body is empty.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				content.write(buffer, 0, n);
			}
			in.close();
		}
		return new Answer(status, content.toString("UTF-8"));
	}

	/**
	 * The value of one element of the monitor report.
	 */
	static String report(String element) throws Exception {
		// Only the first occurrence of the element counts. For "<state>OFFLINE</state>", start + 5
		// + 2 skips "<state>" and yields OFFLINE; an absent element gives null.
		String xml = get("monitorReport").body;
		int start = xml.indexOf("<" + element + ">");
		if (start < 0) {
			return null;
		}
		return xml.substring(start + element.length() + 2, xml.indexOf("</" + element + ">"))
				.replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// Multiplying by 1000L keeps the deadline in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return;
			}
			// Polls every 250 ms; an exception from the condition ends the wait and propagates to
			// the test.
			Thread.sleep(250);
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * Resolves a path inside the folder given to the stub, where tests look for what the daemon
	 * has published.
	 */
	static File stubFile(String path) {
		return new File(stubData, path);
	}
}
