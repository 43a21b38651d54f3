/*
 * Starts the services and one daemon process for the whole class, then checks the account
 * endpoints over HTTP together with the files the daemon writes. All tests share one authorization
 * state and the class does not fix their order, so each test first forgets or authorizes the
 * account to reach the state it checks.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvifen.stubs.ServicesStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 5 and the plan check of job 10, on the stand-in's Free plan.
 */
public class AccountJobsTest extends DaemonTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		startServices(new ServicesStub(0, stubData, settings(1000)));
		startDaemon();
	}

	/**
	 * The daemon keeps the authorized username and token in this file as one line,
	 * "username:token"; the file must be absent after a refusal or a forget.
	 */
	private static File authFile() {
		return new File(System.getProperty("mosaic.data"), "daemon.auth");
	}

	@Test
	public void startPublishesItsPortAndAnswersHealthcheck() throws Exception {
		// The published port file holds nothing but ASCII digits.
		assertTrue(new String(Files.readAllBytes(portFile().toPath()), StandardCharsets.US_ASCII).matches("[0-9]+"));
		assertEquals(200, get("healthcheck").status);
	}

	@Test
	public void wrongArgumentsPrintTheUsageAndStopTheStart() throws Exception {
		// Uses a fresh home of its own, so the port-file check cannot see the shared daemon's
		// file.
		File home = Files.createTempDirectory("daemon-usage").toFile();
		// The first argument is not a number, so the start must stop with status 1 and print its
		// usage before any port file is written.
		Process process = daemonProcess(home, home, "not-a-port", "com.velvifen.daemon").start();
		String output = new String(readAll(process), StandardCharsets.UTF_8);
		// Reading to the end comes first and drains the output; exitValue is only valid once
		// waitFor has returned true.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		assertTrue(output, output.contains("Usage:"));
		assertFalse(new File(home, "Library/Application Support/Mosaic/port").exists());
	}

	@Test
	public void isAuthorizedFollowsTheAccountAuthorization() throws Exception {
		// Forgetting first makes the 401 hold whatever an earlier test left behind.
		post("forgetAccountAuthorization", "");
		assertEquals(401, get("isAuthorized").status);
		authorize();
		assertEquals(200, get("isAuthorized").status);
	}

	@Test
	public void authorizeAccountKeepsTheTokenAndRefusesAWrongPassword() throws Exception {
		post("forgetAccountAuthorization", "");
		Answer refused = postForm("authorizeAccount", "username", USERNAME, "password", "wrong");
		assertEquals(401, refused.status);
		assertTrue(refused.body, refused.body.contains("Invalid username or password"));
		assertFalse(authFile().exists());

		authorize();
		String line = new String(Files.readAllBytes(authFile().toPath()), StandardCharsets.UTF_8).trim();
		assertEquals(USERNAME + ":" + CRMClient.getToken(), line);
	}

	@Test
	public void forgetAccountAuthorizationDeletesTheToken() throws Exception {
		authorize();
		assertEquals(200, post("forgetAccountAuthorization", "").status);
		assertEquals(401, get("isAuthorized").status);
		assertFalse(authFile().exists());
	}

	@Test
	public void planIsTheCrmPlan() throws Exception {
		authorize();
		Answer plan = get("plan");
		assertEquals(200, plan.status);
		assertEquals("Free", plan.body);
		post("forgetAccountAuthorization", "");
		// Without an authorized account, the plan answer has an empty body.
		assertEquals("", get("plan").body);
	}

	@Test
	public void criteriaAreRefusedOnTheFreePlan() throws Exception {
		authorize();
		Answer refused = postForm("criteria", "everything", "true");
		// A 500 with the message as its body is what AbstractWebService.execute returns for a
		// failed job.
		assertEquals(500, refused.status);
		assertEquals("Backup is not supported by your plan. Please upgrade!", refused.body);
		// The refused criteria leave nothing archived.
		assertEquals("0\n", get("archivedReport").body);
	}

	/**
	 * Reads in 8192-byte chunks until the process closes its standard output.
	 */
	private static byte[] readAll(Process process) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = process.getInputStream().read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
