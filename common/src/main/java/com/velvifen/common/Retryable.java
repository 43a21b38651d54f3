package com.velvifen.common;

import java.util.concurrent.Callable;

/**
 * An operation of a job that is tried again after a failure. retry runs it up to MAX_ATTEMPTS
 * times, logs each failure through the job and rethrows the last one.
 */
public abstract class Retryable<T> implements Callable<T> {
	private static final int MAX_ATTEMPTS = 3;

	private final Job<?> job;
	private final String operation;

	public Retryable(Job<?> job, String operation) {
		this.job = job;
		this.operation = operation;
	}

	public static <T> T retry(Retryable<T> retryable) throws Exception {
		for (int attempt = 1; ; attempt++) {
			try {
				return retryable.call();
			} catch (Exception e) {
				retryable.job.logWarn(retryable.operation + " failed (attempt " + attempt + " of " + MAX_ATTEMPTS + "): " + e);
				if (attempt >= MAX_ATTEMPTS) {
					throw e;
				}
			}
		}
	}
}
