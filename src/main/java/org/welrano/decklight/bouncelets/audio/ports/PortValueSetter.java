package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * Receives the settings of a preset: the windows, sizes and overlap of the conversions around the
 * bouncelet, and the values of the bouncelet's own ports.
 */
public interface PortValueSetter {

	void setAnalysisWindow(WindowType window);

	void setBlockSize(PowerOf2 blockSize);

	void setOverlap(PowerOf2 overlap);

	<E> void setPortValue(InputPort<E> port, E value);

	void setSynthesisWindow(WindowType window);
}
