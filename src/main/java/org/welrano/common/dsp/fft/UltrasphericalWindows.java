/*
 * Builds ultraspherical (Gegenbauer) windows and their dB responses. getXu turns a sidelobe
 * attenuation in dB, the order u and the length into the scale xu. Either fillWindow then
 * evaluates the Gegenbauer polynomial at xu times cosines and turns those samples into taps, one
 * by a direct cosine series and one by an inverse real FFT; both divide by the midpoint value so
 * it becomes 1. buildDbResponse zero-pads a window and converts its spectrum to dB, and the plot
 * methods compare the ultraspherical result with windows from Windows.
 */
package org.welrano.common.dsp.fft;

import java.awt.Color;
import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Plotter;

public class UltrasphericalWindows {

	/**
	 * Evaluates C_n^alpha(x) by k C_k = 2x(k + alpha - 1) C_{k-1} - (k + 2 alpha - 2) C_{k-2},
	 * keeping only the last two values. Example: n = 2, alpha = 1, x = 0.5 gives (2*0.5*2*1 -
	 * 2*1)/2 = 0.
	 */
	private static double gegenbauer(int n, double alpha, double x) {

		if (n < 0) {
			throw new IllegalArgumentException();
		}

		if (n == 0) {
			return 1;
		}

		if (n == 1) {
			return 2 * alpha * x;
		}

		// With alpha 0 every term from C_1 on would be zero, so the Chebyshev polynomial is used
		// instead; the float cast also treats any alpha too small for a float, such as 1e-50, as
		// zero.
		if ((float) alpha == 0) {
			return chebyshev(n, x);
		}

		/*
		 * Gegenbauer polynomials via the three-term recurrence
		 */
		double cesqrm1 = 0;
		double cesqr = 1;
		double ce = 2 * alpha * x;

		for (int k = 2; k <= n; k++) {

			cesqrm1 = cesqr;
			cesqr = ce;
			ce = (2 * x * (k + alpha - 1) * cesqr - (k + 2 * alpha - 2)
					* cesqrm1)
					/ k;
		}

		return ce;
	}

	/**
	 * Chebyshev polynomial of the first kind by T_k = 2x T_{k-1} - T_{k-2}, seeded with T_0 = 1
	 * and T_1 = x; only called with n >= 2. Example: T_2(0.5) = 2*0.5*0.5 - 1 = -0.5.
	 */
	private static double chebyshev(int n, double x) {
		double cesqrm1 = 0;
		double cesqr = 1;
		double ce = x;

		for (int k = 2; k <= n; k++) {

			cesqrm1 = cesqr;
			cesqr = ce;
			ce = 2 * x * cesqr - cesqrm1;
		}

		return ce;
	}

	// Find the 0 with highest magnitude
	public static double getXu(double alphaDb, double u, int size) {
		// Even lengths are treated as the next odd length, as in the direct fillWindow.
		if (size % 2 == 0) {
			size += 1;
		}

		int m = (size - 1) / 2;

		// r is the amplitude ratio for alphaDb; 43 dB gives r of about 141. x0 is the
		// Dolph-Chebyshev scale, returned unchanged when u is 0.
		double r = Math.pow(10, alphaDb / 20);
		double x0 = Math.cosh(acosh(r) / (size - 1));

		if ((float) u == 0) {
			return x0;
		}

		// Starting point of the Newton search; the same cosine rescales the root at the end.
		double y = Math.cos(Math.PI / (4.0 * m));

		double py = y; // Previous y, oscillates between two points
		int iter = 0;

		// Each pass is a Newton step on C_{2m}^u, whose derivative is 2u C_{2m-1}^{u+1}.
		do {
			py = y; // Save previous value

			// Newton-Raphson method
			y -= gegenbauer(2 * m, u, y) / (2 * u * gegenbauer(2 * m - 1, u + 1, y));

			// iter is never reset, so the loop ends after five steps in total that repeat the
			// previous value at float precision, not necessarily consecutive ones.
			if ((float) py == (float) y) {
				++iter;
			}
		} while (iter < 5); // Quit when returns to a point a couple of times

		// Scales x0 by the ratio of the found root to the starting point cos(pi / 4m).
		return x0 * y / Math.cos(Math.PI / (4.0 * m));
	}

	// Inverse hyperbolic cosine
	private static double acosh(double z) {
		// Defined for z >= 1; r is at least 1 whenever alphaDb is not negative.
		return Math.log(z + Math.sqrt(z * z - 1));
	}

