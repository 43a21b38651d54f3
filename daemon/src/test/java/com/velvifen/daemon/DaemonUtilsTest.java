/*
 * Checks DaemonUtils' path rules: which paths count as external or offline, the volume root of a
 * path, the path relative to that root, and how a volume's UUID and name are found. The last test
 * runs diskutil on the root volume, so it needs macOS.
 */
package com.velvifen.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The volume path rules that the photos' and folders' records rest on.
 */
public class DaemonUtilsTest {

	@Test
	public void externalPathsLieUnderVolumesAndAreOfflineWhenTheirVolumeIsAbsent() {
		assertTrue(DaemonUtils.isExternal("/Volumes/Backup/a.jpg"));
		assertFalse(DaemonUtils.isExternal("/Users/me/Volumes/a.jpg"));
		// The nanoTime suffix gives a volume name that does not exist, so the path counts as
		// offline; a missing folder outside /Volumes is not offline.
		assertTrue(DaemonUtils.isOffline("/Volumes/NoSuchDisk" + System.nanoTime() + "/a.jpg"));
		assertFalse(DaemonUtils.isOffline("/no/such/folder/a.jpg"));
	}

	@Test
	public void theVolumeOfAPathIsItsVolumesFolderItsDriveOrTheRoot() {
		assertEquals("/Volumes/Backup", DaemonUtils.lookupVolumePath("/Volumes/Backup/a/b.jpg"));
		assertEquals("/Volumes/Backup", DaemonUtils.lookupVolumePath("/Volumes/Backup"));
		assertEquals("/", DaemonUtils.lookupVolumePath("/Users/me/a.jpg"));
		// A drive letter marks its own volume, but only in upper case, and standardizePath turns
		// backslashes into forward slashes.
		assertEquals("D:/", DaemonUtils.lookupVolumePath("D:/Photos/a.jpg"));
		assertFalse(DaemonUtils.isWindowsPath("d:/Photos"));
		assertEquals("C:/Photos/Main.lrcat", DaemonUtils.standardizePath("C:\\Photos\\Main.lrcat"));
	}

	@Test
	public void relativePathsDropTheVolumeAndOneSlashAtEachEnd() {
		// Both the volume root and the trailing slash are removed, leaving "Photos".
		assertEquals("Photos", DaemonUtils.computeRelativePath("/Volumes/Backup/Photos/"));
		assertEquals("Users/me/a.jpg", DaemonUtils.computeRelativePath("/Users/me/a.jpg"));
		assertEquals("Photos/a.jpg", DaemonUtils.computeRelativePath("D:/Photos/a.jpg"));
	}

	@Test
	public void volumeUuidsAndNamesComeFromTheVolumeNameOrTheVolumeScripts() throws Exception {
		assertEquals("Backup", DaemonUtils.lookupVolumeUuid("/Volumes/Backup"));
		assertEquals("Backup", DaemonUtils.lookupVolumeName("/Volumes/Backup"));
		assertEquals("D:", DaemonUtils.lookupVolumeUuid("D:/"));

		// diskutil's report for the root volume is the reference: the UUID must be the last text
		// of the trimmed output, and the name must fill the padded "Volume Name:" line.
		Process diskutil = new ProcessBuilder("diskutil", "info", "/").start();
		String info = new BufferedReader(new InputStreamReader(diskutil.getInputStream())).lines()
				.reduce("", (a, b) -> a + b + "\n");
		String uuid = DaemonUtils.lookupVolumeUuid("/");
		assertTrue(info, info.contains("Volume UUID:") && info.trim().endsWith(uuid));
		assertTrue(info.contains("Volume Name:              " + DaemonUtils.lookupVolumeName("/") + "\n"));
	}
}
