package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

/**
 * Sizes of a sharp spectrum mode: the analysis block and the shift (hop) between blocks, in
 * frames.
 */
public class SharpInfo {

	public final int blockSize;
	public final int shiftSize;

	public SharpInfo(int blockSize, int shiftSize) {
		this.blockSize = blockSize;
		this.shiftSize = shiftSize;
	}
}
