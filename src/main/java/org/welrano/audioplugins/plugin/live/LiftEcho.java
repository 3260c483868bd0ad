/*
 * Echo plugin whose feedback loop pitch-shifts each repeat. The input is scaled by the global
 * level and summed in an unnormalized mixer with the loop return. The mix is the plugin output and
 * also, after the feedback level, the input of a delay. From the delay, audio goes through a pitch
 * shifter in a 2048-sample incarnation and a reblocking stage back into the mixer. Two value
 * bouncelets drive the shift ratio and, through an adder, the delay time. getGetTailSize estimates
 * how long the echoes take to fall below -60 dB.
 */
package org.welrano.audioplugins.plugin.live;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.macro.IncarnatedBouncelet;

/**
 * Echo effect where each repetition goes through a pitch shifter
 * in the feedback loop.
 */
public class LiftEcho extends PitchTechPlugin {
	
	public LiftEcho(long wrapper) {
		super(wrapper, "P£le", 0, false);
	}
	
	@Override
	public String getName() {
		return "Lift Echo";
	}

	@Override
	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p512.forSampleRate();
	}
	
	public int getGetTailSize() {
		// -60db
		double minSignal = AudioMath.dbToLevel(-60);
		
		// Count ~ Attenuation^x = amplitude
		// x = log(amplitude)/log(attenuation)
		
		double baseLevel = feedForward.inVolume.read(); 
		// Reads the live levels, so this needs createProcessingGraph to have run first.
		double attenuation = feedBack.inVolume.read();
		// Example, taking -60 dB as 0.001 amplitude: with both levels at 0.75,
		// ln(0.001/0.75)/ln(0.75) ≈ -6.62/-0.288 ≈ 23 repeats; at a 0.25 s delay value that is
		// about 5.75 s. A feedback level of 0 gives an infinite denominator, so the count is 0.
		double count = Math.log(minSignal / baseLevel) / Math.log(attenuation);
		
		// Echo decay time
		double time = count * this.delayAmount.inDouble.peek(); 
		// A negative count, from a global level already under the floor, or a result over a minute
		// is clamped, so the tail is between 0 and 60 seconds.
		if (time > 60) {
			// Max 1 minute
			time = 60;
		} else if (time < 0) {
			// A level already below the -60 dB floor leaves no tail
			time = 0;
		}
		
		// Seconds to samples: 5.75 s at 48000 Hz gives 276000, and the 60 s cap gives 2880000,
		// well within int.
		return (int) (time * AudioConfig.getSampleRate());
	}
	
	
	private PitchShiftOcean pitchShift;
	private Volume feedForward;
	private Volume feedBack;
	private Delay delay;
	
	private org.welrano.decklight.bouncelets.signal.values.Double pitchShiftRatio; 
	private org.welrano.decklight.bouncelets.signal.values.Double delayAmount; 
	private Add adder;
	
	private Mixer mixer;
	
	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		
		//---------------------
		// Parameters

		pitchShiftRatio = new org.welrano.decklight.bouncelets.signal.values.Double(
												"Pitch Shift", "Pitch Shift", 1.0, 0.625, 1.8);
		pitchShiftRatio.inDouble.setScaleType(ScaleType.LOG2);

		double baseDelay = 0.034829931972789115;
		delayAmount = new org.welrano.decklight.bouncelets.signal.values.Double(
										"Feedback Delay [s]", "Feedback Delay", 0.25, baseDelay, baseDelay + 1.0);
		
		adder = new Add();
		
		//---------------------
		// Mixers levels
		
		mixer = new Mixer();		
		
		feedForward = new Volume("Global Level", 0.75, 0, 1);
		// The 0.99 ceiling keeps ln(attenuation) strictly negative in the tail estimate, so each
		// repeat is quieter than the one before.
		feedBack = new Volume("Feedback Level", 0.75, 0, 0.99);		
		
		//--------------------
		// Engine
		
		delay = new Delay();
		pitchShift = new PitchShiftOcean();
		// The pitch shifter runs on its own 2048-sample block for the sample rate; blockSize below
		// brings its output back to the plugin's 512-sample block before it reaches the mixer.
		IncarnatedBouncelet incarnation = new IncarnatedBouncelet(pitchShift, PowerOf2.p2048.forSampleRate());
		BlockSize blockSize = new BlockSize();
		
		engine.addBouncelets(pitchShiftRatio, delayAmount, adder,				// Automation
							feedForward, mixer, feedBack,						// Output path
							delay, incarnation, blockSize); 					// Input path
		
		//-------------
		// Automation
		
		// Delay slider has range [baseDelay, baseDelay + 1.0]
		engine.connect(pitchShiftRatio.outDouble, pitchShift.inRatio);
		engine.connect(delayAmount.outDouble, adder.inValue1); 
		adder.inValue2.write(-baseDelay);
		// Subtracting baseDelay maps the slider's range onto a delay of 0 to 1 s; the default of
		// 0.25 becomes about 0.215.
		engine.connect(adder.outResult, delay.inDelay);

		// Global feed-forward level
		engine.connect(feedForward.outAudio, mixer.inAudio0);
		
		// Effect feedback level
		engine.connect(mixer.outAudio, feedBack.inAudio);
		engine.connect(feedBack.outAudio, delay.inAudio);
				
		//-------------
		// Signal path of the feedback loop
		
		engine.connect(delay.outAudio, incarnation.getInAudio(0));
		engine.connect(incarnation.getOutAudio(0), blockSize.inAudio);
		engine.connect(blockSize.outAudio, mixer.inAudio1);
		// Left unnormalized, so the two levels alone set the balance between input and loop
		// return.
		mixer.inNormalized.write(false);
		
		//------------
		// Block size and I/O
		
		blockSize.inBlockSize.write(getPreferredBlockSize());

		// The mixer output is both the plugin output and the start of the feedback path, so the
		// loop closes on the mixer.
		engine.setInOut(feedForward.inAudio, mixer.outAudio);
		
		//-------------
		// Reset
		
		// Prime the mixer ports with an empty wave so the feedback loop has initial data
		
		WaveData data = new WaveData(getNbChans(), getPreferredBlockSize().intValue());
		mixer.inAudio0.write(data);
		mixer.inAudio1.write(data);
		// Also placing the primed wave on the mixer output lets the feedback volume read data
		// before the mixer's first cycle.
		Port.transfer(mixer.inAudio0, mixer.outAudio);
	}

	@Override
	protected void registerParameters() {
		// Each of these ports belongs to objects built in createProcessingGraph.
		super.addParameter(pitchShiftRatio.inDouble);
		super.addParameter(delayAmount.inDouble);
		super.addParameter(feedBack.inVolume);
		super.addParameter(feedForward.inVolume);
	}
}
