package org.welrano.decklight;

/**
 * Order among bouncelets that are ready at the same time: sources first, sinks last.
 */
public enum BounceletPriority {
	SOURCE, CONFIG, NORMAL, SINK
}
