/*
 * Builds a small catalog on disk as SQLite files for the daemon tests: the .lrcat, and previews.db
 * inside the "Previews.lrdata" folder. The constructor creates both databases and their empty
 * tables. Each builder method then opens its own connection, inserts one or two rows and returns
 * this, so a whole catalog is described by one chain of calls. The tables declare no keys, so the
 * caller keeps the ids consistent: a folder names its root folder, a photo names its folder, and a
 * preview names its image. writePreview puts the matching .lrprev file at the path that lrprev
 * gives.
 */
package com.velvifen.daemon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;

/**
 * Writes a catalog as the daemon reads it: "<name>.lrcat" and "<name> Previews.lrdata/previews.db",
 * with the tables and columns that ProcessLrcatJob queries.
 */
class TestCatalog {
	/**
	 * Exposed so tests can pass the catalog's absolute path to the daemon.
	 */
	final File lrcat;
	final File previewsFolder;
	private final File previewsDb;

	TestCatalog(File folder, String name) throws Exception {
		folder.mkdirs();
		lrcat = new File(folder, name + ".lrcat");
		previewsFolder = new File(folder, name + " Previews.lrdata");
		previewsFolder.mkdirs();
		previewsDb = new File(previewsFolder, "previews.db");
		// The SQLite driver creates the file on its first connection. Building a second catalog of
		// the same name in the same folder fails, because the create statements have no "if not
		// exists".
		execute(lrcat,
				"create table Adobe_images (id_local integer, id_global text, rating integer, captureTime text, pick integer, rootFile integer, fileFormat text)",
				"create table AgLibraryFile (id_local integer, folder integer, baseName text, extension text)",
				"create table AgLibraryFolder (id_local integer, rootFolder integer, pathFromRoot text)",
				"create table AgLibraryRootFolder (id_local integer, id_global text, absolutePath text, name text)",
				"create table AgLibraryKeyword (id_local integer, name text)",
				"create table AgLibraryKeywordImage (image integer, tag integer)",
				"create table AgLibraryCollection (id_local integer, name text, parent integer, creationId text, systemOnly integer)",
				"create table AgLibraryCollectionImage (image integer, collection integer)");
		execute(previewsDb,
				"create table ImageCacheEntry (imageId integer, uuid text, digest text, orientation text)",
				"create table Pyramid (uuid text, digest text, croppedWidth integer, croppedHeight integer)");
	}

	TestCatalog rootFolder(int id, String absolutePath, String name) throws Exception {
		// The root's global id is "ROOT-" plus its id, e.g. ROOT-1. The absolute path is stored as
		// given, so callers add the trailing slash themselves.
		return insert(lrcat, "insert into AgLibraryRootFolder values (?, ?, ?, ?)", id, "ROOT-" + id, absolutePath, name);
	}

	TestCatalog folder(int id, int rootFolder, String pathFromRoot) throws Exception {
		return insert(lrcat, "insert into AgLibraryFolder values (?, ?, ?)", id, rootFolder, pathFromRoot);
	}

	/**
	 * A photo (or video, by its format) whose file is "<baseName>.<extension>" in the folder.
	 */
	TestCatalog photo(int id, int folder, String fileName, int rating, String captureTime, int pick, String format) throws Exception {
		// The name is split at its last dot, so "p1.jpg" gives base name "p1" and extension "jpg".
		// A name with no dot makes substring(0, -1) throw.
		int dot = fileName.lastIndexOf('.');
		// The file row's id is 1000 plus the photo id (photo 1 gives file 1001), and the image
		// row's rootFile points at that id.
		insert(lrcat, "insert into AgLibraryFile values (?, ?, ?, ?)", 1000 + id, folder, fileName.substring(0, dot), fileName.substring(dot + 1));
		return insert(lrcat, "insert into Adobe_images values (?, ?, ?, ?, ?, ?, ?)", id, "PHOTO-" + id, rating, captureTime, pick, 1000 + id, format);
	}

	TestCatalog keyword(int image, int id, String name) throws Exception {
		// The keyword row is inserted only if its id is new, so one keyword can tag several
		// images. The link row is always added, so tagging the same image twice gives two links.
		insert(lrcat, "insert into AgLibraryKeyword select ?, ? where not exists (select 1 from AgLibraryKeyword where id_local = ?)", id, name, id);
		return insert(lrcat, "insert into AgLibraryKeywordImage values (?, ?)", image, id);
	}

