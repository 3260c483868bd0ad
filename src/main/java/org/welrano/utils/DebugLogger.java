package org.welrano.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends lines to the file named by the system property "DebugLogger". Without that property it
 * does nothing and costs one test per call.
 */
public class DebugLogger {

	private static final String FILE = System.getProperty("DebugLogger");

	private static PrintWriter writer;

	public static void log(String line) {
		if (FILE != null) {
			write(line);
		}
	}

	public static synchronized void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	private static synchronized void write(String line) {
		try {
			if (writer == null) {
				writer = new PrintWriter(new FileWriter(FILE, true), true);
			}
			writer.println(line);
		} catch (IOException e) {
			System.err.println("DebugLogger: " + e.getMessage());
		}
	}
}
