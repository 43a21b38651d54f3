/*
 * Publishes a catalog of seven photos, each with a preview record and an .lrprev of chosen JPEG
 * sizes, and checks what reaches the stub. It checks the full and smaller previews, turning and
 * mirroring by orientation code, a missing .lrprev, JPEGs too small for the photo, and .lrprev
 * files written later. The tests run in name order; e_ and f_ rely on state left by earlier tests.
 * Results come from the stub's preview files, the photo records in Repository and the monitor
 * report.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvifen.daemon.model.Photo;
import com.velvifen.stubs.ServicesStub;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: the previews of a catalog's photos, published as the catalog processing starts it, and a
 * missing one published once the folder scan finds it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreviewJobsTest extends DaemonTestSupport {
	private static TestCatalog catalog;
	private static String catalogUuid;
	private static Repository repository;

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		startServices(new ServicesStub(0, stubData, settings(1000)));
		startDaemon();
		authorize();

		File photos = new File(work, "photos");
		catalog = new TestCatalog(new File(work, "catalog"), "Previews")
				.rootFolder(1, photos.getAbsolutePath() + "/", "photos")
				.folder(10, 1, "");
		// Every photo's preview record gives a height of 800; only the width differs.
		String[][] previews = {
				// id, orientation, photo width, JPEGs in the .lrprev
				{ "1", "AB", "1200", "250x250 500x500 1100x700" },
				{ "2", "BC", "1200", "1100x700" },
				{ "3", "BA", "1200", "1100x700" },
				{ "4", "AB", "1200", null },
				{ "5", "AB", "1200", "300x200 600x400" },
				{ "6", "AB", "600", "300x200 600x400" },
				{ "7", "AB", "1200", "bad 250x250 1100x700" },
		};
		for (String[] p : previews) {
			int id = Integer.parseInt(p[0]);
			// The date pattern "2020-01-0" plus the id stays valid only for single-digit ids.
			catalog.photo(id, 10, "p" + id + ".jpg", 0, "2020-01-0" + id + "T10:00:00", 0, "JPG")
					.preview(id, "UUID000" + id, "D" + id, p[1], Integer.parseInt(p[2]), 800);
			if (p[3] != null) {
				// Photo 4 gets no .lrprev file at all.
				catalog.writePreview("UUID000" + id, "D" + id, p[3].split(" "));
			}
		}
		catalogUuid = org.apache.commons.codec.digest.DigestUtils.md5Hex(catalog.lrcat.getAbsolutePath());
		repository = new Repository();
		assertEquals(200, post("addCatalog", catalog.lrcat.getAbsolutePath()).status);
	}

	private static File preview(int photo, String name) {
		return stubFile("photos/" + catalogUuid + "/" + photo + "/preview/" + name + ".jpg");
	}

	private static Photo photo(int id) {
		return repository.findPhoto(repository.findCatalog(catalog.lrcat.getAbsolutePath()), Integer.toString(id));
	}

	/**
	 * True when the red corner of a preview lies in the given quarter.
	 */
	private static boolean redAt(BufferedImage image, boolean left, boolean top) {
		// Samples a point a tenth in from the chosen edges, e.g. (110, 70) for the top-left
		// quarter of 1100x700, and counts it as red when the red channel exceeds 200.
		int x = left ? image.getWidth() / 10 : image.getWidth() * 9 / 10;
		int y = top ? image.getHeight() / 10 : image.getHeight() * 9 / 10;
		return ((image.getRGB(x, y) >> 16) & 0xff) > 200;
	}

	@Test
	public void a_theFirstGoodJpegIsUploadedAndTheSmallerOnesCropped() throws Exception {
		// Waits until the full preview exists and the record's updated flag is cleared.
		waitFor("the previews", 60, () -> preview(1, "full").exists() && !photo(1).isPreviewUpdated());
		BufferedImage full = ImageIO.read(preview(1, "full"));
		assertEquals(1100, full.getWidth());
		assertEquals(700, full.getHeight());
		assertTrue(redAt(full, true, true));
		// The smaller JPEGs are published under their sizes; 250x250 keeps its square shape.
		BufferedImage small = ImageIO.read(preview(1, "250"));
		assertEquals(250, small.getWidth());
		assertEquals(250, small.getHeight());
		assertEquals(500, ImageIO.read(preview(1, "500")).getHeight());

		// Photo 7's first JPEG is unreadable, yet the later ones are still published and the
		// preview is not flagged missing.
		waitFor("the previews after an unreadable one", 60, () -> !photo(7).isPreviewUpdated());
		assertTrue(preview(7, "250").exists());
		assertFalse(photo(7).isPreviewMissing());
	}

	@Test
	public void b_thePreviewIsTurnedAndMirroredAsItsOrientationSays() throws Exception {
		waitFor("the turned previews", 60, () -> !photo(2).isPreviewUpdated() && !photo(3).isPreviewUpdated());
		BufferedImage turned = ImageIO.read(preview(2, "full"));
		// Orientation BC swaps width and height and moves the red corner to the top right.
		assertEquals(700, turned.getWidth());
		assertEquals(1100, turned.getHeight());
		assertTrue(redAt(turned, false, true));
		BufferedImage mirrored = ImageIO.read(preview(3, "full"));
		// Orientation BA keeps the 1100 width but also puts the red corner at the top right.
		assertEquals(1100, mirrored.getWidth());
		assertTrue(redAt(mirrored, false, true));
	}

	@Test
	public void c_aMissingLrprevFlagsThePreviewMissing() throws Exception {
		// Photo 4 has no .lrprev, so it is flagged missing and the report explains missing
		// previews.
		waitFor("the missing preview shown", 60, () -> photo(4).isPreviewMissing()
				&& Notification.PREVIEWS_MISSING.getExplanation().equals(report("explanation")));
		assertFalse(preview(4, "full").exists());
	}

	@Test
	public void d_smallJpegsFlagThePreviewNotGoodUnlessThePhotoIsAsSmall() throws Exception {
		// Photo 5's largest JPEG is 600 wide for a 1200-wide photo, so nothing is published. Photo
		// 6 is only 600 wide, so its 600x400 JPEG counts as full, and the 300x200 one is published
		// as "200".
		waitFor("the small previews", 60, () -> photo(5).isPreviewNotGood() && !photo(6).isPreviewUpdated());
		assertFalse(preview(5, "full").exists());
		assertFalse(preview(5, "300").exists());
		assertEquals(600, ImageIO.read(preview(6, "full")).getWidth());
		assertTrue(preview(6, "200").exists());
	}

	@Test
	public void e_anLrprevWrittenLaterIsUploadedWhenItsDigestMatches() throws Exception {
		// Both files are written; only the one with the record's digest, D4, should be published.
		catalog.writePreview("UUID0004", "OTHER", "1100x700");
		catalog.writePreview("UUID0004", "D4", "1100x700");
		// the catalog folder is scanned every 30 s
		waitFor("the late preview", 100, () -> preview(4, "full").exists());
		assertFalse(photo(4).isPreviewMissing());
	}

	@Test
	public void f_reprocessingSkipsAnLrprevWithAnotherDigest() throws Exception {
		// the folder scan of e_ has the previews sent again
		waitFor("the previews sent again", 60, () -> "false".equals(report("publishing")));
		Photo before = photo(5);
		// writePreview returns the .lrprev file; one with digest OTHER leaves the photo flagged
		// and its version unchanged, while one with D5 is published.
		new ReprocessPreviewJob(DaemonServer.getCatalogMonitor(), catalog.writePreview("UUID0005", "OTHER", "1100x700")).call();
		assertTrue(photo(5).isPreviewNotGood());
		assertEquals(before.getVersion(), photo(5).getVersion());

		new ReprocessPreviewJob(DaemonServer.getCatalogMonitor(), catalog.writePreview("UUID0005", "D5", "1100x700")).call();
		waitFor("the reprocessed preview", 30, () -> preview(5, "full").exists());
	}
}
