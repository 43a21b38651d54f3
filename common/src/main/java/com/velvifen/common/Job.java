/*
 * Gives Callable work a common lifecycle. call() logs the summary, stores execute()'s result in
 * jobResult and then logs formatResponse(), which is built from it; on any exception it logs an
 * error, even when quiet, and rethrows. done is set and cleanup() runs whatever the outcome, while
 * cancel() only raises a flag that execute() must poll. Log lines pass through formatMsg, which
 * WebServiceJob extends with the username.
 */
package com.velvifen.common;

import java.util.concurrent.Callable;

/**
 * A unit of work run on a pool or by hand. call() logs what the job does, runs execute(), keeps
 * its result and always runs cleanup(). Jobs poll cancelled to stop early.
 */
public abstract class Job<T> implements Callable<T> {
	private final Log log = new Log(getClass());

	protected String logPrefix;
	protected boolean quiet;
	/**
	 * volatile because cancel() and isDone() are called from threads other than the one running
	 * call().
	 */
	protected volatile boolean cancelled;
	protected T jobResult;
	private volatile boolean done;

	public Job() {
		this(null);
	}

	public Job(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	@Override
	public T call() throws Exception {
		try {
			if (!quiet && summarize() != null) {
				logInfo(summarize());
			}
			jobResult = execute();
			if (!quiet) {
				String response = formatResponse();
				if (response != null) {
					logInfo(summarize() + ": " + response);
				}
			}
			return jobResult;
		} catch (Exception e) {
			logError(summarize() + " failed: " + e, e);
			throw e;
		} finally {
			// done turns true before cleanup() runs, so an observer can see a finished job whose
			// cleanup is still under way.
			done = true;
			cleanup();
		}
	}

	protected abstract T execute() throws Exception;

	protected String summarize() {
		return getClass().getSimpleName();
	}

	protected String formatResponse() {
		return jobResult == null ? null : jobResult.toString();
	}

	protected void cleanup() {
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isDone() {
		return done;
	}

	protected String formatMsg(String msg) {
		// With the prefix "cat", the message "started" is logged as "cat - started".
		return logPrefix == null ? msg : logPrefix + " - " + msg;
	}

	protected void logDebug(String msg) {
		log.debug(formatMsg(msg));
	}

	protected void logInfo(String msg) {
		log.info(formatMsg(msg));
	}

	protected void logWarn(String msg) {
		log.warn(formatMsg(msg));
	}

	protected void logWarn(String msg, Throwable t) {
		log.warn(formatMsg(msg), t);
	}

	protected void logError(String msg) {
		log.error(formatMsg(msg));
	}

	protected void logError(String msg, Throwable t) {
		log.error(formatMsg(msg), t);
	}
}
