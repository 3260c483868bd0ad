package org.welrano.common.dsp.fft;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

/**
 * Real FFT of size N = 2 * halfSize, done as a complex FFT of halfSize points. The forward
 * transform is unnormalized, X[k] = sum x[t] e^(-2 pi i k t / N) for k = 0..N/2; the backward
 * transforms divide by N, so forward then backward gives back the input.
 */
public class BooFFT {

	private final int size;
	private final int half;
	/** cos and sin of 2 pi k / N, k = 0..N/2 */
	private final double[] cos;
	private final double[] sin;
	private final int[] bitReversed;
	private final double[] re;
	private final double[] im;
	/** One frame of N samples, the input or the output of a transform */
	private final float[] frame;

	public BooFFT(int halfSize) {
		this.half = halfSize;
		this.size = 2 * halfSize;
		this.cos = new double[half + 1];
		this.sin = new double[half + 1];
		for (int k = 0; k <= half; k++) {
			cos[k] = Math.cos(2 * Math.PI * k / size);
			sin[k] = Math.sin(2 * Math.PI * k / size);
		}
		this.bitReversed = new int[half];
		for (int i = 1; i < half; i++) {
			bitReversed[i] = (bitReversed[i >> 1] >> 1) | ((i & 1) == 0 ? 0 : half >> 1);
		}
		this.re = new double[half];
		this.im = new double[half];
		this.frame = new float[size];
	}

	/** in has N samples, out gets N/2 + 1 bins. */
	public void forwR2C(float[] in, Cmplx[] out) {
		forward(in, out);
	}

	/** Transforms ring[(start + t) % len], t = 0..len-1; len must be N. */
	public void forwR2C(float[] ring, int start, int len, Cmplx[] out) {
		System.arraycopy(ring, start, frame, 0, len - start);
		System.arraycopy(ring, 0, frame, len - start, start);
		forward(frame, out);
	}

	/** in has N / pad samples, zero-padded to N; out gets N/2 + 1 bins. */
	public void forwR2CPadded(float[] in, Cmplx[] out, int pad) {
		int count = size / pad;
		System.arraycopy(in, 0, frame, 0, count);
		Arrays.fill(frame, count, size, 0f);
		forward(frame, out);
	}

	/** in has N/2 + 1 bins of a real signal, out gets its N samples. */
	public void backC2R(Cmplx[] in, float[] out) {
		backward(in);
		System.arraycopy(frame, 0, out, 0, size);
	}

	/** Inverse of size N that writes only the first N / pad samples. */
	public void backC2RPadded(Cmplx[] in, float[] out, int pad) {
		backward(in);
		System.arraycopy(frame, 0, out, 0, size / pad);
	}

	/**
	 * Overlap-add synthesis. The hop is out.length; merger holds the N - hop samples still to be
	 * added, as a ring that starts at index. out gets the finished hop times correction, and
	 * merger the rest of this frame added to what it held. The caller advances index by the hop.
	 */
	public void backC2Rola(Cmplx[] in, float[] out, float[] merger, int index, float correction) {
		backward(in);
		int hop = out.length;
		int rest = merger.length;
		for (int i = 0; i < hop; i++) {
			out[i] = ((rest == 0 ? 0f : merger[(index + i) % rest]) + frame[i]) * correction;
		}
		for (int j = 0; j < rest; j++) {
			int p = (index + hop + j) % rest;
			merger[p] = (j < rest - hop ? merger[p] : 0f) + frame[hop + j];
		}
	}

	/**
	 * Packs the even samples as real and the odd ones as imaginary parts, transforms them, and
	 * splits the result into the spectrum of the real signal.
	 */
	private void forward(float[] x, Cmplx[] out) {
		for (int m = 0; m < half; m++) {
			re[m] = x[2 * m];
			im[m] = x[2 * m + 1];
		}
		transform(false);
		for (int k = 0; k <= half; k++) {
			int a = k % half;
			int b = (half - k) % half;
			// z = Z[k], c = conj(Z[N/2 - k]): even part (z + c) / 2, odd part (z - c) / 2i
			double evenRe = (re[a] + re[b]) / 2;
			double evenIm = (im[a] - im[b]) / 2;
			double oddRe = (im[a] + im[b]) / 2;
			double oddIm = -(re[a] - re[b]) / 2;
			out[k].re = (float) (evenRe + cos[k] * oddRe + sin[k] * oddIm);
			out[k].im = (float) (evenIm + cos[k] * oddIm - sin[k] * oddRe);
		}
	}

	/** Inverse of forward; the N samples go to frame. */
	private void backward(Cmplx[] in) {
		for (int k = 0; k < half; k++) {
			Cmplx x = in[k];
			Cmplx y = in[half - k];
			// The imaginary parts of the DC and Nyquist bins do not belong to a real signal.
			double xIm = k == 0 ? 0 : x.im;
			double yIm = k == 0 ? 0 : y.im;
			double evenRe = (x.re + y.re) / 2;
			double evenIm = (xIm - yIm) / 2;
			double difRe = (x.re - y.re) / 2;
			double difIm = (xIm + yIm) / 2;
			double oddRe = difRe * cos[k] - difIm * sin[k];
			double oddIm = difRe * sin[k] + difIm * cos[k];
			re[k] = evenRe - oddIm;
			im[k] = evenIm + oddRe;
		}
		transform(true);
		for (int m = 0; m < half; m++) {
			frame[2 * m] = (float) (re[m] / half);
			frame[2 * m + 1] = (float) (im[m] / half);
		}
	}

	/** In-place radix-2 complex FFT of half points; the inverse is unnormalized. */
	private void transform(boolean inverse) {
		for (int i = 0; i < half; i++) {
			int j = bitReversed[i];
			if (j > i) {
				double t = re[i];
				re[i] = re[j];
				re[j] = t;
				t = im[i];
				im[i] = im[j];
				im[j] = t;
			}
		}
		for (int length = 1; length < half; length *= 2) {
			int step = half / length;
			for (int j = 0; j < length; j++) {
				double wRe = cos[j * step];
				double wIm = inverse ? sin[j * step] : -sin[j * step];
				for (int a = j; a < half; a += 2 * length) {
					int b = a + length;
					double tRe = re[b] * wRe - im[b] * wIm;
					double tIm = re[b] * wIm + im[b] * wRe;
					re[b] = re[a] - tRe;
					im[b] = im[a] - tIm;
					re[a] += tRe;
					im[a] += tIm;
				}
			}
		}
	}
}
