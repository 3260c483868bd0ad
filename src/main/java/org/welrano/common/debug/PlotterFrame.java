/*
 * Opens a scrollable window that displays a plotter's image, sized by pack to the panel's
 * preferred size. Closing the window also releases the plotter.
 */
package org.welrano.common.debug;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class PlotterFrame extends JFrame {

	public PlotterFrame(final Plotter plotter, int width, int height) {
		super("Plot");

		final PlotterPanel panel = new PlotterPanel(plotter, width, height);

		JScrollPane scroller = new JScrollPane(panel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroller, BorderLayout.CENTER);

		pack();

		setVisible(true);

		// Default closing is disabled so the listener below controls teardown: it disposes the
		// plotter first, then the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				plotter.dispose();
				dispose();
			}
		});
	}
}
