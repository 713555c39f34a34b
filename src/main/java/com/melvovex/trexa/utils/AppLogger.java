package com.melvovex.trexa.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {
	private static boolean DEBUG = false;
	private static final String LOG_NAME = "TrexaApp";
	private static String defaultTag = "";

	/**
	 * defaultTag is static, so constructing any logger changes the tag used by every instance. The
	 * tag on a message is the class of the most recently created logger.
	 */
	public AppLogger(Class clz) {
		defaultTag = clz.getSimpleName();
	}

	public static AppLogger getLogger(Class clazz) {
		return new AppLogger(clazz);
	}

	public static void infoLog(String msg) {
		if (isEnable())
			Logger.getLogger(LOG_NAME).info(defaultTag + "=>" + msg);
	}

	public static void infoError(String msg, Exception e) {
		if (isEnable())
			Logger.getLogger(LOG_NAME).log(Level.SEVERE, msg, e);
	}

	/**
	 * Writes in slices of 4076 characters whether or not logging is enabled. For example, 9000
	 * characters produce slices of 4076, 4076 and 848. An empty string logs nothing.
	 */
	public static void logLargeString(String content) {
		int maxLogSize = 4076;
		int start = 0;
		// log full-size chunks first, then whatever is left over
		while (start + maxLogSize <= content.length()) {
			Logger.getLogger(LOG_NAME).info(content.substring(start, start + maxLogSize));
			start += maxLogSize;
		}
		if (start < content.length()) {
			Logger.getLogger(LOG_NAME).info(content.substring(start));
		}
	}

	private static boolean isEnable() {
		return DEBUG;
	}

	public static void setEnable(boolean enable) {
		DEBUG = enable;
	}

}
