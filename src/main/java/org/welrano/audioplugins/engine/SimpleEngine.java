package org.welrano.audioplugins.engine;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.CycleException;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Simple engine for running a processing graph on an external audio stream.
 * It hides the basics of common audio I/O adaptation; the number of channels
 * and the frame size are supplied at setup time.
 * 
 * Around the inner graph, it adds a bouncelet acting as the source, a block
 * size bouncelet plus a delay to reach the target latency plus a bouncelet
 * acting as the sink.
 */
public class SimpleEngine {

	/**
	 * Any negative value leaves the DelayTo stage out of setInOut().
	 */
	private final int sampleLatency;
	private final Decklight engine = new Decklight(true);

	private AudioSourceBouncelet audioSource;
	private BlockSize blockSize;
	private DelayTo delayTo;
	private AudioSinkBouncelet audioSink;
	
	
	/**
	 * @param sampleLatency -1 if no latency padding should be added
	 */
	public SimpleEngine(PowerOf2 blockSize, int sampleLatency) {
		this.sampleLatency = sampleLatency;
		AudioConfig.setBlockSize(blockSize);
	}

	
	
	//-----------------------------------------------------------
	// Graph
	//-----------------------------------------------------------
	
	
	public void addBouncelet(BounceletBase bouncelet) {
		// A single add or connect commits at once; addBouncelets commits once for the whole batch.
		engine.addBouncelet(bouncelet);
		engine.commit();
	}
	
	public void addBouncelets(BounceletBase... bouncelets) {
		for (BounceletBase bouncelet: bouncelets) {
			engine.addBouncelet(bouncelet);
		}
		engine.commit();
	}
	
	public <E> void connect(OutputPort<E> srcPort, InputPort<E> dstPort) {
		engine.addConnection(srcPort, dstPort);
		engine.commit();
	}

	/**
	 * Wires source -> inputPort and outputPort -> BlockSize -> optional DelayTo -> sink. Must run
	 * before setup(), which needs these stages.
	 */
	public void setInOut(InAudio inputPort, OutAudio outputPort) {

		
		//---------------------
		// Setup source

		audioSource = new AudioSourceBouncelet();
		addBouncelet(audioSource);			
		connect(audioSource.outAudio, inputPort);
		
		//--------------------
		// Adjust block size and latency
		
		blockSize = new BlockSize();
		addBouncelet(blockSize);
		connect(outputPort, blockSize.inAudio);
		OutputPort<WaveData> lastOut = blockSize.outAudio;
		
		if (sampleLatency >= 0) {
			delayTo = new DelayTo();
			addBouncelet(delayTo);
			// DelayTo reads this target when it creates its channel states, and adds only what the
			// upstream latency lacks.
			delayTo.inDelay.write(sampleLatency);
			connect(lastOut, delayTo.inAudio);
			lastOut = delayTo.outAudio;			
		}
		
		//-------------------
		// Setup sink
		
		audioSink = new AudioSinkBouncelet();
		addBouncelet(audioSink);
		connect(lastOut, audioSink.inAudio);
	}
	
	/**
	 * @param nbChans used to create the source
	 * @param frameSize used to create source and set block size
	 */
	public void setup(AudioSource source, AudioSink sink,
					int nbChans, int frameSize, boolean computeLatency) {

		//---------
		// Wiring
		
		if (audioSource == null) {
			// audioSource is only set by setInOut(), which also creates the sink and block size
			// stages.
			throw new IllegalStateException("Must call setInOut() first");
		}
		
		audioSource.setup(source, nbChans, frameSize);
		audioSink.setup(sink);
		// The output side is re-blocked to frameSize samples.
		blockSize.inBlockSize.write(PowerOf2.fromInt(frameSize));		
		engine.reset();

		//---------
		// Compute latency with a silent cycle
		
		if (computeLatency) {
			// One cycle runs with silence in and nothing out, so the stages run once without
			// reading the source or writing to the sink. The reset afterwards clears the state
			// that cycle left.
			audioSource.setPassThrough(true);
			audioSink.setPassThrough(true);			
			engine.cycleManual();
			
			audioSource.setPassThrough(false);
			audioSink.setPassThrough(false);
			engine.reset();
		}
	}

	/**
	 * Reset the signal path
	 */
	public void reset() {
		engine.reset();
	}

	
	/**
	 * Uses the first audio input port and the first audio output port of the bouncelet.
	 */
	public void buildFromSingleBouncelet(BounceletBase bouncelet) {
		addBouncelet(bouncelet);
		
		InAudio inputPort = getAudioInputPort(bouncelet, null);		
		if (inputPort == null) {
			throw new IllegalArgumentException("Bouncelet " + bouncelet
					+ " has no audio (WaveData) input port");
		}

		OutAudio outputPort = getAudioOutputPort(bouncelet, null);		
		if (outputPort == null) {
			throw new IllegalArgumentException("Bouncelet " + bouncelet
					+ " has no audio (WaveData) output port");
		}

		setInOut(inputPort, outputPort);
	}
	

	private InAudio getAudioInputPort(BounceletBase bouncelet, String name) {
		for (InputPort<?> port: bouncelet.getInputPorts()) {
			if (port instanceof InAudio) {
				InAudio inAudio = (InAudio) port;
				// A null name matches the first port of the right type.
				if ((name == null) || name.equals(port.getName())) {
					return inAudio;
				}
			}
		}
		return null;
	}

	private OutAudio getAudioOutputPort(BounceletBase bouncelet, String name) {
		for (OutputPort<?> port: bouncelet.getOutputPorts()) {
			if (port instanceof OutAudio) {
				OutAudio outAudio = (OutAudio) port;
				if ((name == null) || name.equals(port.getName())) {
					return outAudio;
				}
			}
		}
		return null;
	}

	
	
	//-----------------------------------------------------------
	// Signal Processing
	//-----------------------------------------------------------

	/**
	 * @return false if the stream is terminated 
	 */
	public boolean cycle() {
		if (audioSource.isTerminated() == false) {
			try {
				engine.cycleManual();				
			} catch (CycleException ex) {
				ex.printStackTrace();
				return false;
			}

			// Checked again because fillInput() may have ended the stream during this cycle.
			return (audioSource.isTerminated() == false);
		} else {
			return false;
		}
	}	
	
	public int getSampleLatency() {
		return audioSink.getFullMinLatency();
	}	

	public void dispose() {
		engine.dispose();
	}
}
