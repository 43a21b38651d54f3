/*
 * Drives the daemon's upload of originals with the stub's plan overridden to "Premium". The
 * catalog has five photos: a big.jpg over 9 MiB, the small star.jpg and trip.jpg, gone.jpg with no
 * file, and away.jpg in a /Volumes folder that does not exist; trip.jpg is in the collection
 * Trips. The tests run in name order and build on each other's state. Each posts criteria or runs
 * a job, then waits until the photo records and the uploader settle. Results come from Repository,
 * the stub's files, archivedReport and the monitor report.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.velvifen.daemon.model.Photo;
import com.velvifen.stubs.ServicesStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10, 11, 12 and 14 behind the plan check: the stand-in is set to a paid plan here, by the
 * test alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OriginalJobsTest extends DaemonTestSupport {
	private static TestCatalog catalog;
	private static File photos;
	private static File volume;
	private static String catalogUuid;
	private static Repository repository;

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		// An anonymous subclass changes only the plan the stub reports.
		startServices(new ServicesStub(0, stubData, settings(1000)) {
			@Override
			protected String plan() {
				return "Premium";
			}
		});
		startDaemon();
		authorize();

		photos = new File(work, "photos");
		photos.mkdirs();
		// The nanoTime suffix gives a volume folder that is not created here, so photo 5 stays
		// offline until e_ creates it.
		volume = new File("/Volumes/BackupTest" + System.nanoTime());
		// 9 MiB + 123 bytes, so the original must go in several parts.
		byte[] big = new byte[9 * 1024 * 1024 + 123];
		new Random(1).nextBytes(big);
		Files.write(new File(photos, "big.jpg").toPath(), big);
		Files.write(new File(photos, "star.jpg").toPath(), "star".getBytes());
		Files.write(new File(photos, "trip.jpg").toPath(), "trip".getBytes());

		catalog = new TestCatalog(new File(work, "catalog"), "Originals")
				.rootFolder(1, photos.getAbsolutePath() + "/", "photos")
				.folder(10, 1, "")
				.rootFolder(2, volume.getPath() + "/", "external")
				.folder(20, 2, "")
				.photo(1, 10, "big.jpg", 2, "2021-01-01T10:00:00", 0, "JPG")
				.photo(2, 10, "star.jpg", 5, "2020-01-01T10:00:00", 0, "JPG")
				.photo(3, 10, "trip.jpg", 1, "2019-01-01T10:00:00", 0, "JPG")
				.photo(4, 10, "gone.jpg", 0, "2018-01-01T10:00:00", 0, "JPG")
				.photo(5, 20, "away.jpg", 0, "2017-01-01T10:00:00", 0, "JPG")
				.collection(51, "Trips", null)
				.collect(3, 51);
		// Each photo gets a catalog preview record and a 1100x700 preview file.
		for (int i = 1; i <= 5; i++) {
			catalog.preview(i, "UUID000" + i, "D" + i, "AB", 1100, 700);
			catalog.writePreview("UUID000" + i, "D" + i, "1100x700");
		}
		catalogUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(catalog.lrcat.getAbsolutePath());
		repository = new Repository();
		assertEquals(200, post("addCatalog", catalog.lrcat.getAbsolutePath()).status);
		// The same processed check as CatalogJobsTest, reused here.
		waitFor("the processing", 30, CatalogJobsTest::processed);
	}

	private static Photo photo(int id) {
		return repository.findPhoto(repository.findCatalog(catalog.lrcat.getAbsolutePath()), Integer.toString(id));
	}

	private static File original(int id) {
		return stubFile("photos/" + catalogUuid + "/" + id + "/original");
	}

	/**
	 * True when no upload has been submitted yet or the last one has finished.
	 */
	private static boolean uploaded() {
		OriginalUploader uploader = DaemonServer.getOriginalUploader();
		return uploader.originalFuture == null || uploader.originalFuture.isDone();
	}

	@Test
	public void a_aSuspendedUploaderDropsUpdatesUntilTheVolumeIsGone() throws Exception {
		OriginalUploader uploader = DaemonServer.getOriginalUploader();
		waitFor("the first uploads", 30, OriginalJobsTest::uploaded);
		// While the uploader is suspended, minRating 4 selects only photo 2 (rating 5);
		// archivedReport lists it as PENDING, and no original arrives for 2 s.
		uploader.volumeWillBeUnmounted();
		assertEquals(200, postForm("criteria", "minRating", "4").status);
		Thread.sleep(2000);
		assertEquals("1\nPHOTO-2,PENDING\n", get("archivedReport").body);
		assertFalse(original(2).exists());

		uploader.volumeUnmounted();
		waitFor("the rated original", 30, () -> photo(2).isArchived() && uploaded());
		assertEquals("1\nPHOTO-2,ARCHIVED\n", get("archivedReport").body);
		// Photos 1 and 3, rated 2 and 1, fall below minRating 4 and are not sent.
		assertFalse(original(1).exists());
		assertFalse(original(3).exists());
	}

	@Test
	public void b_criteriaWithACollectionSendItsPhotos() throws Exception {
		// The query "trips" selects photo 3 through the collection "Trips".
		assertEquals(200, postForm("criteria", "collectionQuery", "trips").status);
		waitFor("the collection's original", 30, () -> photo(3).isArchived() && uploaded());
		assertArrayEquals("trip".getBytes(), Files.readAllBytes(original(3).toPath()));
		assertFalse(original(1).exists());
	}

	@Test
	public void c_everythingSendsEachOriginalInPartsAndFlagsMissingAndOfflineOnes() throws Exception {
		assertEquals(200, postForm("criteria", "everything", "true").status);
		// Under "everything", photo 1 is archived, photo 4 is flagged missing and photo 5 offline;
		// the report counts 3 archived out of 5.
		waitFor("every original", 60, () -> photo(1).isArchived() && photo(4).isOriginalMissing() && photo(5).isOriginalOffline() && uploaded());

		File big = new File(photos, "big.jpg");
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(original(1).toPath()));
		// The recorded checksum is the tree hash of the whole file.
		assertEquals(TreeHashGenerator.calculateTreeHash(big), photo(1).getOriginalChecksum());
		assertEquals("3\nPHOTO-1,ARCHIVED\nPHOTO-2,ARCHIVED\nPHOTO-3,ARCHIVED\n", get("archivedReport").body);
		assertEquals("3", report("archivedCount"));
		assertEquals("5", report("archivedTotal"));
		assertEquals(Notification.ORIGINALS_MISSING.getExplanation(), report("explanation"));
	}

	@Test
	public void d_aMissingOriginalThatReturnsIsSentAndTheOfflineOneShown() throws Exception {
		File gone = new File(photos, "gone.jpg");
		Files.write(gone.toPath(), "back".getBytes());
		// Runs the job directly instead of waiting for a folder scan.
		new ReprocessOriginalJob(DaemonServer.getCatalogMonitor(), gone).call();
		waitFor("the returned original", 30, () -> photo(4).isArchived() && uploaded());
		assertFalse(photo(4).isOriginalMissing());
		// Once photo 4 is archived, the only flagged original is photo 5, so the explanation
		// switches to the offline one.
		waitFor("the offline original shown", 40, () -> Notification.ORIGINALS_OFFLINE.getExplanation().equals(report("explanation")));
		assertNull(photo(5).getOriginalChecksum());
	}

	@Test
	public void e_theVolumeAppearingClearsTheOfflineFlagAndSendsTheOriginal() throws Exception {
		// The test is skipped when the volume folder cannot be created; finally removes it again.
		assumeTrue("/Volumes can be written here", volume.mkdirs());
		try {
			Files.write(new File(volume, "away.jpg").toPath(), "away".getBytes());
			waitFor("the offline original", 30, () -> photo(5).isArchived() && uploaded());
			assertFalse(photo(5).isOriginalOffline());
			assertArrayEquals("away".getBytes(), Files.readAllBytes(original(5).toPath()));
		} finally {
			new File(volume, "away.jpg").delete();
			volume.delete();
		}
	}

	@Test
	public void f_aChangedOriginalIsSentAgain() throws Exception {
		File star = new File(photos, "star.jpg");
		// The old checksum lets the wait tell the resent upload apart from the earlier one.
		String before = photo(2).getOriginalChecksum();
		Files.write(star.toPath(), "star, retouched".getBytes());
		new ReprocessOriginalJob(DaemonServer.getCatalogMonitor(), star).call();
		waitFor("the changed original", 30, () -> !before.equals(photo(2).getOriginalChecksum()) && uploaded());
		assertEquals(TreeHashGenerator.calculateTreeHash(star), photo(2).getOriginalChecksum());
		assertArrayEquals("star, retouched".getBytes(), Files.readAllBytes(original(2).toPath()));
		assertTrue(photo(2).isArchived());
	}
}
