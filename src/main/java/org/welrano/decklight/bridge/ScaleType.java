package org.welrano.decklight.bridge;

/**
 * How a host control maps onto the value range of a port.
 */
public enum ScaleType {
	LINEAR, LOG2, CUBEROOT
}
