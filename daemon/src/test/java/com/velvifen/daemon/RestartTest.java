/*
 * Checks that the account and the catalog survive a restart. A first daemon runs in its own
 * process: it is authorized, given a catalog and left to publish the one photo's metadata to the
 * services stub. That daemon is then stopped, and a second daemon started in this JVM on the same
 * data folder must report isAuthorized and checkCatalog as 200 without being authorized again. It
 * must also leave the published metadata alone: the file keeps its modification time and
 * publishedCount stays 1.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvifen.stubs.ServicesStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 and 6 across a restart: a daemon run in its own process authorizes and adds a catalog,
 * then the daemon started here on the same data folder reads the account and the catalog back.
 */
public class RestartTest extends DaemonTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		// With port 0 the stub binds any free loopback port.
		startServices(new ServicesStub(0, stubData, settings(1000)));
	}

	@Test
	public void theAccountAndTheCatalogsAreReadBackAtTheNextStart() throws Exception {
		File photos = new File(work, "photos");
		TestCatalog catalog = new TestCatalog(new File(work, "catalog"), "Restart")
				.rootFolder(1, photos.getAbsolutePath() + "/", "photos")
				.folder(10, 1, "")
				.photo(1, 10, "p1.jpg", 1, "2020-01-01T10:00:00", 0, "JPG")
				.preview(1, "UUID0001", "D1", "AB", 1100, 700);
		catalog.writePreview("UUID0001", "D1", "1100x700");
		// The test expects the photo's metadata under the MD5 hex of the .lrcat's absolute path,
		// so it builds the same folder name here.
		String catalogUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(catalog.lrcat.getAbsolutePath());
		File photoXml = stubFile("photos/" + catalogUuid + "/1/metadata.xml");

		Process first = daemonProcess(new File(System.getProperty("user.home")), new File(System.getProperty("mosaic.data")), "0", "com.velvifen.daemon")
				.redirectOutput(new File(work, "first-daemon.log")).start();
		try {
			// The wait ends only once the port file is non-empty, so a file that has been created
			// but not yet written is not read as the port.
			waitFor("the first daemon's port", 60, () -> portFile().exists() && portFile().length() > 0);
			base = "http://localhost:" + new String(Files.readAllBytes(portFile().toPath()), StandardCharsets.US_ASCII) + "/";
			authorize();
			assertEquals(200, post("addCatalog", catalog.lrcat.getAbsolutePath()).status);
			waitFor("the first publishing", 60, () -> photoXml.exists() && "1".equals(report("publishedCount")));
		} finally {
			// The finally block stops the first daemon even when an assertion fails, and waits up
			// to 30 seconds for it to exit.
			first.destroy();
			assertTrue(first.waitFor(30, TimeUnit.SECONDS));
		}
		// The first daemon's port file is removed before the second daemon starts.
		portFile().delete();
		// Kept so the test can show later that the second daemon did not rewrite the metadata.
		long published = photoXml.lastModified();

		startDaemon();
		assertEquals(200, get("isAuthorized").status);
		assertEquals(200, post("checkCatalog", catalog.lrcat.getAbsolutePath()).status);
		waitFor("the processing", 30, CatalogJobsTest::processed);
		// The extra three seconds give the second daemon time to publish again, if it were going
		// to, before the timestamp and the count are compared.
		Thread.sleep(3000);
		assertEquals(published, photoXml.lastModified());
		assertEquals("1", report("publishedCount"));
	}
}
