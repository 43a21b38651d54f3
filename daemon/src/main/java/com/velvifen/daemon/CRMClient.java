/*
 * Talks to the CRM web service for account authorization and account facts, keeping all state in
 * static fields shared by every instance. On class load it reads a saved token from the auth file
 * in the data folder, and authorizeAccount gets and authorizes a fresh token, then saves it as
 * username:token. The plan, the quota and the publishing flag are fetched lazily with the token in
 * an AuthorizationToken header and cached until clearCache. The WebResource is built lazily from
 * crmUrl.
 */
package com.velvifen.daemon;

import com.velvifen.common.Utils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import javax.ws.rs.core.HttpHeaders;

import org.apache.log4j.Logger;

public class CRMClient {
	private static final Logger log = Logger.getLogger(CRMClient.class);
	private static final String AUTH_FILE = System.getProperty("mosaic.data") + "/daemon.auth";

	protected static String crmUrl = System.getProperty("mosaic.crmUrl", "https://crm.vendor.example");
	protected static Client client = new ApacheHttpClient();
	private static WebResource crm;

	private static String username;
	private static String token;

	private static String plan;
	private static Long quota;
	private static Boolean publishingCompleted;

	static {
		client.setChunkedEncodingSize(4096);
		// Any failure here, such as a missing, empty or malformed file, is swallowed and leaves
		// token null, so isAuthorized reports false.
		try (BufferedReader in = new BufferedReader(new FileReader(AUTH_FILE))) {
			String line = in.readLine();
			// A line with a colon is split into username and token, so user:abc gives username
			// user and token abc.
			if (line.indexOf(":") != -1) {
				String[] fields = line.split(":");
				setUsername(fields[0]);
				setToken(fields[1]);
			} else {	// Support legacy authorization files
				setToken(line);
			}
		} catch (Exception e) {
			// Assume to be unauthorized by default
		}
	}

	public CRMClient() {
	}

	public void authorizeAccount(String username, String password) throws Exception {
		WebResource createTokenWs = getResource().path("createToken");
		// The token is fetched without credentials and becomes usable only once the authorize call
		// below succeeds with the account's credentials.
		String token = createTokenWs.get(String.class);

		WebResource authorizeWs = getResource().path("authorizeToken");
		ClientResponse response = authorizeWs.header(HttpHeaders.AUTHORIZATION, Utils.credentials(username, password))
			.post(ClientResponse.class, token);
		// Any status other than OK throws with the response body, leaving the stored username,
		// token and auth file unchanged.
		if (response.getClientResponseStatus() != ClientResponse.Status.OK) {
			throw new Exception("MasterCatalog failed to authorize token: " + response.getEntity(String.class));
		}

		setUsername(username);
		setToken(token);
		// Cleared so that the plan, the quota and the publishing status are fetched again for the
		// newly authorized account.
		clearCache();
		// Written in the username:token form that the static initializer parses, replacing any
		// earlier file.
		PrintWriter out = new PrintWriter(AUTH_FILE);
		out.println(username + ":" + token);
		out.close();
	}

	public void forgetAccountAuthorization() {
		setToken(null);
		clearCache();
		// Delete the file with the authorization token, if one exists.
		File f = new File(AUTH_FILE);
		// The result of delete is ignored, so a missing file is not an error.
		f.delete();
	}

	public String getPlan() throws Exception {
		if (plan == null) {
			if (!isAuthorized()) {
				log.warn("CRM connection is not authorized. Please authorize an account first");
				// Null is returned but not cached, so a call made after authorization contacts the
				// server.
				return null;
			}
			WebResource ws = getResource().path("plan");
			plan = ws.header("AuthorizationToken", getToken()).get(String.class);
		}
		return plan;
	}

	public long getQuota() throws Exception {
		if (quota == null) {
			if (!isAuthorized()) {
				log.warn("CRM connection is not authorized. Please authorize an account first");
				return 0;
			}
			log.info("Calling into CRM to get quota");
			WebResource ws = getResource().path("quota");
			// The response body is parsed as a long, so a non-numeric body throws
			// NumberFormatException to the caller.
			quota = Long.parseLong(ws.header("AuthorizationToken", getToken()).get(String.class));
		}
		return quota;
	}

	public void publishingCompleted() throws Exception {

		if (!isAuthorized()) {
			throw new Exception("Invalid state: publishing completed before authorization");
		}

		// Returns early when the server already reports completion, so the POST is sent only while
		// the status is not yet true.
		if (isPublishingCompleted()) {
			log.debug("Publishing already marked as completed. Not contacting SF");
			return;
		}

		WebResource ws = getResource().path("publishingCompleted");
		ws.header("AuthorizationToken", getToken()).post();
	}

	public boolean isPublishingCompleted() throws Exception {

		// Only a true result stays cached. A null or false value triggers a new GET on every call,
		// so the method sees the server's change to true.
		if (publishingCompleted == null || !publishingCompleted.booleanValue()) {
			if (!isAuthorized()) {
				throw new Exception("Invalid state: publishing completed before authorization");
			}

			WebResource ws = getResource().path("publishingCompleted");
			ClientResponse response = ws.header("AuthorizationToken", getToken()).get(ClientResponse.class);
			publishingCompleted = Boolean.valueOf(response.getEntity(String.class));
		}

		return publishingCompleted.booleanValue();
	}

	/**
	 * Static, so this resets the cached values for every CRMClient instance.
	 */
	public static void clearCache() {
		plan = null;
		quota = null;
		publishingCompleted = null;
	}

	public static void setCrmUrl(String crmUrl) {
		CRMClient.crmUrl = crmUrl;
		crm = null;
	}

	public static boolean isAuthorized() {
		return token != null;
	}

	public static String getUsername() {
		return username;
	}

	protected static void setUsername(String username) {
		CRMClient.username = username;
	}

	public static String getToken() {
		return token;
	}

	protected static void setToken(String token) {
		CRMClient.token = token;
	}

	protected static WebResource getResource() {
		// Built from crmUrl on first use, and again after setCrmUrl.
		if (crm == null) {
			crm = client.resource(crmUrl);
		}
		return crm;
	}
}
