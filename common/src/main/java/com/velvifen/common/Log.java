/*
 * Passes each message, at its level and with an optional Throwable, to the log4j Logger named
 * after the class given to the constructor; log4j's configuration decides whether it is written.
 */
package com.velvifen.common;

import org.apache.log4j.Logger;

/**
 * Wraps the log4j Logger of one class.
 */
public class Log {
	private final Logger logger;

	public Log(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public void trace(String msg) {
		logger.trace(msg);
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
