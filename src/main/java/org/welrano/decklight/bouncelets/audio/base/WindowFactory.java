/*
 * Builds window coefficient arrays, used to weight samples, for a window type and length, and
 * caches them. getWindow wraps the pair in a WindowDefinition key and looks it up in a CacheMap;
 * on a miss it fills a new array through createWindow and stores it. Most shapes come from the
 * Windows helpers: cosine-sum coefficients, Kaiser betas, Chebyshev windows sized by a BooFFT of
 * the same length, or shrunk Hann windows. The two Hann half variants splice in a window one
 * eighth the length.
 */
package org.welrano.decklight.bouncelets.audio.base;

import java.util.Arrays;
import java.util.Map;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.utils.CacheMap;
import org.welrano.utils.Log;

public class WindowFactory {

	private static Map<WindowDefinition, float[]> windows = new CacheMap<WindowDefinition, float[]>();

	public static float[] getWindow(WindowType type, int size) {
		WindowDefinition def = new WindowDefinition(type, size);
		// getWindow returns the cached array itself, not a copy, so writing into it would change
		// the window for every later caller with the same type and size.
		float[] result = windows.get(def);
		if (result == null) {
			Log.debug("Building window type {0}, size {1}", type, size);
			result = createWindow(type, size);
			windows.put(def, result);
		}
		return result;
	}

	private static float[] createWindow(WindowType type, int size) {
		float[] result = new float[size];

		switch (type) {
		case Rectangular: {
			for (int i = 0; i < size; i++) {
				result[i] = 1f;
			}
			break;
		}
		case Triangular: {
			Windows.fillTriangularWindow(result, size);
			break;
		}
		case Hann: {
			Windows.fillWindow(result, size, Windows.HannCoefs);
			break;
		}

		case Hamming: {
			Windows.fillWindow(result, size, Windows.HammingCoefs);
			break;
		}

		case Blackmann: {
			Windows.fillWindow(result, size, Windows.BlackmanCoefs);
			break;
		}

		case Nutall: {
			Windows.fillWindow(result, size, Windows.NutallCoefs);
			break;
		}

		case Gaussian: {
			Windows.fillGaussianWindow(result, size);
			break;
		}

		case FlatTop: {
			Windows.fillWindow(result, size, Windows.FlatTopCoefs);
			break;
		}

		case Kaiser40: {
			Windows.fillKaiserWindow(result, size, Windows.getKaiserBeta(40d));
			break;
		}

		case Kaiser50: {
			Windows.fillKaiserWindow(result, size, Windows.getKaiserBeta(50d));
			break;
		}

		case Kaiser60: {
			Windows.fillKaiserWindow(result, size, Windows.getKaiserBeta(60d));
			break;
		}

		case Kaiser80: {
			Windows.fillKaiserWindow(result, size, Windows.getKaiserBeta(80d));
			break;
		}

		case Kaiser100: {
			Windows.fillKaiserWindow(result, size, Windows.getKaiserBeta(100d));
			break;
		}

		case Chebyshev80: {
			Windows.fillChebyshevWindow(result, 80d, new BooFFT(size));
			break;
		}

		case Chebyshev100: {
			Windows.fillChebyshevWindow(result, 100d, new BooFFT(size));
			break;
		}

		case HannShrink2: {
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 2f);
			break;
		}
		case HannShrink4: {
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 4f);
			break;
		}
		case HannShrink16: {
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 16f);
			break;
		}
		case HannShrink15_16: {
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 16f / 15f);
			break;
		}

		case HannLeft8: {
			// HannLeft8 keeps the full-length rising half and replaces the falling half with a
			// steep one. For size 1024, temp is a 128-point Hann; temp[64..127] is copied into
			// result[512..575], and result[576..1023] is zeroed.
			float[] temp = new float[size / 8];
			Windows.fillWindow(temp, temp.length, Windows.HannCoefs);
			Windows.fillWindow(result, size, Windows.HannCoefs);
			System.arraycopy(temp, temp.length / 2, result, size / 2, temp.length / 2);
			Arrays.fill(result, (size / 2) + temp.length / 2, size, 0f);
			break;
		}
		case HannRight8: {
			// HannRight8 is the mirror of HannLeft8. For size 1024, temp[0..63] lands in
			// result[448..511], and result[0..447] is zeroed, giving a steep rise and the
			// full-length fall.
			float[] temp = new float[size / 8];
			Windows.fillWindow(temp, temp.length, Windows.HannCoefs);
			Windows.fillWindow(result, size, Windows.HannCoefs);
			System.arraycopy(temp, 0, result, (size / 2) - temp.length / 2, temp.length / 2);
			Arrays.fill(result, 0, (size / 2) - temp.length / 2, 0f);
			break;
		}
		default:
			// Any type without a case here fails on first request instead of caching an empty
			// array.
			throw new IllegalArgumentException("Window type not implemented: " + type);
		}

		return result;
	}

	/**
	 * getWindow builds a new key on every call, so cache hits depend on this value equality on
	 * type and size. hashCode mixes the two by XOR to match.
	 */
	private static class WindowDefinition {
		public final WindowType type;
		public final int size;

		public WindowDefinition(WindowType type, int size) {
			this.type = type;
			this.size = size;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof WindowDefinition) {
				WindowDefinition other = (WindowDefinition) obj;
				if (this.type.equals(other.type) && this.size == other.size) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return this.type.hashCode() ^ this.size;
		}
	}
}
