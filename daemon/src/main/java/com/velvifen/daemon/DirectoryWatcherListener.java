/*
 * Callback that DirectoryWatcher invokes for each recently modified file.
 */
package com.velvifen.daemon;

import java.io.File;

public interface DirectoryWatcherListener {
	
	void fileModified(File file) throws Exception;
	
}
