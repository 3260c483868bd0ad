package org.welrano.audioplugins.engine;

/**
 * fillInput returns the number of samples written; zero or less ends the stream.
 */
public interface AudioSource {

	/**
	 * @param data in [channels, samples]
	 */
	int fillInput(float[][] data);
	
}