	/**
	 * Direct form: each of the win.length taps sums m cosines, so a 4096-tap window takes about
	 * 8.4 million cosine evaluations.
	 */
	public static void fillWindow(float[] win, double xu, double u) {
		int size = win.length;
		if (size % 2 == 0) {
			size += 1;
		}

		final int m = (size - 1) / 2;

		assert (m * 2 + 1) == size;

		// ceu is the polynomial at xu itself (the k = 0 sample) and wu holds the samples at xu
		// cos(pi k / size) for k = 1..m; every tap reuses them.
		double ceu = gegenbauer(size - 1, u, xu);
		double[] wu = new double[m];

		for (int k = 1; k <= m; ++k) {
			wu[k - 1] = gegenbauer(size - 1, u, xu * Math.cos(Math.PI * k / size));
		}

		// w0 is the tap at the window midpoint, used as divisor so the midpoint becomes exactly 1.
		final double w0 = windowCoeff(xu, size, m, ceu, 0, wu);

		// Writes the whole array: 2m entries for even lengths, e.g. 4096 from i=-2048..2047, and
		// 2m+1 for odd ones.
		for (int i = -m; i + m < win.length; ++i) {
			// Normalize
			double value = windowCoeff(xu, size, m, ceu, i, wu);
			win[i + m] = (float) (value / w0);
		}
	}

	/**
	 * Inverse DFT of an even real sequence: the k = 0 term once plus twice each cosine term, over
	 * size; the division cancels in the normalization by w0.
	 */
	private static double windowCoeff(double xu, int size, final int m, double ceu, int i,
			double[] wu) {
		double value = ceu;

		// Cosine series over the precomputed polynomial values
		for (int l = 1; l <= m; l++) {
			value += 2 * wu[l - 1] * Math.cos(2 * Math.PI * i * l / size);
		}

		return value / size;
	}

	public static void fillWindow(float[] win, double xu, double u, BooFFT fft) {

		if (u < -1.5 || u > 20) {
			throw new IllegalArgumentException("u must be >= -1.5 and <= 20.0");
		}

		final int d = win.length;

		if (fft == null) {
			// We are doing C2R so half the window size is enough.
			fft = new BooFFT(d / 2);
		}

		// Samples the degree-d polynomial at xu cos(pi i / d) for i = 0..d/2, the d/2 + 1 real
		// bins that the half-length complex-to-real transform turns into d samples.
		final Cmplx[] wu = new Cmplx[d / 2 + 1];
		for (int i = 0; i < wu.length; i++) {
			double wuValue = gegenbauer(d, u, xu * Math.cos(Math.PI * i / d));
			wu[i] = new Cmplx((float) wuValue, 0);
		}

		BooFFT rFft = new BooFFT(win.length / 2);
		final float[] uswt = new float[win.length];
		rFft.backC2R(wu, uswt);

		// The inverse transform puts the peak at sample 0; dividing by it and rotating by d/2
		// centers it. For d = 4096, win[2048] = 1 and win[0] comes from uswt[2048].
		final float w0 = uswt[0];
		for (int i = 0; i < d; i++) {
			// Normalize
			win[i] = uswt[(i + d / 2) % d] / w0;
		}
	}

	/*
	 * Zero-pads the window to winLen * interpolateAmount samples and returns
	 * the first interpolateAmount * 44 bins of its spectrum in dB.
	 */
	public static float[] buildDbResponse(int winLen, float[] win, int interpolateAmount) {

		// With winLen 4096 and interpolateAmount 32 the transform has 131072 points and padlen is
		// 63488, so the window sits in the middle of the zeros.
		final int nfftLen = winLen * interpolateAmount;
		final int padlen = (nfftLen - winLen) / 2;
		final float[] padded = new float[nfftLen];
		for (int i = 0; i < winLen; i++) {
			padded[i + padlen] = win[i];
		}

		final BooFFT fft = new BooFFT(nfftLen / 2);
		final Cmplx[] trns = Cmplx.newArray(nfftLen / 2 + 1);
		fft.forwR2C(padded, trns);
		// Bins are 1/interpolateAmount of an unpadded bin apart, so this keeps the first 44
		// unpadded bin widths; interpolateAmount * 44 must not exceed nfftLen / 2 + 1.
		int showAmount = interpolateAmount * 44;
		float dbResponse[] = new float[showAmount];
		for (int i = 0; i < showAmount; i++) {
			dbResponse[i] = (float) AudioMath.levelToDb(trns[i].mag());
		}

		// Normalize relative to the DC level so that it sits at 0 dB
		for (int i = dbResponse.length - 1; i >= 0; i--) {
			// Runs from the end so index 0 is shifted last; going forward would zero it first and
			// leave every other bin unshifted.
			dbResponse[i] -= dbResponse[0];
		}

		return dbResponse;
	}

