/*
 * Runs the daemon against the stub services and publishes a one-photo catalog. It then stops the
 * stub and expects the monitor report's state to be OFFLINE. While the stub is down, it raises the
 * photo's rating in the catalog. A new stub on the same port and data folder must then receive the
 * change in the photo's metadata.xml.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;

import com.velvifen.stubs.ServicesStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: the master catalog going away and coming back while the daemon runs.
 */
public class NetworkTest extends DaemonTestSupport {
	private static TestCatalog catalog;

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		startServices(new ServicesStub(0, stubData, settings(1000)));
		startDaemon();
		authorize();
		File photos = new File(work, "photos");
		catalog = new TestCatalog(new File(work, "catalog"), "Network")
				.rootFolder(1, photos.getAbsolutePath() + "/", "photos")
				.folder(10, 1, "")
				.photo(1, 10, "p1.jpg", 1, "2020-01-01T10:00:00", 0, "JPG");
		assertEquals(200, post("addCatalog", catalog.lrcat.getAbsolutePath()).status);
	}

	@Test
	public void uploadsWaitWhileTheMasterCatalogIsAwayAndGoOnWhenItIsBack() throws Exception {
		// The catalog's UUID is the MD5 hex of the .lrcat's absolute path, and it names the
		// catalog's folder in the stub's data.
		String catalogUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(catalog.lrcat.getAbsolutePath());
		File photoXml = stubFile("photos/" + catalogUuid + "/1/metadata.xml");
		waitFor("the first publishing", 30, photoXml::exists);

		// The port is kept so the new stub answers at the URLs the daemon already holds.
		int port = stub.getPort();
		stub.stop();
		waitFor("the OFFLINE state", 15, () -> "OFFLINE".equals(report("state")));

		catalog.update("update Adobe_images set rating = 4 where id_local = 1");
		// Gives the change time to be made while the services are still away.
		Thread.sleep(2000);
		// The same data folder keeps the metadata.xml written by the first publishing.
		stub = new ServicesStub(port, stubData, settings(1000));
		stub.start();
		waitFor("the state to leave OFFLINE", 15, () -> !"OFFLINE".equals(report("state")));
		// the folder scan finds the change within 30 s; its upload waited for the connection
		waitFor("the change published", 90, () -> new String(Files.readAllBytes(photoXml.toPath()), StandardCharsets.UTF_8).contains("<rating>4</rating>"));
	}
}
