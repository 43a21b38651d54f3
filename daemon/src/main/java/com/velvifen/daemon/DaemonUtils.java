/*
 * Static helpers the daemon uses for catalog files, SQLite access, volume lookup and path
 * handling, on top of the shared Utils base. Path methods pick Windows or Mac handling by checking
 * for a drive-letter prefix. lookupVolumePath reduces a path to its volume root, and the UUID and
 * name lookups take that root. On a Mac system volume the UUID and name come from shell scripts
 * under the mosaic.home property. UUIDs found by the script are cached for the life of the
 * process.
 */
package com.velvifen.daemon;

import com.velvifen.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DaemonUtils extends Utils {

	private static final Logger log = Logger.getLogger(DaemonUtils.class);
	
	/**
	 * Read once when the class loads; isWindows tests it for "win".
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();
	
	/**
	 * Holds only UUIDs returned by the volumeUuid.sh script, keyed by volume path.
	 */
	private static final Map<String, String> volumeUuidMap = new HashMap<String, String>();
	
	/**
	 * The previews folder sits next to the catalog, for example "/a/X.lrcat" gives "/a/X
	 * Previews.lrdata".
	 */
	public static File previewsFolder(File catalogFile) {
		String catalogName = catalogFile.getName().replace(".lrcat", "");
		File parentFolder = catalogFile.getParentFile();
		return new File(parentFolder, catalogName + " Previews.lrdata");
	}
	
	public static File previewsFolder(String catalogPath) {
		return previewsFolder(new File(catalogPath));
	}
	
	public static File snapshot(File src) throws Exception {
		long start = System.currentTimeMillis();
		// The copy is a temp file whose name starts with the source name; the caller must delete
		// it.
		File snapshotFile = File.createTempFile(src.getName() + "-", ".snap");
		FileUtils.copyFile(src, snapshotFile);
		long duration = System.currentTimeMillis() - start;
		// Only copies slower than 50 ms are logged.
		if (duration > 50) {
			log.debug("Creating snapshot of " + src + " took " + duration + " ms");
		}
		return snapshotFile;
	}
	
	/**
	 * Make a JDBC connection to a SQLite file
	 */
	public static Connection connectToSqliteDb(File f) throws Exception {
		Class.forName("org.sqlite.JDBC");
		return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
	}	
	
	/**
	 * Determine if a path is on an external volume
	 */
	public static boolean isExternal(String path) {
		// Only Mac-style paths can match, so Windows paths never count as external.
		return path.startsWith("/Volumes/");
	}	
	
	/**
	 * Determine if a path is on a currently offline volume
	 */
	public static boolean isOffline(String path) {
		// Non-external paths are never reported offline.
		if (!isExternal(path)) {
			return false;
		}
		// An external volume counts as offline when its "/Volumes/<name>" folder is missing.
		File volume = new File(lookupVolumePath(path));
		return !volume.exists();
	}	
	
	public static String lookupVolumePath(String path) {
		return (isWindowsPath(path)) ? lookupVolumePathWindows(path) : lookupVolumePathMac(path);
	}
	
	private static String lookupVolumePathWindows(String path) {
		assert(path != null);
		// Keeps the drive root, for example "C:/photos/a.jpg" gives "C:/".
		return path.substring(0, 3);
	}
	
	private static String lookupVolumePathMac(String path) {
		assert(path != null);
		assert(path.startsWith("/"));

		String volumePath = null;
		
		// For "/Volumes/Photos/a/b.jpg" the name is "Photos" and the result is "/Volumes/Photos";
		// any non-external path maps to "/".
		if (isExternal(path)) {
			String volumeName = path.substring("/Volumes/".length());
			if (volumeName.indexOf("/") != -1) {
				volumeName = volumeName.substring(0, volumeName.indexOf("/"));
			}
			volumePath = "/Volumes/" + volumeName;			
		} else {
			volumePath = "/";
		}
		
		return volumePath;
	}
	
	public static String lookupVolumeUuid(String volumePath) throws Exception {
		return (isWindowsPath(volumePath)) ? lookupVolumeUuidWindows(volumePath) : lookupVolumeUuidMac(volumePath);
	}
	
	private static String lookupVolumeUuidWindows(String volumePath) throws Exception {
		assert(volumePath != null);
		
		// Accepts only a three-character root such as "C:/" or "C:\", returning the drive "C:".
		if (volumePath.length() != 3 || volumePath.charAt(1) != ':') {
			throw new IllegalArgumentException("Unexpected volume path format " + volumePath);
		}
		
		return volumePath.substring(0, volumePath.length() - 1);
	}
	
	private static String lookupVolumeUuidMac(String volumePath) throws Exception {
		assert(volumePath != null);
		
		// Only a path seen before on the script branch hits the cache.
		if (volumeUuidMap.containsKey(volumePath)) {
			return volumeUuidMap.get(volumePath);
		}
		
		if (isExternal(volumePath)) {
			// External volumes use their folder name as the UUID.
			return volumePath.substring("/Volumes/".length());
		} else if (isWindows()) {
			log.warn("Can not determing uuid of Mac volume from Windows. Guessing!");
			return "Macintosh HD";
		}
				
		String rootDir = System.getProperty("mosaic.home");
		if (rootDir == null) {
			throw new Exception("mosaic.home property is not set");
		}
		
		String script = rootDir + "/bin/volumeUuid.sh";
		
		// The script gets the volume path as its one argument, and only its first output line is
		// used.
		Process p = Runtime.getRuntime().exec(new String[] { script, volumePath });
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String volumeUuid = reader.readLine();
		reader.close();
		p.waitFor();
		
		// A null result, from no output, is returned but not cached, so the script runs again on
		// the next call.
		if (volumeUuid != null) {
			volumeUuidMap.put(volumePath, volumeUuid);
		}
		
		return volumeUuid;
	}
	
	/**
	 * Determine the name of a volume given the volume path
	 */
	public static String lookupVolumeName(String volumePath) throws Exception {
		return (isWindowsPath(volumePath)) ? lookupVolumeNameWindows(volumePath) : lookupVolumeNameMac(volumePath);
	}
	
	private static String lookupVolumeNameWindows(String volumePath) throws Exception {
		assert(volumePath != null);
		return lookupVolumeUuidWindows(volumePath);
	}
	
	private static String lookupVolumeNameMac(String volumePath) throws Exception {
		// Names mirror the UUID rules: folder name for external volumes, a fixed guess on Windows.
		if (isExternal(volumePath)) {
			return volumePath.substring("/Volumes/".length());
		} else if (isWindows()) {
			log.warn("Can not determing name of Mac volume from Windows. Guessing!");
			return "Macintosh HD";
		}
		
		// Resolves the UUID first, which may run volumeUuid.sh, then passes it to volumeName.sh.
		String volumeUuid = lookupVolumeUuid(volumePath);
		String rootDir = System.getProperty("mosaic.home");
		if (rootDir == null) {
			throw new Exception("mosaic.home property is not set");
		}
		String script = rootDir + "/bin/volumeName.sh";		
		Process p = Runtime.getRuntime().exec(new String[] { script, volumeUuid });
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String volumeName = reader.readLine();
		reader.close();
		p.waitFor();
		return volumeName;
	}
	
	/**
	 * True while a job waits in the pool and has not started yet
	 */
	public static boolean isQueued(ExecutorService pool, Future<?> future) {
		// Precondition: pool must be a ThreadPoolExecutor, or the cast throws; a null future is
		// never queued.
		return future != null && ((ThreadPoolExecutor) pool).getQueue().contains(future);
	}

	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);
	}

	public static boolean isWindowsPath(String path) {
		// Needs an uppercase drive letter, a colon and then a forward or back slash, so "c:/x" and
		// "C:" do not match.
		return Pattern.matches("[A-Z]:/.*", path) || Pattern.matches("[A-Z]:\\\\.*", path);
	}

	/**
	 * Standardize the format of path so that we can do string manipulations
	 * across platforms
	 */
	public static String standardizePath(String lrcatPath) {
		// On Windows every path is converted, and elsewhere only drive-letter paths are converted.
		if (isWindows() || isWindowsPath(lrcatPath)) {
			return lrcatPath.replace('\\', '/');
		}
		return lrcatPath;
	}
	
	/**
	 * Compute the path to a file relative to the volume it is on. Normalizes path
	 * so has no leading or trailing slash.
	 */
	public static String computeRelativePath(String absolutePath) {
		String volumePath = lookupVolumePath(absolutePath);
		assert(absolutePath.startsWith(volumePath));
		
		// For "/Volumes/Photos/a/b/" the volume "/Volumes/Photos" leaves "/a/b/", which trims to
		// "a/b"; on the system volume "/Users/x" gives "Users/x".
		String s = absolutePath.substring(volumePath.length());
		if (s.startsWith("/")) {
			s = s.substring(1);
		}
		
		if (s.endsWith("/")) {
			s = s.substring(0, s.length()-1);
		}
		
		return s;
	}
}