	TestCatalog collectionSet(int id, String name, Integer parent) throws Exception {
		// A set and a collection differ only in the creationId they store. The parent is an
		// Integer so that a top-level entry can pass null.
		return insert(lrcat, "insert into AgLibraryCollection values (?, ?, ?, 'com.adobe.ag.library.group', 0)", id, name, parent);
	}

	TestCatalog collection(int id, String name, Integer parent) throws Exception {
		return insert(lrcat, "insert into AgLibraryCollection values (?, ?, ?, 'com.adobe.ag.library.collection', 0)", id, name, parent);
	}

	TestCatalog collect(int image, int collection) throws Exception {
		return insert(lrcat, "insert into AgLibraryCollectionImage values (?, ?)", image, collection);
	}

	TestCatalog preview(int image, String uuid, String digest, String orientation, int width, int height) throws Exception {
		// Both rows go into previews.db. ImageCacheEntry ties the image to the uuid, digest and
		// orientation, and Pyramid gives the cropped size for that uuid and digest.
		insert(previewsDb, "insert into ImageCacheEntry values (?, ?, ?, ?)", image, uuid, digest, orientation);
		return insert(previewsDb, "insert into Pyramid values (?, ?, ?, ?)", uuid, digest, width, height);
	}

	/**
	 * The .lrprev file of a preview, where Repository.findPreview looks for it.
	 */
	File lrprev(String uuid, String digest) {
		// The first one and first four characters of the uuid name two nested folders: "UUID0001"
		// with digest "D1" gives U/UUID/UUID0001-D1.lrprev. A uuid shorter than four characters
		// throws.
		return new File(previewsFolder, uuid.substring(0, 1) + "/" + uuid.substring(0, 4) + "/" + uuid + "-" + digest + ".lrprev");
	}

	/**
	 * Writes the .lrprev of a preview: a few bytes of header, then a JPEG of each size ("WxH"),
	 * blue with a red top-left quarter, so that a turn or flip shows where that corner went; "bad"
	 * is a JPEG that can not be read.
	 */
	File writePreview(String uuid, String digest, String... sizes) throws Exception {
		File file = lrprev(uuid, digest);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// The header bytes come first, so the first image does not start at offset 0 of the
			// file.
			out.write("AgHg header".getBytes(StandardCharsets.US_ASCII));
			for (String size : sizes) {
				if (size.equals("bad")) {
					// Fixed bytes take the place of an image, and continue skips the "level"
					// marker after them.
					out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 0, 1, (byte) 0xFF, (byte) 0xD9 });
					continue;
				}
				// "1100x700" gives width 1100 and height 700. A size without "x" throws
				// ArrayIndexOutOfBoundsException, and one that is not a number throws
				// NumberFormatException.
				int width = Integer.parseInt(size.split("x")[0]);
				int height = Integer.parseInt(size.split("x")[1]);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < width; x++) {
					for (int y = 0; y < height; y++) {
						// For 1100x700 the red corner covers x 0–274 and y 0–174 (1100/4 = 275,
						// 700/4 = 175).
						image.setRGB(x, y, x < width / 4 && y < height / 4 ? 0xff0000 : 0x0000ff);
					}
				}
				// ImageIO.write does not close a stream it is given, so the next image and its
				// "level" marker go into the same file.
				ImageIO.write(image, "jpg", out);
				out.write("level".getBytes(StandardCharsets.US_ASCII));
			}
		}
		return file;
	}

	/**
	 * Runs any statement with parameters on the .lrcat, for changes made after the rows were first
	 * added.
	 */
	TestCatalog update(String sql, Object... values) throws Exception {
		return insert(lrcat, sql, values);
	}

	/**
	 * Each call opens and closes its own connection, and values bind to parameters 1..n in the
	 * order given.
	 */
	private TestCatalog insert(File db, String sql, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				PreparedStatement stmt = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
		return this;
	}

	/**
	 * Runs the statements in order on one connection. The first failure throws and skips the rest.
	 */
	private static void execute(File db, String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement stmt = c.createStatement()) {
			for (String s : sql) {
				stmt.executeUpdate(s);
			}
		}
	}
}
