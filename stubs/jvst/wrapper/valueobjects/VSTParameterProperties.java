package jvst.wrapper.valueobjects;

/**
 * Stand-in for the VST bridge's parameter properties (the native jVSTwRapper library is not
 * available here): the flags and labels a plug-in hands to the host for one parameter.
 */
public class VSTParameterProperties {

	private int flags;
	private String label;
	private String shortLabel;

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public void setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
	}
}
