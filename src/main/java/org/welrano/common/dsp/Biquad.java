package org.welrano.common.dsp;

/**
 * Second order filter sections: coefficients b0, b1, b2, a1, a2; the memory of a section holds
 * x[n-1], x[n-2], y[n-1], y[n-2].
 */
public class Biquad {

	/**
	 * Butterworth high or low pass (bilinear transform), the cut kept below 0.45 of the rate.
	 */
	public static void design(double[] coefs, double frequency, boolean high, double sampleRate) {
		double omega = 2 * Math.PI * Math.min(frequency, 0.45 * sampleRate) / sampleRate;
		double cos = Math.cos(omega);
		double alpha = Math.sin(omega) / Math.sqrt(2);
		double a0 = 1 + alpha;
		double side = (high ? 1 + cos : 1 - cos) / 2;
		coefs[0] = side / a0;
		coefs[1] = (high ? -2 * side : 2 * side) / a0;
		coefs[2] = side / a0;
		coefs[3] = -2 * cos / a0;
		coefs[4] = (1 - alpha) / a0;
	}

	/**
	 * One sample through a section.
	 */
	public static double filter(double[] coefs, double[] memory, double x) {
		double y = coefs[0] * x + coefs[1] * memory[0] + coefs[2] * memory[1]
				- coefs[3] * memory[2] - coefs[4] * memory[3];
		memory[1] = memory[0];
		memory[0] = x;
		memory[3] = memory[2];
		memory[2] = y;
		return y;
	}
}
