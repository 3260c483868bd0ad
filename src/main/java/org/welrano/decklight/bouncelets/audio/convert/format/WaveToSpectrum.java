/*
 * Combines four inner parts into one macro node that turns a wave stream into a spectrum stream.
 * The window size and overlap factor are each held by a PowerOfTwo part, and PowerOf2Div combines
 * the two. Its result sets the block length of BlockSize, which cuts the incoming audio.
 * SplitWindows assembles those blocks into windows of the full window size, using the chosen
 * window type, and ForwardFFT transforms each window. Every input and output port the macro
 * exposes is a port of an inner part, so outside connections attach straight to those parts.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.signal.PowerOf2Div;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Convert wave audio into spectrum audio
 */
public class WaveToSpectrum extends MacroBouncelet {

    /**
     * Overlap factor part, default p4 and limited to p1 through p64; its output feeds the
     * divisor's second input and it is also exposed as a macro input.
     */
    private final PowerOfTwo overlap; // 4
    private final PowerOfTwo windowSize; // 2048
    private final PowerOf2Div divisor = new PowerOf2Div();
    private final BlockSize blockSize = new BlockSize();
    private final SplitWindows split = new SplitWindows();
    private final ForwardFFT forwFFT = new ForwardFFT();

    public WaveToSpectrum() {
        super("audio.convert.format.wave2spectrum", "Convert audio wave to audio spectrum");
        super.setSkillType(SkillType.ADVANCED);
        overlap = new PowerOfTwo("overlap", "Overlapping factor",
                PowerOf2.p4, PowerOf2.p1, PowerOf2.p64);
        // Window size part; its default and its p32 to p262144 range are scaled by
        // forSampleRate(), so the actual numbers depend on the sample rate.
        windowSize = new PowerOfTwo("blockSize", "Window size for the FFT",
                PowerOf2.p2048.forSampleRate(), PowerOf2.p32.forSampleRate(), PowerOf2.p262144.forSampleRate());
    }
    
    /**
     * Renames the macro's audio input, which is the BlockSize part's port rather than a port of
     * this class.
     */
    public void setInAudio(String name, String description) {
        blockSize.setInAudio(name, description);
    }
    
    public InAudio inAudio() { return blockSize.inAudio; }
    public OutSpectrum outSpectrum() { return forwFFT.outAudio; }
    public InPowerOf2 inOverlap() { return overlap.inData; }
    public InPowerOf2 inWindowSize() { return windowSize.inData; }
    public InWindowType inWindowType() { return split.inWindowType; }
    
    /**
     * Lists the six inner parts so the macro framework can manage them alongside the connections
     * below.
     */
    @Override
    public Bouncelet[] getParts() {
        return new Bouncelet[] {
                this.overlap, this.windowSize, this.divisor,
                this.blockSize,  this.split, this.forwFFT, };
    }

    @Override
    public void createInternalConnections(Connector connector) {
        connector.connect(windowSize.outData, divisor.inValue1);
        connector.connect(overlap.outData, divisor.inValue2);
        connector.connect(divisor.outResult, blockSize.inBlockSize);
        // SplitWindows gets the undivided window size, while BlockSize gets the divisor's result,
        // so blocks and windows can have different lengths.
        connector.connect(windowSize.outData, split.inWindowSize);
        connector.connect(blockSize.outAudio, split.inAudio);
        connector.connect(split.outAudio, forwFFT.inAudio);
    }

    /**
     * The order here is audio, overlap, window size, window type; it matches the accessor methods
     * above.
     */
    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        return new InputPort<?>[] { blockSize.inAudio, overlap.inData, windowSize.inData, split.inWindowType  };
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        return new OutputPort<?>[] { forwFFT.outAudio };
    }

}
