package org.welrano.decklight.ports;

import org.welrano.decklight.Port;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;

/**
 * Holds the last value written to it. A value counts as modified until it is read, so a new port
 * with a default reports it on the first cycle.
 */
public class InputPort<E> extends Port<E> {

	/**
	 * True for ports that configure the shape of the data (sizes, modes) rather than a level.
	 */
	private final boolean configuration;
	private final E defaultValue;
	private E value;
	private boolean modified;
	private ScaleType scaleType = ScaleType.LINEAR;
	private SkillType skillType = SkillType.NORMAL;

	public InputPort(boolean configuration, Class<E> dataType, String name, String description,
			E defaultValue) {
		super(dataType, name, description);
		this.configuration = configuration;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.modified = (defaultValue != null);
	}

	public void write(E data) {
		value = data;
		modified = true;
	}

	public E read() {
		modified = false;
		return value;
	}

	public E peek() {
		return value;
	}

	public boolean isModified() {
		return modified;
	}

	public E getDefaultValue() {
		return defaultValue;
	}

	public E getMinValue() {
		return null;
	}

	public E getMaxValue() {
		return null;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}
}
