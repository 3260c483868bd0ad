/*
 * Lists the powers of two from 2^0 to 2^19, where each constant's ordinal is its exponent. The
 * lookups map an exponent or a value back to a constant, and forSampleRate moves a size one step
 * per octave that the current sample rate lies from 44100 Hz.
 */
package org.welrano.decklight.bouncelets.audio.base;

public enum PowerOf2 {
	p1, p2, p4, p8, p16, p32, p64, p128, p256, p512, //
	p1024, p2048, p4096, p8192, p16384, p32768, p65536, p131072, p262144, p524288;

	private static final int FIRST_POWER = 0;

	@Override
	public String toString() {
		return Integer.toString(intValue());
	}

	public int intValue() {
		return 1 << (this.ordinal() + FIRST_POWER);
	}

	public int getLog2() {
		return this.ordinal() + FIRST_POWER;
	}

	public static PowerOf2 fromPowerOf2(int powerOfTwo) {
		int index = powerOfTwo - FIRST_POWER;

		PowerOf2[] values = PowerOf2.class.getEnumConstants();

		if (index < 0 || index >= values.length) {
			throw new IllegalArgumentException("Buffer size out of range: 2^" + powerOfTwo);
		}

		return values[index];
	}

	public static PowerOf2 fromInt(int value) {
		// A power of two has exactly one set bit, so value & (value - 1) clears it and leaves
		// zero. For example, 6 & 5 = 4 is rejected.
		if ((value & (value - 1)) != 0) {
			throw new IllegalArgumentException("Not a power of 2: " + value);
		}

		int powerOf2 = AudioMath.log2(value);
		return fromPowerOf2(powerOf2);
	}

	public static PowerOf2 minValue() {
		PowerOf2[] values = PowerOf2.class.getEnumConstants();
		return values[0];
	}

	public static PowerOf2 maxValue() {
		PowerOf2[] values = PowerOf2.class.getEnumConstants();
		return values[values.length - 1];
	}

	public PowerOf2 forSampleRate() {

		int ordinal = this.ordinal();

		double sampleRate = AudioConfig.getSampleRate();

		// shift the power by one step per octave away from 44100 Hz
		while (sampleRate * 1.414 < AudioConfig.DEFAULT_SAMPLE_RATE.value()) {
			sampleRate *= 2;
			ordinal--;
		}

		while (sampleRate / 1.414 >= AudioConfig.DEFAULT_SAMPLE_RATE.value()) {
			sampleRate /= 2;
			ordinal++;
		}

		if (ordinal < 0) {
			ordinal = 0;
		}

		if (ordinal >= PowerOf2.values().length) {
			ordinal = PowerOf2.values().length - 1;
		}

		return PowerOf2.values()[ordinal];
	}
}
