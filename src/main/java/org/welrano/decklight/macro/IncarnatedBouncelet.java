/*
 * Wraps a spectrum bouncelet so it takes and gives audio waves. The constructor builds, for each
 * InSpectrum input, a chain of BlockSize, SplitWindows and ForwardFFT, and for each OutSpectrum
 * output a SpectrumToWave, gathering every part, including the inner bouncelet or its own parts,
 * into one list. createInternalConnections then wires these chains by matching list indices. The
 * macro exposes the chain ends together with the inner ports that are not spectra.
 */
package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Runs a spectrum bouncelet on waves: each spectrum input gets a short-time Fourier analysis
 * (hop blocks, analysis window, FFT) and each spectrum output an overlap-add synthesis. A
 * PowerOf2 output of the inner bouncelet named "zeroPadding" sets the padding of the analysis
 * FFTs. Latency is window size minus hop.
 */
public class IncarnatedBouncelet extends MacroBouncelet {

	private final BounceletBase inner;
	private final List<Bouncelet> parts = new ArrayList<Bouncelet>();
	private final List<InSpectrum> innerInputs = new ArrayList<InSpectrum>();
	private final List<OutSpectrum> innerOutputs = new ArrayList<OutSpectrum>();
	private final List<BlockSize> hopBlocks = new ArrayList<BlockSize>();
	private final List<SplitWindows> splits = new ArrayList<SplitWindows>();
	private final List<ForwardFFT> analyses = new ArrayList<ForwardFFT>();
	private final List<SpectrumToWave> syntheses = new ArrayList<SpectrumToWave>();

	public IncarnatedBouncelet(BounceletBase inner, PowerOf2 windowSize) {
		this(inner, windowSize, WindowType.Hann, WindowType.Hann, PowerOf2.p4);
	}

	public IncarnatedBouncelet(BounceletBase inner, PowerOf2 windowSize, WindowType analysis,
			WindowType synthesis, PowerOf2 overlap) {
		super("macro.incarnated", "Spectrum bouncelet on audio waves");
		this.inner = inner;
		// Hop is the window size divided by the overlap; example: window 2048 (2^11) with overlap
		// 4 (2^2) gives 2^9 = 512 frames.
		PowerOf2 hop = PowerOf2.fromPowerOf2(windowSize.getLog2() - overlap.getLog2());
		// Index i in innerInputs, hopBlocks, splits and analyses always belongs to the same
		// spectrum input.
		for (InputPort<?> port : inner.getInputPorts()) {
			if (port instanceof InSpectrum) {
				innerInputs.add((InSpectrum) port);
				BlockSize blockSize = new BlockSize();
				blockSize.inBlockSize.write(hop);
				SplitWindows split = new SplitWindows();
				split.inWindowSize.write(windowSize);
				split.inWindowType.write(analysis);
				ForwardFFT forwFFT = new ForwardFFT();
				hopBlocks.add(blockSize);
				splits.add(split);
				analyses.add(forwFFT);
				parts.addAll(Arrays.asList(blockSize, split, forwFFT));
			}
		}
		// A macro inner contributes its own parts rather than itself.
		if (inner instanceof MacroBouncelet) {
			parts.addAll(Arrays.asList(((MacroBouncelet) inner).getParts()));
		} else {
			parts.add((Bouncelet) inner);
		}
		for (OutputPort<?> port : inner.getOutputPorts()) {
			if (port instanceof OutSpectrum) {
				innerOutputs.add((OutSpectrum) port);
				SpectrumToWave spectrum2wave = new SpectrumToWave();
				spectrum2wave.inWindow().write(synthesis);
				syntheses.add(spectrum2wave);
				// Each synthesis is itself a macro, so its parts are added here.
				parts.addAll(Arrays.asList(spectrum2wave.getParts()));
			}
		}
	}

	public InAudio getInAudio(int index) {
		// Index follows the order of the inner InSpectrum ports.
		return hopBlocks.get(index).inAudio;
	}

	public OutAudio getOutAudio(int index) {
		return syntheses.get(index).outAudio();
	}

	@Override
	public Bouncelet[] getParts() {
		return parts.toArray(new Bouncelet[0]);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void createInternalConnections(Connector connector) {
		for (int i = 0; i < innerInputs.size(); i++) {
			// Per input: hop blocks into window split, split into FFT, FFT into the inner spectrum
			// port.
			connector.connect(hopBlocks.get(i).outAudio, splits.get(i).inAudio);
			connector.connect(splits.get(i).outAudio, analyses.get(i).inAudio);
			connector.connect(analyses.get(i).outAudio, innerInputs.get(i));
		}
		if (inner instanceof MacroBouncelet) {
			((MacroBouncelet) inner).createInternalConnections(connector);
		}
		// Each inner spectrum output feeds its synthesis, whose own internal links are made here
		// too.
		for (int i = 0; i < innerOutputs.size(); i++) {
			connector.connect(innerOutputs.get(i), syntheses.get(i).inSpectrum());
			syntheses.get(i).createInternalConnections(connector);
		}
		for (OutputPort<?> port : inner.getOutputPorts()) {
			// A matching port feeds the zero padding of every analysis FFT.
			if (port.getDataType() == PowerOf2.class && port.getName().equals("zeroPadding")) {
				for (ForwardFFT forwFFT : analyses) {
					connector.connect((OutputPort<PowerOf2>) port, forwFFT.inZeroPadding);
				}
			}
		}
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Audio inputs come first, in spectrum-input order, then the inner non-spectrum inputs.
		List<InputPort<?>> result = new ArrayList<InputPort<?>>();
		for (BlockSize blockSize : hopBlocks) {
			result.add(blockSize.inAudio);
		}
		for (InputPort<?> port : inner.getInputPorts()) {
			if (!(port instanceof InSpectrum)) {
				result.add(port);
			}
		}
		return result.toArray(new InputPort<?>[0]);
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		// Audio outputs come first, in spectrum-output order, then the inner non-spectrum outputs.
		List<OutputPort<?>> result = new ArrayList<OutputPort<?>>();
		for (SpectrumToWave spectrum2wave : syntheses) {
			result.add(spectrum2wave.outAudio());
		}
		for (OutputPort<?> port : inner.getOutputPorts()) {
			if (!(port instanceof OutSpectrum)) {
				result.add(port);
			}
		}
		return result.toArray(new OutputPort<?>[0]);
	}
}
