/*
 * Lists the nine supported sample rates, each with a display label returned by toString and its
 * value in Hz. fromValue maps an exact Hz value back to its constant.
 */
package org.welrano.decklight.bouncelets.audio.base;

public enum SampleRate {
	r32000("32000Hz", 32000), //
	r44100("44100Hz", 44100), //
	r48000("48000Hz", 48000), //
	r64000("64000Hz", 64000), //
	r88200("88200Hz", 88200), //
	r96000("96000Hz", 96000), //
	r128000("128000Hz", 128000), //
	r176400("176400Hz", 176400), //
	r192000("192000Hz", 192000);

	private final String name;
	private final int value;

	private SampleRate(String name, int value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public int value() {
		return this.value;
	}

	public static SampleRate fromValue(int value) {
		switch (value) {
		case 32000:
			return r32000;
		case 44100:
			return r44100;
		case 48000:
			return r48000;
		case 64000:
			return r64000;
		case 88200:
			return r88200;
		case 96000:
			return r96000;
		case 128000:
			return r128000;
		case 176400:
			return r176400;
		case 192000:
			return r192000;
		}
		// Any value not listed exactly, for example 22050, gives null, so callers must handle a
		// missing rate.
		return null;
	}
}
