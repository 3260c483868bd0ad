/*
 * Draws lines onto an offscreen RGB image and shows that image in a window that is repainted after
 * every line. The constructor clears the image to white, flips the y axis so the origin is the
 * bottom-left corner, and creates the window last. Closing the window calls dispose, which
 * releases the drawing context and drops the image.
 */
package org.welrano.common.debug;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.welrano.common.gui.AwtTools;

public class Plotter {

	final static int OVERSAMPLE = 1;

	private BufferedImage image;

	private Graphics2D g;

	private Random rnd = new Random();

	private PlotterFrame frame;

	public Plotter(int width, int height) {

		image = new BufferedImage(width * OVERSAMPLE, height * OVERSAMPLE,
				BufferedImage.TYPE_INT_RGB);

		g = image.createGraphics();

		AwtTools.setupHighQuality(g);

		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width * OVERSAMPLE, height * OVERSAMPLE);
		g.setColor(Color.BLACK);

		// Flip, then shift, so that user y maps to device row height - y. With height 1000, y = 0
		// lands on row 1000 (the bottom edge) and y = 1000 on row 0.
		g.scale(1.0, -1.0);
		g.translate(0, -height * OVERSAMPLE);

		g.setStroke(new BasicStroke(1.0f));
		frame = new PlotterFrame(this, width, height);
	}

	public void pickRandomColor(float opacity) {
		float hue = rnd.nextFloat();
		int rgb = Color.HSBtoRGB(hue, 1, 1);
		Color crgb = new Color(rgb);
		Color color = new Color(crgb.getRed() / 255f, crgb.getGreen() / 255f,
				crgb.getBlue() / 255f, opacity);
		g.setColor(color);
	}

	public void setSize(float size) {
		// Stroke width is a quarter of size, so with OVERSAMPLE 1 a size of 4 draws a 1-pixel
		// line.
		g.setStroke(new BasicStroke(size * OVERSAMPLE / 4f));
	}

	public void setColor(int r, int g, int b) {
		this.g.setColor(new Color(r, g, b));
	}

	/** Draw a line using internal units */
	public void line(double sx, double sy, double ex, double ey) {
		Line2D line = new Line2D.Double(sx * OVERSAMPLE, sy * OVERSAMPLE, ex * OVERSAMPLE, ey
				* OVERSAMPLE);
		g.draw(line);
		frame.repaint();
	}

	Image getImage() {
		return image;
	}

	public void dispose() {
		g.dispose();
		image = null;
	}

	public static void main(final String[] args) {

		final Plotter plotter = new Plotter(2000, 1000);
		plotter.pickRandomColor(1.0f);
		plotter.line(100, 100, 300, 200);
	}
}
