/*
 * Collects a bouncelet's port objects by reflection over its public instance fields, keeping
 * inputs and outputs apart by their declared type. Each list is cached as an array on first
 * request, and both getters share one collector.
 */
package org.welrano.decklight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Common part of single and macro bouncelets: the ports are the public port fields, in the order
 * they are declared (super classes first).
 */
public abstract class BounceletBase {

	private SkillType skillType = SkillType.NORMAL;
	/**
	 * Each array is built on the first getter call and then reused, so a port field assigned after
	 * that call is not picked up.
	 */
	private InputPort<?>[] inputPorts;
	private OutputPort<?>[] outputPorts;

	public InputPort<?>[] getInputPorts() {
		if (inputPorts == null) {
			inputPorts = collectPorts(InputPort.class).toArray(new InputPort<?>[0]);
		}
		return inputPorts;
	}

	public OutputPort<?>[] getOutputPorts() {
		if (outputPorts == null) {
			outputPorts = collectPorts(OutputPort.class).toArray(new OutputPort<?>[0]);
		}
		return outputPorts;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	private <P> List<P> collectPorts(Class<P> type) {
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
			// Inserting at the front turns the subclass-first walk into topmost-superclass-first
			// order.
			hierarchy.add(0, cls);
		}
		List<P> result = new ArrayList<P>();
		try {
			for (Class<?> cls : hierarchy) {
				for (Field field : cls.getDeclaredFields()) {
					if (Modifier.isPublic(field.getModifiers())
							&& !Modifier.isStatic(field.getModifiers())
							&& type.isAssignableFrom(field.getType())) {
						// Lets the read succeed even when the declaring class itself is not
						// public.
						field.setAccessible(true);
						result.add(type.cast(field.get(this)));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
