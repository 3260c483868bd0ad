package org.welrano.audioplugins.engine;

/**
 * Receives the graph output once per cycle, unless pass-through is on.
 */
public interface AudioSink {

	/**
	 * @param data in [channels, samples]
	 */
	void processOutput(float[][] data);
}
