package org.welrano.common.dsp.fft;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

/**
 * Window shapes. All are periodic: a window of size N starts at its low end at 0 and peaks at N/2,
 * so copies shifted by a hop that divides N add up to a flat sum.
 */
public class Windows {

	/** Coefficients a_k of the cosine sums w[t] = sum (-1)^k a_k cos(2 pi k t / N) */
	public static final double[] HannCoefs = { 0.5, 0.5 };
	public static final double[] HammingCoefs = { 0.54, 0.46 };
	public static final double[] BlackmanCoefs = { 0.42, 0.5, 0.08 };
	public static final double[] NutallCoefs = { 0.355768, 0.487396, 0.144232, 0.012604 };
	public static final double[] FlatTopCoefs = { 0.21557895, 0.41663158, 0.277263158,
			0.083578947, 0.006947368 };

	private static final float GAUSSIAN_SIGMA = 0.4f;

	public static void fillWindow(float[] w, int size, double[] coefs) {
		for (int t = 0; t < size; t++) {
			w[t] = cosineSum(coefs, t, size);
		}
	}

	public static void fillHannWindow(float[] w) {
		fillWindow(w, w.length, HannCoefs);
	}

	public static void fillHammingWindow(float[] w) {
		fillWindow(w, w.length, HammingCoefs);
	}

	public static void fillBlackmanWindow(float[] w) {
		fillWindow(w, w.length, BlackmanCoefs);
	}

	public static void fillNutallWindow(float[] w) {
		fillWindow(w, w.length, NutallCoefs);
	}

	public static void fillFlatTopWindow(float[] w) {
		fillWindow(w, w.length, FlatTopCoefs);
	}

	/**
	 * A cosine-sum window 1/factor as long as w, in the middle of w; the rest of w is 0.
	 */
	public static void fillShrunkWindow(float[] w, double[] coefs, float factor) {
		int length = Math.round(w.length / factor);
		int offset = w.length / 2 - length / 2;
		Arrays.fill(w, 0f);
		for (int t = 0; t < length; t++) {
			w[offset + t] = cosineSum(coefs, t, length);
		}
	}

	public static void fillTriangularWindow(float[] w, int size) {
		for (int t = 0; t < size; t++) {
			w[t] = 1f - Math.abs(2f * t / size - 1f);
		}
	}

	public static void fillGaussianWindow(float[] w, int size) {
		fillGaussianWindow(w, size, GAUSSIAN_SIGMA);
	}

	/**
	 * @param sigma
	 *            the standard deviation, relative to half the size
	 */
	public static void fillGaussianWindow(float[] w, int size, float sigma) {
		for (int t = 0; t < size; t++) {
			double x = (t - size / 2.0) / (sigma * size / 2.0);
			w[t] = (float) Math.exp(-0.5 * x * x);
		}
	}

	public static void fillKaiserWindow(float[] w, int size, double beta) {
		double norm = besselI0(beta);
		for (int t = 0; t < size; t++) {
			double x = 2.0 * t / size - 1.0;
			w[t] = (float) (besselI0(beta * Math.sqrt(1.0 - x * x)) / norm);
		}
	}

	/**
	 * @return the Kaiser beta that gives side lobes dB below the main lobe
	 */
	public static double getKaiserBeta(double dB) {
		if (dB > 50) {
			return 0.1102 * (dB - 8.7);
		}
		if (dB >= 21) {
			return 0.5842 * Math.pow(dB - 21, 0.4) + 0.07886 * (dB - 21);
		}
		return 0;
	}

	/**
	 * Dolph-Chebyshev window with side lobes dB below the main lobe, the ultraspherical window of
	 * parameter 0. The fft may be null.
	 */
	public static void fillChebyshevWindow(float[] w, double dB, BooFFT fft) {
		double xu = UltrasphericalWindows.getXu(dB, 0, w.length);
		UltrasphericalWindows.fillWindow(w, xu, 0, fft);
	}

	/**
	 * @return the factor that makes the overlap-add of Hann^power windows at hop N / overlap sum
	 *         to 1; exact for overlap > power
	 */
	public static float getHannCorrection(int overlap, int power) {
		// The mean of Hann^p is binomial(2p, p) / 4^p: 1/2 for p = 1, 3/8 for p = 2.
		double mean = 1;
		for (int k = 1; k <= power; k++) {
			mean *= (power + k) / (4.0 * k);
		}
		return (float) (1.0 / (overlap * mean));
	}

	/**
	 * Multiplies the signal of a half spectrum (N/2 + 1 bins, N = 2 * (bins - 1)) by the periodic
	 * Hann window, in place: Y[k] = X[k] / 2 - (X[k - 1] + X[k + 1]) / 4, with X[-1] = conj X[1]
	 * and X[N/2 + 1] = conj X[N/2 - 1].
	 */
	public static void convolveHann(Cmplx[] spec) {
		int last = spec.length - 1;
		float prevRe = spec[1].re;
		float prevIm = -spec[1].im;
		for (int k = 0; k <= last; k++) {
			Cmplx cur = spec[k];
			// At the last bin, prev still holds the original X[N/2 - 1].
			float nextRe = k < last ? spec[k + 1].re : prevRe;
			float nextIm = k < last ? spec[k + 1].im : -prevIm;
			float curRe = cur.re;
			float curIm = cur.im;
			cur.re = 0.5f * curRe - 0.25f * (prevRe + nextRe);
			cur.im = 0.5f * curIm - 0.25f * (prevIm + nextIm);
			prevRe = curRe;
			prevIm = curIm;
		}
	}

	private static float cosineSum(double[] coefs, int t, int size) {
		double value = 0;
		for (int k = 0; k < coefs.length; k++) {
			double term = coefs[k] * Math.cos(2 * Math.PI * k * t / size);
			value += (k % 2 == 0) ? term : -term;
		}
		return (float) value;
	}

	/** Modified Bessel function of the first kind, order 0, by its power series */
	private static double besselI0(double x) {
		double sum = 1;
		double term = 1;
		for (int k = 1; term > 1e-12 * sum; k++) {
			term *= (x / (2 * k)) * (x / (2 * k));
			sum += term;
		}
		return sum;
	}
}
