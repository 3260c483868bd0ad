package jvst.wrapper;

/**
 * Stand-in for the VST bridge's plug-in base class (the native jVSTwRapper library and a VST
 * host are not available here). It keeps what the plug-in declares to the host (channels, ID,
 * initial delay) and declares the calls a host makes; the host stand-in vsthost.VstHost drives
 * it.
 */
public abstract class VSTPluginAdapter {

	private int numInputs;
	private int numOutputs;
	private int uniqueID;
	private int initialDelay;

	/**
	 * @param wrapper the handle of the native plug-in the host loaded
	 */
	public VSTPluginAdapter(long wrapper) {
	}

	public void setNumInputs(int numInputs) {
		this.numInputs = numInputs;
	}

	public int getNumInputs() {
		return numInputs;
	}

	public void setNumOutputs(int numOutputs) {
		this.numOutputs = numOutputs;
	}

	public int getNumOutputs() {
		return numOutputs;
	}

	public void canProcessReplacing(boolean value) {
	}

	public void canMono(boolean value) {
	}

	public void setUniqueID(int id) {
		uniqueID = id;
	}

	public int getUniqueID() {
		return uniqueID;
	}

	public void setInitialDelay(int delay) {
		initialDelay = delay;
	}

	public int getInitialDelay() {
		return initialDelay;
	}

	/**
	 * Tells the host that the I/O setup (e.g. the delay) changed.
	 *
	 * @return false: no host is attached to acknowledge it
	 */
	public boolean ioChanged() {
		return false;
	}

	public void setSampleRate(float sampleRate) {
	}

	public void setBlockSizeAndSampleRate(int blockSize, float sampleRate) {
		setSampleRate(sampleRate);
	}

	public void suspend() {
	}

	public void resume() {
	}

	public void close() {
	}

	public int getGetTailSize() {
		return 0;
	}

	public abstract String getProductString();

	public abstract int getNumParams();

	public abstract String getParameterName(int index);

	public abstract String getParameterDisplay(int index);

	public abstract String getParameterLabel(int index);

	public abstract boolean string2Parameter(int index, String text);

	public abstract float getLadspaParameterMinValue(int index);

	public abstract float getLadspaParameterMaxValue(int index);

	public abstract int getLadspaParameterHints(int index);

	public abstract void processReplacing(float[][] inputs, float[][] outputs, int sampleFrames);
}
