/*
 * Paints a plotter's current image at the top-left corner and reports a fixed preferred size,
 * which lets the surrounding scroll pane scroll over a large plot.
 */
package org.welrano.common.debug;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import org.welrano.common.gui.AwtTools;

public class PlotterPanel extends JPanel {

	private final Plotter plotter;
	private final int width;
	private final int height;

	public PlotterPanel(Plotter plotter, int width, int height) {
		this.plotter = plotter;
		this.width = width;
		this.height = height;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		AwtTools.setupHighQuality(g2);
		// A factor of 1.0 draws the image at its native pixel size; other values would zoom it.
		double s = 1.0;
		g2.scale(s, s);
		g2.drawImage(plotter.getImage(), 0, 0, null);
	}

}
