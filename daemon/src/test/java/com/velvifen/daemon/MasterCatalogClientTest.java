/*
 * Points MasterCatalogClient at an in-process HttpServer that records each request as "METHOD
 * path" and answers with 200. The exception is any path containing
 * /rejected/9/original/upload-mp/, which gets 500. The handler holds the first request whose path
 * contains /volumes/ until release is counted down or 30 s pass. This lets the third test drop the
 * connection while that request is still open. The tests share the recorded list and clear it
 * before the requests they check.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpServer;
import com.velvifen.catalog.VolumeMetadata;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The requests that MasterCatalogClient sends, seen by a recording server in place of the master
 * catalog: the parts of an original, a new master catalog URL, and a request cancelled by a lost
 * connection.
 */
public class MasterCatalogClientTest {
	/**
	 * The handler adds from the server's pool threads while tests read, hence a thread-safe list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Counted down when the handler holds the first volume request, so the test knows that request
	 * is open.
	 */
	private static final CountDownLatch firstVolumeRequest = new CountDownLatch(1);
	/**
	 * Lets the held volume request finish; only the third test counts it down.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);

	@BeforeClass
	public static void start() throws Exception {
		DaemonTestSupport.prepare();
		// Port 0 picks a free loopback port; the real port is read back for the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[0];
			// The request body is read to its end and discarded before the response is sent.
			while (exchange.getRequestBody().read(new byte[8192]) != -1) {
				// drain
			}
			requests.add(exchange.getRequestMethod() + " " + path);
			// The count check holds only the first volume request; the resend after a lost
			// connection is answered at once.
			if (path.contains("/volumes/") && firstVolumeRequest.getCount() > 0) {
				firstVolumeRequest.countDown();
				try {
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			if (path.contains("start-mp")) {
				// The start-mp answer is the upload id, which the client then puts in every part
				// path and in the completing path.
				body = "upload-1".getBytes();
			}
			// A length of -1 tells HttpServer that the response has no body.
			exchange.sendResponseHeaders(path.contains("/rejected/9/original/upload-mp/") ? 500 : 200, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		// A cached pool keeps the held request from blocking the resent one, which must be served
		// meanwhile.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("mosaic.masterCatalogUrl", "http://localhost:" + server.getAddress().getPort() + "/mc");
		CRMClient.setToken("token");
	}

	@Test
	public void anOriginalIsSentInFourMebibytePartsWithTheirRangesAndTreeHashes() throws Exception {
		File original = new File(DaemonTestSupport.work, "original.jpg");
		// 9 MiB + 5 = 9437189 bytes, which makes three 4 MiB parts: 0-4194303, 4194304-8388607 and
		// a last part of 1048581 bytes, 8388608-9437188. The seeded Random makes the content
		// repeatable.
		byte[] content = new byte[9 * 1024 * 1024 + 5];
		new java.util.Random(3).nextBytes(content);
		Files.write(original.toPath(), content);
		String checksum = TreeHashGenerator.calculateTreeHash(original);

		requests.clear();
		assertEquals(200, new MasterCatalogClient().uploadOriginal("cat", "9", original, checksum).getStatus());

		String parts = "POST /mc/photos/cat/9/original/upload-mp/upload-1/";
		assertEquals("POST /mc/photos/cat/9/original/start-mp/4194304", requests.get(0));
		assertEquals(parts + hash(content, 0, 4194304) + "/0-4194303", requests.get(1));
		assertEquals(parts + hash(content, 4194304, 8388608) + "/4194304-8388607", requests.get(2));
		assertEquals(parts + hash(content, 8388608, content.length) + "/8388608-9437188", requests.get(3));
		// The completing request carries the total length, 9437189, and the whole file's tree
		// hash.
		assertEquals("POST /mc/photos/cat/9/original/complete-mp/upload-1/9437189/" + checksum, requests.get(4));
		assertEquals(5, requests.size());

		requests.clear();
		try {
			new MasterCatalogClient().uploadOriginal("rejected", "9", original, checksum);
			fail("a rejected part completed the upload");
		} catch (Exception e) {
			// Only start-mp and the first part, which got 500, are recorded, so no later part or
			// completion was sent.
			assertEquals(2, requests.size());
		}
	}

	@Test
	public void requestsGoToANewMasterCatalogUrl() throws Exception {
		// The URL is saved and restored in finally, so the other tests still reach /mc.
		String url = MasterCatalogClient.masterCatalogUrl;
		new MasterCatalogClient().deletePhoto("cat", "1");
		MasterCatalogClient.setMasterCatalogUrl(url.replace("/mc", "/other"));
		try {
			requests.clear();
			new MasterCatalogClient().deletePhoto("cat", "1");
			assertEquals("DELETE /other/photos/cat/1", requests.get(0));
		} finally {
			MasterCatalogClient.setMasterCatalogUrl(url);
		}
	}

	@Test
	public void aRequestCancelledByALostConnectionIsSentAgainOnceItIsBack() throws Exception {
		// Starts from a known connected state before cutting the connection.
		MasterCatalogClient.networkMonitor.waitForConnection();
		VolumeMetadata volume = new VolumeMetadata();
		volume.setUuid("Backup");
		ExecutorService thread = Executors.newSingleThreadExecutor();
		Future<ClientResponse> response = thread.submit(() -> new MasterCatalogClient().updateVolumeMetadata(volume));
		// Ensures the request is held open by the handler before the connection is marked down.
		assertTrue(firstVolumeRequest.await(30, TimeUnit.SECONDS));

		MasterCatalogClient.networkMonitor.connectionDown();
		Thread.sleep(500);
		MasterCatalogClient.networkMonitor.connectionUp();
		// The 200 can only come from the resent request, since the first one stays held until
		// release below.
		assertEquals(200, response.get(30, TimeUnit.SECONDS).getStatus());
		release.countDown();
		// Both requests were recorded before any response, so exactly two volume metadata posts
		// mean one resend.
		assertEquals(2, requests.stream().filter(r -> r.equals("POST /mc/volumes/Backup/metadata")).count());
	}

	/**
	 * Tree hash of bytes from up to, but not including, to; this is how each expected part hash is
	 * computed.
	 */
	private static String hash(byte[] content, int from, int to) throws Exception {
		return TreeHashGenerator.calculateTreeHash(new java.io.ByteArrayInputStream(content, from, to - from));
	}
}
