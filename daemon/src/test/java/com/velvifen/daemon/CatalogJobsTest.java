/*
 * Drives the daemon end to end against a TestCatalog built once in setup. The tests run in name
 * order, a_ to h_, because each depends on what the one before it left: the added catalog, the
 * published files and then the deletes. Results are read back from the files under stubFile and
 * from the daemon's database through Repository, and waitFor polls for them because processing and
 * uploading run asynchronously.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvifen.common.model.PickFlag;
import com.velvifen.daemon.model.Catalog;
import com.velvifen.daemon.model.Photo;
import com.sun.jersey.api.client.ClientResponse;
import com.velvifen.stubs.ServicesStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6, 7, 8 and 13: a catalog added, processed, published and changed, in this order, on the
 * Free plan with a quota of 3 photos; last, how the uploaders queue their jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogJobsTest extends DaemonTestSupport {
	/**
	 * Shared by every ordered test; they are set once in start().
	 */
	private static TestCatalog catalog;
	private static File photos;
	private static String catalogUuid;
	private static Repository repository;

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		startServices(new ServicesStub(0, stubData, settings(3)));
		startDaemon();
		authorize();

		photos = new File(work, "photos");
		File other = new File(work, "other");
		// Root folder 1 holds folders 10 ("a/") and 11 ("b/"), and root folder 2 holds folder 12
		// at its own top. Set 50 contains collection 51 and set 53, which contains 54, and 52
		// stands alone. By capture time the order is v4 (a video), p3, p2, p1 and then p5, so the
		// quota keeps 3, 2 and 1. Flags 1, 0 and -1 read back as PICK, NEUTRAL and REJECT.
		catalog = new TestCatalog(new File(work, "catalog"), "Main")
				.rootFolder(1, photos.getAbsolutePath() + "/", "photos")
				.folder(10, 1, "a/")
				.folder(11, 1, "b/")
				.rootFolder(2, other.getAbsolutePath() + "/", "other")
				.folder(12, 2, "")
				.photo(1, 10, "p1.jpg", 3, "2020-01-01T10:00:00", 1, "JPG")
				.photo(2, 10, "p2.jpg", 5, "2021-06-01T12:30:00", 0, "JPG")
				.photo(3, 12, "p3.jpg", 1, "2022-01-01T10:00:00", -1, "JPG")
				.photo(4, 11, "v4.mov", 0, "2023-01-01T10:00:00", 0, "VIDEO")
				.photo(5, 11, "p5.jpg", 2, "2010-01-01T10:00:00", 0, "JPG")
				.keyword(1, 100, "a").keyword(1, 101, "b").keyword(2, 100, "a")
				.collectionSet(50, "Set", null)
				.collection(51, "Collection", 50)
				.collection(52, "Other", null)
				.collectionSet(53, "Inner", 50)
				.collection(54, "Deep", 53)
				.collect(1, 51).collect(2, 51).collect(3, 52).collect(2, 54);
		// Each photo gets a preview row and a 1100x700 preview file, which is where the width of
		// 1100 checked later comes from.
		for (int i = 1; i <= 5; i++) {
			catalog.preview(i, "UUID000" + i, "D" + i, "AB", 1100, 700);
			catalog.writePreview("UUID000" + i, "D" + i, "1100x700");
		}
		// The test expects the daemon to name its published paths by this MD5 hex of the catalog's
		// absolute path.
		catalogUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(catalog.lrcat.getAbsolutePath());
		repository = new Repository();
	}

	private static Map<String, Photo> photosByLocalId() {
		Map<String, Photo> byId = new HashMap<>();
		for (Photo photo : repository.findPhotos()) {
			byId.put(photo.getLocalId(), photo);
		}
		return byId;
	}

	/**
	 * True once the catalog's latest ProcessLrcatJob has run to its end.
	 */
	static boolean processed() {
		CatalogMonitor monitor = DaemonServer.getCatalogMonitor();
		synchronized (monitor.processLrcatJobMap) {
			// Locks the map because daemon threads change it. An empty map counts as unprocessed,
			// since allMatch would be true on no jobs, and isDone already turns true before a
			// job's cleanup.
			return !monitor.processLrcatJobMap.isEmpty() && monitor.processLrcatJobMap.values().stream().allMatch(ProcessLrcatJob::isDone);
		}
	}

	private static String published(String path) throws Exception {
		File file = stubFile(path + "/metadata.xml");
		// A null result lets tests detect that a published record has been removed.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static void awaitPublished(String path, String... parts) throws Exception {
		waitFor(path + " published with " + String.join(", ", parts), 30, () -> {
			String xml = published(path);
			// Holds only when the record exists and contains every one of the given parts.
			return xml != null && java.util.Arrays.stream(parts).allMatch(xml::contains);
		});
	}

	@Test
	public void a_addCatalogRecordsTheNewestPhotosWithTheirMetadata() throws Exception {
		assertEquals(200, post("addCatalog", catalog.lrcat.getAbsolutePath()).status);
		waitFor("the processing", 30, CatalogJobsTest::processed);

		Map<String, Photo> byId = photosByLocalId();
		// the video is left out, and the quota keeps the three newest photos
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("1", "2", "3")), byId.keySet());

		Photo p1 = byId.get("1");
		// The stored path drops the leading "/" and joins the root folder, the folder and the file
		// name.
		assertEquals(photos.getAbsolutePath().substring(1) + "/a/p1.jpg", p1.getPath());
		assertEquals(3, p1.getRating());
		assertEquals(PickFlag.PICK, p1.getFlag());
		// The capture time is read as local time in the default time zone.
		assertEquals(new LocalDateTime(2020, 1, 1, 10, 0).toDateTime().getMillis(), p1.getCaptureTime());
		assertEquals(", a, b, ", p1.getKeywords());
		assertEquals(", Set/Collection, ", p1.getCollections());
		assertEquals("UUID0001", p1.getPreviewUuid());
		assertEquals(1100, p1.getWidth());

		Photo p2 = byId.get("2");
		assertEquals(PickFlag.NEUTRAL, p2.getFlag());
		assertEquals(", a, ", p2.getKeywords());
		assertEquals(", Set/Collection, Set/Inner/Deep, ", p2.getCollections());

		Photo p3 = byId.get("3");
		assertEquals(PickFlag.REJECT, p3.getFlag());
		// A photo without keywords stores an empty string, not the separators alone.
		assertEquals("", p3.getKeywords());
		assertEquals(", Other, ", p3.getCollections());
		// Photo 3 lies under the second root folder, which the test expects on the volume of "/".
		assertEquals(DaemonUtils.lookupVolumeUuid("/"), p3.getVolumeUuid());
	}

	@Test
	public void b_checkCatalogAnswersWhetherTheCatalogIsMonitored() throws Exception {
		assertEquals(200, post("checkCatalog", catalog.lrcat.getAbsolutePath()).status);
		// A catalog that was never added answers 404.
		assertEquals(404, post("checkCatalog", new File(work, "Other.lrcat").getAbsolutePath()).status);
	}

	@Test
	public void c_metadataIsPublishedAsCatalogXml() throws Exception {
		String ns = "xmlns:ns2=\"http://photo-vault.example/catalog\"";
		awaitPublished("catalogs/" + catalogUuid, "<ns2:catalogMetadata " + ns, "<lrcatPath>" + catalog.lrcat.getAbsolutePath() + "</lrcatPath>");
		awaitPublished("volumes/" + DaemonUtils.lookupVolumeUuid("/"), "<ns2:volumeMetadata " + ns);
		awaitPublished("folders/" + catalogUuid + "/1", "<name>photos</name>");
		awaitPublished("folders/" + catalogUuid + "/2", "<name>other</name>");
		// Collection sets are published among the collections, with set true.
		awaitPublished("collections/" + catalogUuid + "/50", "<path>Set</path><name>Set</name><set>true</set>");
		awaitPublished("collections/" + catalogUuid + "/51", "<path>Set/Collection</path><name>Collection</name><set>false</set>");
		awaitPublished("photos/" + catalogUuid + "/1", "<ns2:photoMetadata " + ns, "<keywords>, a, b, </keywords>",
				"<collections>, Set/Collection, </collections>", "<flag>PICK</flag>");
		// Photo 5 is outside the quota, so it must never be published.
		assertNull(published("photos/" + catalogUuid + "/5"));
	}

	@Test
	public void d_monitorReportFollowsPublishingUntilTheCrmIsTold() throws Exception {
		// All three report values must hold in the same poll.
		waitFor("every photo published", 60, () -> "3".equals(report("publishedCount")) && "false".equals(report("publishing"))
				&& "NOTHING_TO_DO".equals(report("state")));
		assertEquals("3", report("publishedTotal"));
		assertEquals("N/A", report("explanation"));
		waitFor("the CRM told", 30, () -> new CRMClient().isPublishingCompleted());
	}

	@Test
	public void e_whatLeavesTheCatalogIsDeletedThereAndHere() throws Exception {
		// Removes photo 3, root folder 2 and collection 52 directly in the catalog's database.
		catalog.update("delete from Adobe_images where id_local = 3")
				.update("delete from AgLibraryRootFolder where id_local = 2")
				.update("delete from AgLibraryCollection where id_local = 52");
		// the folder scan finds the changed .lrcat within a period of 30 s
		waitFor("the deletes", 100, () -> published("photos/" + catalogUuid + "/3") == null
				&& published("folders/" + catalogUuid + "/2") == null
				&& published("collections/" + catalogUuid + "/52") == null
				&& !photosByLocalId().containsKey("3"));
		Catalog stored = repository.findCatalog(catalog.lrcat.getAbsolutePath());
		// The local rows must be gone as well once the master catalog has deleted the records.
		waitFor("the local deletes", 30, () -> repository.findFolder(stored, "2") == null && repository.findCollection(stored, "52") == null);
		// Root folder 1 is untouched and stays published.
		assertTrue(published("folders/" + catalogUuid + "/1") != null);
		// the place the quota left is taken by the next newest photo
		waitFor("the next photo", 30, () -> photosByLocalId().containsKey("5"));
	}

	@Test
	public void f_aSecondCatalogLeavesTheVolumeOfTheFirst() throws Exception {
		// A new name on each run, under which the test expects the volume to be published.
		File external = new File("/Volumes/Elsewhere" + System.nanoTime());
		TestCatalog second = new TestCatalog(new File(work, "second"), "Second")
				.rootFolder(1, external.getPath() + "/", "external")
				.folder(10, 1, "")
				.photo(1, 10, "e1.jpg", 0, "2020-01-01T10:00:00", 0, "JPG");
		assertEquals(200, post("addCatalog", second.lrcat.getAbsolutePath()).status);
		// processed() also requires the second catalog's job to have finished.
		waitFor("the second catalog's volume", 30, () -> published("volumes/" + external.getName()) != null && processed());
		String rootVolume = DaemonUtils.lookupVolumeUuid("/");
		// The volume of "/" stays live even though the second catalog has no folder on it.
		assertFalse(repository.findVolume(rootVolume).isDeleted());
		assertTrue(published("volumes/" + rootVolume) != null);
	}

	@Test
	public void g_aCatalogThatCannotBeOpenedIsReported() throws Exception {
		File broken = new File(work, "broken/Broken.lrcat");
		broken.getParentFile().mkdirs();
		// The file has the catalog's name but holds plain text, so opening it must fail.
		Files.write(broken.toPath(), "not a catalog".getBytes(StandardCharsets.US_ASCII));
		assertEquals(200, post("addCatalog", broken.getAbsolutePath()).status);
		waitFor("the failure", 30, () -> Notification.PROCESS_LRCAT_FAILED.getExplanation().equals(report("explanation")));
		assertEquals("DOA", report("state"));
		// The photos of the first catalog survive the failure.
		assertFalse(photosByLocalId().isEmpty());
	}

	@Test
	public void h_anUpdateWhileAnUploadRunsQueuesOneUploadToFollowIt() throws Exception {
		// Fresh uploaders whose pools are filled by hand; each upload signals the latch and then
		// sleeps, so both pools stay busy.
		MetadataUploader metadata = new MetadataUploader();
		PreviewUploader previews = new PreviewUploader();
		CountDownLatch running = new CountDownLatch(2);
		Callable<ClientResponse> upload = () -> {
			running.countDown();
			Thread.sleep(60000);
			return null;
		};
		metadata.photoMetadataFuture = metadata.threadPool.submit(upload);
		previews.previewFuture = previews.threadPool.submit(upload);
		// Both threads are running before any update arrives, so the updates can only queue.
		assertTrue(running.await(10, TimeUnit.SECONDS));

		// The test expects two updates during a running upload to leave exactly one queued task
		// per pool.
		for (int i = 0; i < 2; i++) {
			metadata.photosUpdated();
			previews.previewsUpdated();
		}
		// The cast assumes that each pool is a ThreadPoolExecutor.
		assertEquals(1, ((ThreadPoolExecutor) metadata.threadPool).getQueue().size());
		assertEquals(1, ((ThreadPoolExecutor) previews.threadPool).getQueue().size());
		// shutdownNow interrupts the sleeping uploads, so their threads do not linger for the full
		// minute.
		metadata.threadPool.shutdownNow();
		previews.threadPool.shutdownNow();
	}
}
