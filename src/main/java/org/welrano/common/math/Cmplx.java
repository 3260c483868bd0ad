package org.welrano.common.math;

/**
 * Mutable complex number. The operations work in place on this object.
 */
public class Cmplx {

	public float re;

	public float im;

	public Cmplx() {
	}

	public Cmplx(float re, float im) {
		this.re = re;
		this.im = im;
	}

	public static Cmplx[] newArray(int n) {
		Cmplx[] result = new Cmplx[n];
		for (int i = 0; i < n; i++) {
			result[i] = new Cmplx();
		}
		return result;
	}

	public static Cmplx[][] newArray(int n, int m) {
		Cmplx[][] result = new Cmplx[n][];
		for (int i = 0; i < n; i++) {
			result[i] = newArray(m);
		}
		return result;
	}

	public void set(Cmplx other) {
		this.re = other.re;
		this.im = other.im;
	}

	/**
	 * Stores both values as they are. After set(magnitude, phase), toCartesian() makes a complex
	 * number of them.
	 */
	public void set(float re, float im) {
		this.re = re;
		this.im = im;
	}

	public void add(Cmplx other) {
		this.re += other.re;
		this.im += other.im;
	}

	public void sub(Cmplx other) {
		this.re -= other.re;
		this.im -= other.im;
	}

	public void mul(float factor) {
		this.re *= factor;
		this.im *= factor;
	}

	public void mul(Cmplx other) {
		float r = this.re * other.re - this.im * other.im;
		this.im = this.re * other.im + this.im * other.re;
		this.re = r;
	}

	/** this = a + b */
	public void sum(Cmplx a, Cmplx b) {
		this.re = a.re + b.re;
		this.im = a.im + b.im;
	}

	/** this = a - b */
	public void dif(Cmplx a, Cmplx b) {
		this.re = a.re - b.re;
		this.im = a.im - b.im;
	}

	public float mag() {
		return (float) Math.sqrt(re * re + im * im);
	}

	/** The squared magnitude. */
	public float powerMag() {
		return re * re + im * im;
	}

	public float phi() {
		return (float) Math.atan2(im, re);
	}

	public void clear() {
		this.re = 0f;
		this.im = 0f;
	}

	/**
	 * Reads re as the magnitude and im as the phase, and replaces them by the cartesian values.
	 */
	public void toCartesian() {
		float mag = this.re;
		float phi = this.im;
		this.re = (float) (mag * Math.cos(phi));
		this.im = (float) (mag * Math.sin(phi));
	}
}
