package org.welrano.common.utils;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects curves, points and lines, and shows them over a grid in a window of the debug
 * plotter. Curve sample i sits at x = i / xScale.
 */
public class Plotter {

	private static final int WIDTH = 1000;
	private static final int HEIGHT = 600;
	/** Half the size of the cross that marks a point, in pixels */
	private static final int MARK = 4;

	private final float xScale;
	private final float yMin;
	private final float yMax;
	private final float xGrid;
	private final float yGrid;
	private final boolean clip;
	private final String title;

	private final List<Item> curves = new ArrayList<Item>();
	private final List<Item> points = new ArrayList<Item>();
	private final List<Item> lines = new ArrayList<Item>();

	private float xMax;
	private org.welrano.common.debug.Plotter plot;

	/**
	 * @param xScale
	 *            curve samples per x unit
	 * @param clip
	 *            whether curve values are held within yMin..yMax (a dB curve may reach minus
	 *            infinity)
	 */
	public Plotter(float xScale, float yMin, float yMax, float xGrid, float yGrid, boolean clip,
			String title) {
		this.xScale = xScale;
		this.yMin = yMin;
		this.yMax = yMax;
		this.xGrid = xGrid;
		this.yGrid = yGrid;
		this.clip = clip;
		this.title = title;
	}

	public void addCurve(float[] values, Color color) {
		curves.add(new Item(values, color));
	}

	public void addPoint(float x, float y, Color color) {
		points.add(new Item(new float[] { x, y }, color));
	}

	public void addLine(float x1, float y1, float x2, float y2, Color color) {
		lines.add(new Item(new float[] { x1, y1, x2, y2 }, color));
	}

	/**
	 * Opens the window. The x axis runs from 0 to the end of the longest curve.
	 */
	public void show() {
		xMax = 1;
		for (Item curve : curves) {
			xMax = Math.max(xMax, (curve.values.length - 1) / xScale);
		}
		plot = new org.welrano.common.debug.Plotter(WIDTH, HEIGHT);
		// The debug plotter opens its frame while it is built, so the newest frame is its own.
		Frame[] frames = Frame.getFrames();
		frames[frames.length - 1].setTitle(title);

		plot.setColor(220, 220, 220);
		plot.setSize(4f);
		for (int k = 0; k * xGrid <= xMax; k++) {
			line(k * xGrid, yMin, k * xGrid, yMax);
		}
		for (int k = (int) Math.ceil(yMin / yGrid); k * yGrid <= yMax; k++) {
			line(0, k * yGrid, xMax, k * yGrid);
		}
		for (Item curve : curves) {
			setColor(curve.color);
			float[] v = curve.values;
			for (int i = 1; i < v.length; i++) {
				line((i - 1) / xScale, clipped(v[i - 1]), i / xScale, clipped(v[i]));
			}
		}
		for (Item item : lines) {
			setColor(item.color);
			float[] v = item.values;
			line(v[0], v[1], v[2], v[3]);
		}
		plot.setSize(8f);
		for (Item point : points) {
			setColor(point.color);
			double x = toX(point.values[0]);
			double y = toY(point.values[1]);
			plot.line(x - MARK, y, x + MARK, y);
			plot.line(x, y - MARK, x, y + MARK);
		}
	}

	private float clipped(float value) {
		return clip ? Math.max(yMin, Math.min(yMax, value)) : value;
	}

	private void setColor(Color color) {
		plot.setColor(color.getRed(), color.getGreen(), color.getBlue());
	}

	private void line(float x1, float y1, float x2, float y2) {
		plot.line(toX(x1), toY(y1), toX(x2), toY(y2));
	}

	/** Pixels from the left edge */
	private double toX(float x) {
		return x / xMax * (WIDTH - 1);
	}

	/** Pixels from the bottom edge */
	private double toY(float y) {
		return (y - yMin) / (yMax - yMin) * (HEIGHT - 1);
	}

	private static class Item {
		final float[] values;
		final Color color;

		Item(float[] values, Color color) {
			this.values = values;
			this.color = color;
		}
	}
}