	public static void main(String[] args) {
		plot4410();
	}

	/**
	 * Builds the comparison windows at length 4096 and plots only their dB responses, the
	 * ultraspherical window in black and a u = 0 ultraspherical window in pink.
	 */
	static void plot4096() {
		final int size = 4096;
		final double u = 3.1;
		final double xu = getXu(43, 3.1, size);
		System.out.println(xu);

		final float[] usw = new float[size];
		fillWindow(usw, xu, 3.1, new BooFFT(size / 2));

		final float[] hann = new float[size];
		Windows.fillHannWindow(hann);

		final float[] hamming = new float[size];
		Windows.fillHammingWindow(hamming);

		final float[] blackmann = new float[size];
		Windows.fillBlackmanWindow(blackmann);

		float[] kaiser = new float[size];
		Windows.fillKaiserWindow(kaiser, size, 58);

		float[] uswcheb = new float[size]; 
		fillWindow(uswcheb, getXu(46.7, 0, size), 0, new BooFFT(size));

		float[] triangular = new float[size];
		Windows.fillTriangularWindow(triangular, size);

		float[] gaussian = new float[size];
		Windows.fillGaussianWindow(gaussian, size, 0.46f);

		float[] nutall = new float[size];
		Windows.fillNutallWindow(nutall);

		float[] flattop = new float[size];
		Windows.fillFlatTopWindow(flattop);

		final int interpolateAmount = 32;

		final Plotter dbPlot = new Plotter(1.00f, -130.0f, 0.00f, 32.00f, 10.00f, true, "Response");

		float[] rsp = buildDbResponse(size, hann, interpolateAmount);
		dbPlot.addCurve(rsp, Color.RED);
		rsp = buildDbResponse(size, hamming, interpolateAmount);
		dbPlot.addCurve(rsp, Color.BLUE);
		rsp = buildDbResponse(size, blackmann, interpolateAmount);
		dbPlot.addCurve(rsp, Color.GREEN);
		rsp = buildDbResponse(size, kaiser, interpolateAmount);
		dbPlot.addCurve(rsp, Color.CYAN.darker());
		rsp = buildDbResponse(size, uswcheb, interpolateAmount);
		dbPlot.addCurve(rsp, Color.PINK);
		rsp = buildDbResponse(size, triangular, interpolateAmount);
		dbPlot.addCurve(rsp, new Color(255, 128, 0));
		rsp = buildDbResponse(size, gaussian, interpolateAmount);
		dbPlot.addCurve(rsp, Color.GRAY);
		rsp = buildDbResponse(size, nutall, interpolateAmount);
		dbPlot.addCurve(rsp, Color.MAGENTA);
		rsp = buildDbResponse(size, flattop, interpolateAmount);
		dbPlot.addCurve(rsp, Color.YELLOW);

		rsp = buildDbResponse(size, usw, interpolateAmount);
		dbPlot.addCurve(rsp, Color.BLACK);

		final float pf = 0.9287982f;
		dbPlot.addPoint(320 * pf, -55, Color.RED);
		dbPlot.addPoint(640 * pf, -82, Color.RED);
		dbPlot.addPoint(960 * pf, -109, Color.RED);

		dbPlot.addPoint(240 * pf, -55, new Color(0, 128, 0));
		dbPlot.addPoint(496 * pf, -82, new Color(0, 128, 0));
		dbPlot.addPoint(800 * pf, -109, new Color(0, 128, 0));

		dbPlot.addPoint(360 * pf, -55, new Color(221, 119, 21));
		dbPlot.addPoint(800 * pf, -82, new Color(221, 119, 21));
		dbPlot.addPoint(1360 * pf, -109, new Color(221, 119, 21));

		final float w = 59.443085f;
		dbPlot.addLine(w, 0, w, -130, Color.GRAY);

		dbPlot.addLine(32.00f, -28, 1408.00f, -28, Color.GRAY);

		dbPlot.show();
	}

