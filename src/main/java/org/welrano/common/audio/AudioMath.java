package org.welrano.common.audio;

public class AudioMath {

	/**
	 * @return the level in dB, 20 log10(level); 0 gives negative infinity
	 */
	public static double levelToDb(double level) {
		return 20 * Math.log10(level);
	}
}
