/*
 * Checks BooFFT, built with N / 2 = 128, on real blocks of N = 256 samples and 129-bin spectra. It
 * covers the sign and scale of the forward transform and round trips for plain, ring-read and
 * zero-padded input. It also runs a Hann overlap-add loop with Windows.
 */
package org.welrano.common.dsp.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.welrano.common.math.Cmplx;

class BooFFTTest {

	private static final int N = 256;
	private final BooFFT fft = new BooFFT(N / 2);
	private final Cmplx[] spec = Cmplx.newArray(N / 2 + 1);

	private static float[] noise(int n) {
		Random random = new Random(n);
		float[] x = new float[n];
		for (int t = 0; t < n; t++) {
			x[t] = random.nextFloat() - 0.5f;
		}
		return x;
	}

	private static void assertClose(float[] expected, float[] actual, int count) {
		for (int t = 0; t < count; t++) {
			assertEquals(expected[t], actual[t], 1e-5, "sample " + t);
		}
	}

	@Test
	void forwardIsUnnormalizedWithNegativeExponent() {
		float[] x = new float[N];
		for (int t = 0; t < N; t++) {
			x[t] = (float) (Math.cos(2 * Math.PI * 5 * t / N) + Math.sin(2 * Math.PI * 9 * t / N));
		}
		fft.forwR2C(x, spec);
		// A unit cosine at bin 5 gives +128 in the real part and a unit sine at bin 9 gives -128
		// in the imaginary part, so there is no scaling and the exponent is negative. Bin 7 stays
		// empty.
		assertEquals(N / 2, spec[5].re, 1e-3);
		assertEquals(-N / 2, spec[9].im, 1e-3);
		assertEquals(0, spec[7].mag(), 1e-3);
	}

	@Test
	void roundTrips() {
		float[] x = noise(N);
		float[] y = new float[N];
		fft.forwR2C(x, spec);
		fft.backC2R(spec, y);
		assertClose(x, y, N);

		// ring read from index 100 on
		float[] rotated = new float[N];
		for (int t = 0; t < N; t++) {
			rotated[t] = x[(100 + t) % N];
		}
		fft.forwR2C(x, 100, N, spec);
		fft.backC2R(spec, y);
		assertClose(rotated, y, N);

		// a quarter of N, zero-padded
		float[] quarter = noise(N / 4);
		// With factor 4, the 64 samples must transform like 256 samples with zeros after them. Bin
		// 3 is compared as a sample.
		fft.forwR2CPadded(quarter, spec, 4);
		float[] padded = new float[N];
		System.arraycopy(quarter, 0, padded, 0, N / 4);
		Cmplx[] expected = Cmplx.newArray(N / 2 + 1);
		fft.forwR2C(padded, expected);
		assertEquals(expected[3].re, spec[3].re, 1e-5);
		assertEquals(expected[3].im, spec[3].im, 1e-5);
		float[] back = new float[N / 4];
		fft.backC2RPadded(spec, back, 4);
		assertClose(quarter, back, N / 4);
	}

	/** Hann analysis and Hann synthesis at overlap 4 give back the input, N - hop later. */
	@Test
	void hannOverlapAddReproducesSignal() {
		int hop = N / 4;
		float[] x = noise(12 * N);
		float[] y = new float[x.length];
		float[] ring = new float[N];
		float[] merger = new float[N - hop];
		float[] out = new float[hop];
		// The asserted 1 / 1.5 is the reciprocal of the sum of squared Hann copies a quarter apart
		// (1.5), undoing the two windowings.
		float correction = Windows.getHannCorrection(4, 2);
		int index = 0;
		int mergerIndex = 0;
		for (int start = 0; start < x.length; start += hop) {
			System.arraycopy(x, start, ring, index, hop);
			// The index moves on before the transform, so the read starts at the oldest sample and
			// the newest hop ends the frame.
			index = (index + hop) % N;
			fft.forwR2C(ring, index, N, spec);
			Windows.convolveHann(spec);
			Windows.convolveHann(spec);
			fft.backC2Rola(spec, out, merger, mergerIndex, correction);
			mergerIndex = (mergerIndex + hop) % (N - hop);
			System.arraycopy(out, 0, y, start, hop);
		}
		assertEquals(1 / 1.5f, correction, 1e-6);
		// The first 2N samples are skipped while the ring and merger still hold startup zeros.
		for (int t = 2 * N; t < x.length; t++) {
			assertEquals(x[t - (N - hop)], y[t], 1e-5, "sample " + t);
		}
	}
}