	/**
	 * Like plot4096 but with a 70 dB, u = 2 window, Kaiser and Chebyshev windows built with the
	 * argument 85, and a first plot of the raw window shapes before the dB responses.
	 */
	static void plot4410() {
		final int size = 4096;
		final double u = 2;
		final double xu = getXu(70, 2, size);
		System.out.println(xu);

		final float[] usw = new float[size];
		// null is accepted here because the FFT form builds its own transform of half the length.
		fillWindow(usw, xu, 2, null);

		final float[] hann = new float[size];
		Windows.fillHannWindow(hann);

		final float[] hamming = new float[size];
		Windows.fillHammingWindow(hamming);

		final float[] blackmann = new float[size];
		Windows.fillBlackmanWindow(blackmann);

		float[] kaiser = new float[size];
		Windows.fillKaiserWindow(kaiser, size, Windows.getKaiserBeta(85));

		float[] uswcheb = new float[size]; 
		Windows.fillChebyshevWindow(uswcheb, 85, null);

		float[] triangular = new float[size];
		Windows.fillTriangularWindow(triangular, size);

		float[] gaussian = new float[size];
		Windows.fillGaussianWindow(gaussian, size, 0.46f);

		float[] nutall = new float[size];
		Windows.fillNutallWindow(nutall);

		float[] flattop = new float[size];
		Windows.fillFlatTopWindow(flattop);
		
		float[] rect = new float[size];
		Arrays.fill(rect, 0.5f);

		final int interpolateAmount = 32;

		// Window shapes are plotted directly, one curve per array, in the same colours used for
		// their responses below.
		final Plotter plotter = new Plotter(size, -0.10f, 1.15f, 0.10f, 0.10f, false, "Window");
		plotter.addCurve(hann, Color.RED);
		plotter.addCurve(hamming, Color.BLUE);
		plotter.addCurve(blackmann, Color.GREEN);
		plotter.addCurve(kaiser, Color.CYAN.darker());
		plotter.addCurve(uswcheb, Color.PINK);
		plotter.addCurve(triangular, new Color(255, 128, 0));
		plotter.addCurve(gaussian, Color.GRAY);
		plotter.addCurve(nutall, Color.MAGENTA);
		plotter.addCurve(flattop, Color.YELLOW.darker());
		plotter.addCurve(usw, Color.BLACK);

		
		plotter.show();
		
		final Plotter dbPlot = new Plotter(1.00f, -120.0f, 0.00f, 32.00f, 10.00f, true, "Response");

		float[] rsp = buildDbResponse(size, hann, interpolateAmount);
		dbPlot.addCurve(rsp, Color.RED);
		rsp = buildDbResponse(size, hamming, interpolateAmount);
		dbPlot.addCurve(rsp, Color.BLUE);
		rsp = buildDbResponse(size, blackmann, interpolateAmount);
		dbPlot.addCurve(rsp, Color.GREEN);
		rsp = buildDbResponse(size, kaiser, interpolateAmount);
		dbPlot.addCurve(rsp, Color.CYAN.darker());
		rsp = buildDbResponse(size, uswcheb, interpolateAmount);
		dbPlot.addCurve(rsp, Color.PINK);
		rsp = buildDbResponse(size, triangular, interpolateAmount);
		dbPlot.addCurve(rsp, new Color(255, 128, 0));
		rsp = buildDbResponse(size, gaussian, interpolateAmount);
		dbPlot.addCurve(rsp, Color.GRAY);
		rsp = buildDbResponse(size, nutall, interpolateAmount);
		dbPlot.addCurve(rsp, Color.MAGENTA);
		rsp = buildDbResponse(size, flattop, interpolateAmount);
		dbPlot.addCurve(rsp, Color.YELLOW.darker());

		rsp = buildDbResponse(size, usw, interpolateAmount);
		dbPlot.addCurve(rsp, Color.BLACK);

		dbPlot.addPoint(320, -55, Color.RED);
		dbPlot.addPoint(640, -82, Color.RED);
		dbPlot.addPoint(960, -109, Color.RED);

		dbPlot.addPoint(160, -55, Color.BLUE);
		dbPlot.addPoint(320, -82, Color.BLUE);
		dbPlot.addPoint(480, -109, Color.BLUE);

		dbPlot.addPoint(240, -55, new Color(0, 128, 0));
		dbPlot.addPoint(496, -82, new Color(0, 128, 0));
		dbPlot.addPoint(800, -109, new Color(0, 128, 0));

		dbPlot.addPoint(360, -55, new Color(221, 119, 21));
		dbPlot.addPoint(800, -82, new Color(221, 119, 21));
		dbPlot.addPoint(1360, -109, new Color(221, 119, 21));

		dbPlot.addLine(32, -28, 1408, -28, Color.GRAY);

		dbPlot.show();
	}

}
