package org.welrano.decklight.bridge;

/**
 * The least user skill a bouncelet or port is meant to be shown to.
 */
public enum SkillType {
	SIMPLIFIED, NORMAL, ADVANCED, EXPERT
}
