package org.welrano.decklight;

/**
 * Kinds of problems a bouncelet reports about its graph or its data.
 */
public enum GraphErrorType {
	IllegalArgument
}
