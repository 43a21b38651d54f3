/*
 * Polls directories for recently changed files and passes each one to the registered listeners.
 * Each added directory gets its own ScanDirectoryJob, repeated on a shared two-thread scheduled
 * pool. The first run of a job only records its start time. Later runs walk the whole tree and
 * report files whose modification time falls after the previous start minus the period. Listeners
 * and collected errors live in copy-on-write lists, so they can change while a scan is iterating.
 */
package com.velvifen.daemon;

import com.velvifen.common.Job;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DirectoryWatcher {

	private ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(2, new DaemonThreadFactory("directory-watcher"));
	private List<DirectoryWatcherListener> listeners = new CopyOnWriteArrayList<DirectoryWatcherListener>();
	/**
	 * Holds throwables from failed scans, so a failure does not escape run and stop the schedule.
	 */
	private List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
	
	public void addDirectoryWatcherListener(DirectoryWatcherListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Start monitoring a directory
	 * 
	 * @param directory
	 * @param period
	 *            poll interval in milliseconds
	 */
	public void addDirectory(File directory, long period) {
		// The first scan starts at once, and each later scan waits period ms after the last one
		// ends.
		threadPool.scheduleWithFixedDelay(new ScanDirectoryJob(directory, period), 0, period, TimeUnit.MILLISECONDS);
	}
	
	public List<Throwable> getExceptions() {
		return exceptions;
	}
	
	private void fireFileModifiedEvent(File file) throws Exception {
		for (DirectoryWatcherListener l : listeners) {
			l.fileModified(file);
		}
	}

	private interface FileVisitor {
		void visit(File file);
	}
	
	private class ScanDirectoryJob extends Job<Void> implements Runnable {

		private File directory;
		private long period;
		/**
		 * Zero until the first run, which makes that run only set the baseline.
		 */
		private long lastStart;

		public ScanDirectoryJob(File directory, long period) {
			this.directory = directory;
			this.period = period;
			quiet = true;
		}

		protected String summarize() {
			return "Scanning directory " + directory;
		}

		@Override
		protected Void execute() throws Exception {
			long start = System.currentTimeMillis();
			
			if (lastStart > 0) {
				walk(directory, new FileVisitor() {
					public void visit(File file) {
						// With period 1000 and lastStart 10000, files modified after 9000 are
						// reported, so some changes may be reported on two scans.
						if (file.lastModified() > (lastStart - period)) {
							try {
								fireFileModifiedEvent(file);
							} catch (Exception e) {
								// A failing listener is logged and the walk goes on to the next
								// file.
								logWarn("File modified event failed: " + e, e);
							}
						}
					}
				});
			}
			
			// Set after the walk, so the next scan's window is based on when this one began.
			lastStart = start;
			return null;
		}

		public void run() {
			try {
				call();
			} catch (Throwable t) {
				exceptions.add(t);
			}
		}
	}
	
	private void walk(File directory, FileVisitor visitor) {
		assert(directory.exists() && directory.isDirectory()) : "Invalid directory";
		File[] files = directory.listFiles();
		// listFiles returns null when the listing cannot be read, and that subtree is then
		// skipped.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Directories are recursed into and never passed to the visitor.
			if (file.isDirectory()) {
				walk(file, visitor);
			} else {
				visitor.visit(file);
			}
		}
	}

}
