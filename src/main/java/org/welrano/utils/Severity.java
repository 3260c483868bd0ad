/*
 * Enumeration of severities, with Warning as its only constant.
 */
package org.welrano.utils;

public enum Severity {
	Warning
}
