/*
 * Static wrapper around the IPFLogger singleton. Each method passes the caller's class name as the
 * source, or an empty string when the class is null. The private constructor prevents instances.
 */
package com.norbevia.rap.utility;

import com.norbevia.viewer.utility.IPFLogger;

public class RAPLogger {

	private RAPLogger() {}

	public static void error(String msg, Class c) {
		IPFLogger.getInstance().error(msg, c == null ? "" : c.getName());
	}

    public static void error(String msg, Throwable throwable, Class c) {
           IPFLogger.getInstance().error(msg, throwable, c == null ? "" : c.getName());
    }

    public static void error(Throwable throwable, Class c) {
           // Uses the throwable's own message as the log text.
           IPFLogger.getInstance().error(throwable.getMessage(), throwable, c == null ? "" : c.getName());
    }

    public static void info(String msg, Class c) {
           IPFLogger.getInstance().info(msg, c == null ? "" : c.getName());
    }

    /**
     * Forwards to the info level, so these messages are logged as info.
     */
    public static void debug(String msg, Class c) {
           IPFLogger.getInstance().info(msg, c == null ? "" : c.getName());
    }

    }
