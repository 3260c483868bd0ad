/*
 * Sets five rendering hints on a Graphics2D so that later drawing through it is antialiased and
 * favors quality over speed.
 */
package org.welrano.common.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class AwtTools {

	/**
	 * Turns on antialiasing and the quality settings of the rendering.
	 */
	public static void setupHighQuality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// PURE leaves stroke geometry unadjusted instead of nudging it to whole pixels.
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
}
