package org.welrano.common.dsp.fft;

import java.util.Map;

import org.welrano.common.math.Cmplx;
import org.welrano.utils.CacheMap;

/**
 * Cached roots of unity. The arrays are shared, so callers must not change them.
 */
public class UnityRoots {

	private static final UnityRoots instance = new UnityRoots();

	private final Map<Long, Cmplx[]> roots = new CacheMap<Long, Cmplx[]>();

	public static UnityRoots getInstance() {
		return instance;
	}

	/**
	 * @return count roots, root k being e^(2 pi i k / n)
	 */
	public Cmplx[] getRoots(int n, int count) {
		return roots.computeIfAbsent(((long) n << 32) | count, key -> {
			Cmplx[] result = new Cmplx[count];
			for (int k = 0; k < count; k++) {
				double angle = 2 * Math.PI * k / n;
				result[k] = new Cmplx((float) Math.cos(angle), (float) Math.sin(angle));
			}
			return result;
		});
	}
}
