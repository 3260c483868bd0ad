/*
 * Runs the main methods of two plotting tools and finds each showing frame by its title. It paints
 * the frame's PlotterPanel into an off-screen image and counts distinct colours as proof that
 * something was drawn. Tests needing a screen are skipped on a headless JVM; one test checks an
 * odd-length window numerically.
 */
package org.welrano.common.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.welrano.common.dsp.fft.UltrasphericalWindows;

/**
 * The two tools with a main window; they need a display (e.g. xvfb-run).
 */
class PlotWindowsTest {

	/** Colours painted in the plot panel of the showing frame with that title. */
	private static Set<Integer> colours(String title) {
		Set<Integer> result = new HashSet<Integer>();
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing() && frame.getTitle().equals(title)) {
				PlotterPanel panel = find(frame);
				// A TYPE_INT_RGB image reads back every pixel with alpha FF, which is why white is
				// looked for as 0xFFFFFFFF.
				BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
				panel.paint(image.getGraphics());
				for (int x = 0; x < image.getWidth(); x++) {
					for (int y = 0; y < image.getHeight(); y++) {
						result.add(image.getRGB(x, y));
					}
				}
				// Disposing the frame stops it showing, so a later search does not paint it again.
				frame.dispose();
			}
		}
		return result;
	}

	private static PlotterPanel find(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof PlotterPanel) {
				return (PlotterPanel) child;
			}
			// The search is depth-first. A subtree holding a panel is searched twice: once to test
			// for it and once to return it. The method gives null when no PlotterPanel is found.
			if (child instanceof Container && find((Container) child) != null) {
				return find((Container) child);
			}
		}
		return null;
	}

	@Test
	void plotterShowsItsLine() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Plotter.main(new String[0]);
		Set<Integer> colours = colours("Plot");
		assertTrue(colours.contains(0xFFFFFFFF) && colours.size() > 1, "white plot with a line");
	}

	@Test
	void directUltrasphericalWindowIsSymmetricForOddLengths() {
		float[] window = new float[65];
		UltrasphericalWindows.fillWindow(window, UltrasphericalWindows.getXu(60, 0, 65), 0);
		// For length 65 the centre is index 32, which must be 1, and sample i mirrors sample 64 -
		// i.
		assertEquals(1, window[32], 1e-5);
		for (int i = 0; i < 32; i++) {
			assertEquals(window[i], window[64 - i], 1e-5, "sample " + i);
		}
	}

	@Test
	void ultrasphericalWindowsShowsShapesAndResponses() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		UltrasphericalWindows.main(new String[0]);
		assertTrue(colours("Window").size() > 5, "window curves over the grid");
		assertTrue(colours("Response").size() > 5, "responses, points and lines over the grid");
	}
}
