package org.welrano.decklight.bouncelets.audio.base;

/**
 * The windows WindowFactory builds. KaiserNN and ChebyshevNN have side lobes NN dB down;
 * HannShrinkN is a Hann 1/N as long in the middle; HannLeft8 and HannRight8 have one steep side.
 */
public enum WindowType {
	Rectangular, Triangular, Hann, Hamming, Blackmann, Nutall, Gaussian, FlatTop, //
	Kaiser40, Kaiser50, Kaiser60, Kaiser80, Kaiser100, Chebyshev80, Chebyshev100, //
	HannShrink2, HannShrink4, HannShrink16, HannShrink15_16, HannLeft8, HannRight8
}
