package org.welrano.decklight.bouncelets.audio.base;

/**
 * Level conversions and block size arithmetic.
 */
public class AudioMath {

	public static double dbToLevel(double db) {
		return Math.pow(10.0, db / 20.0);
	}

	public static double dbToPowerLevel(double db) {
		return Math.pow(10.0, db / 10.0);
	}

	/**
	 * Mean of the squared samples.
	 */
	public static float energy(float[] data) {
		double sum = 0;
		for (float value : data) {
			sum += value * value;
		}
		return (float) (sum / data.length);
	}

	/**
	 * Integer log2 of a power of two.
	 */
	public static int log2(int value) {
		return 31 - Integer.numberOfLeadingZeros(value);
	}

	/**
	 * Scales a power of two by one octave per octave between the two rates, e.g. 512 at 44100 Hz
	 * becomes 1024 at 96000 Hz.
	 */
	public static int adjustPowerOf2(int value, float referenceRate, int sampleRate) {
		double rate = sampleRate;
		while (rate * 1.414 < referenceRate && value > 1) {
			rate *= 2;
			value /= 2;
		}
		while (rate / 1.414 >= referenceRate) {
			rate /= 2;
			value *= 2;
		}
		return value;
	}
}
