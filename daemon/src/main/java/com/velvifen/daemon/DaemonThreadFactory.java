/*
 * Creates low-priority daemon threads in the caller's thread group, named prefix-pool-N with N
 * counting up from zero, so pool threads do not keep the JVM alive.
 */
package com.velvifen.daemon;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
	private String prefix;
	private int threadCount = 0;

	public DaemonThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(Thread.currentThread().getThreadGroup(), r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);
		t.setName(prefix + "-pool-" + threadCount ++);
		return t;
	}
}
