package org.welrano.utils;

import java.text.MessageFormat;

/**
 * Debug messages on the standard error, shown only when the system property "Debug" is true.
 */
public class Log {

	private static final boolean DEBUG = Boolean.getBoolean("Debug");

	/**
	 * @param pattern
	 *            a MessageFormat pattern, {0} being the first of args
	 */
	public static void debug(String pattern, Object... args) {
		if (DEBUG) {
			System.err.println(MessageFormat.format(pattern, args));
		}
	}
}
