package org.welrano.decklight.audio.device;

/**
 * Stand-in for the sound card access of the engine: the plug-ins run inside a host and set the
 * system property NoAudioIO, so no device is ever opened. It only answers the preferred block
 * settings that AudioConfig starts with.
 */
public class AudioIO {

	private static final AudioIO INSTANCE = new AudioIO();

	public static AudioIO instance() {
		return INSTANCE;
	}

	/**
	 * @return frames per block, a power of two
	 */
	public int preferredFrameSize() {
		return 512;
	}

	public int preferredNumberOfBuffers() {
		return 4;
	}
}
