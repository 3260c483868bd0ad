/*
 * Splits a two-channel spectrum into left, right, center and, when surround is on, rear outputs,
 * working bin by bin and layer by layer. cycle sizes the output to 3 or 4 channels of nbLayers
 * layers each, fills the reused source array, then runs quadize strength times per bin. Each pass
 * takes the sum or the difference of the pair, caps its power at the weaker side, and moves it
 * from left and right into center or rear. The split is decided on the src values and applied with
 * the same factors to the dst values.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.channels;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InInt;

public class StereoToQuad extends Bouncelet
{
    public InSpectrum inAudio = new InSpectrum(
        "in", "Input audio spectrum");

    public InBoolean inSurround = new InBoolean(true,
        "surround", "Enable surround (rear) channel", true);

    /**
     * Each quadize pass extracts again from whatever the previous pass left in left and right.
     */
    public InInt inStrength = new InInt(
        "strength", "Center channel strength", 1, 1, 8);


    public OutSpectrum outAudio = new OutSpectrum(
        "out", "Output audio spectrum");


    public StereoToQuad()
    {
        super("audio.effect.spectrum.channels.stereo2quad",
            "Decompose stereo sound into 4 channels (left, center, right, rear)");
        super.setSkillType(SkillType.ADVANCED);
        inSurround.setSkillType(SkillType.ADVANCED);
    }


    /**
     * Write target for the rear output when surround is off, so quadize runs unchanged.
     */
    private Cmplx dummy = new Cmplx();
    /**
     * Per audio channel buffer, reused across cycles and reallocated only when the channel or bin
     * count changes.
     */
    private Cmplx[][] source;
    private Cmplx srcWest  = new Cmplx();
    private Cmplx srcEast  = new Cmplx();
    private Cmplx srcNorth = new Cmplx();
    private Cmplx srcSouth = new Cmplx();


    @Override
    public void cycle()
    {
        boolean surround = inSurround.read().booleanValue();
        int nbChannels = (surround? 4 : 3);
        SpectrumData inSpec = inAudio.read();
        int strength = inStrength.read().intValue();

        outAudio.prepare(
            nbChannels * inSpec.nbLayers, inSpec.nbBins, inSpec.nbLayers,
            inSpec.hqxMode, inSpec.windowing);
        if(source == null
        || (source.length != inSpec.audioChannels())
        || (source[0].length != inSpec.nbBins))
            source = Cmplx.newArray(inSpec.audioChannels(), inSpec.nbBins);
        inSpec.fillSumByLayer(source);

        SpectrumData outSpec = outAudio.get();

        int nbLayers = inSpec.nbLayers;
        for(int layer = 0; layer < inSpec.nbLayers; layer++)
        {
            // Channel c of layer l sits at index nbLayers*c + l. The modulo wraps src1 to layer
            // when the input holds only nbLayers channels, so one channel feeds both sides.
            // Example: nbLayers 2 and layer 1 give src1 = 3 with four input channels, and 1 with
            // two.
            int src0 = nbLayers * 0  +  layer ;
            int src1 = (nbLayers * 1  +  layer) % inSpec.nbChannels;
            int dst0 = nbLayers * 0  +  layer;
            int dst1 = nbLayers * 1  +  layer;
            int dst2 = nbLayers * 2  +  layer;
            int dst3 = nbLayers * 3  +  layer;
            for(int i = 0; i < inSpec.nbBins; i++)
            {
                Cmplx dstWest  = outSpec.data[dst0][i];
                Cmplx dstEast  = outSpec.data[dst1][i];
                Cmplx dstNorth = outSpec.data[dst2][i];
                Cmplx dstSouth = (surround? outSpec.data[dst3][i] : dummy);
                srcWest.set(source[0][i]);
                // Dividing by nbLayers turns the channel index back into its audio channel row in
                // source.
                srcEast.set(source[src1 / nbLayers][i]);
                srcNorth.clear();
                srcSouth.clear();
                dstWest.set(inSpec.data[src0][i]);
                dstEast.set(inSpec.data[src1][i]);
                dstNorth.clear();
                dstSouth.clear();
                for(int k = 0; k < strength; k++)
                     quadize(dstWest, dstEast, dstNorth, dstSouth,
                        srcWest, srcEast, srcNorth, srcSouth,
                        surround);
            }
        }
    }


    private Cmplx srcFront = new Cmplx();
    private Cmplx srcRear  = new Cmplx();
    private Cmplx dstFront = new Cmplx();
    private Cmplx dstRear  = new Cmplx();


    /**
     * Example with real values L = 1 and R = 0.5: the sum 1.5 has power 2.25 and the difference
     * only 0.25, so the front branch caps the sum at power 0.25 with factor sqrt(0.25/2.25) = 1/3.
     * That moves 0.5 to center and leaves L = 0.5, R = 0.
     */
    private void quadize(
        Cmplx dstWest,  Cmplx dstEast,  Cmplx dstNorth, Cmplx dstSouth,
        Cmplx srcWest, Cmplx srcEast,  Cmplx srcNorth,  Cmplx srcSouth,
        boolean surround)
    {
        srcFront.sum(srcWest, srcEast);
        srcRear.dif(srcWest, srcEast);
        dstFront.sum(dstWest, dstEast);
        dstRear.dif(dstWest, dstEast);

        float pmLeft  = srcWest.powerMag();
        float pmRight = srcEast.powerMag();
        float pmFront = srcFront.powerMag();
        float pmRear  =  srcRear.powerMag();
        float pmCommon = (pmLeft < pmRight? pmLeft : pmRight);
        boolean isRear = pmRear > pmFront;

        // Equal powers take the front branch. Without surround, the difference part is dropped and
        // stays in left and right.
        if(isRear)
        {
            if(surround)
            {
                if(pmRear > pmCommon)
                {
                    // Reaching here means pmRear exceeds pmCommon, which is at least 0, so the
                    // division never sees zero. The square root turns the power ratio into an
                    // amplitude factor.
                    float correction = (float) Math.sqrt(pmCommon / pmRear);
                    srcRear.mul(correction);
                    dstRear.mul(correction);
                }
            }
            else
            {
                srcRear.clear();
                dstRear.clear();
            }
            srcFront.clear();
            dstFront.clear();
        }
        else
        {
            if(pmFront > pmCommon)
            {
                float correction = (float) Math.sqrt(pmCommon / pmFront);
                srcFront.mul(correction);
                dstFront.mul(correction);
            }
            srcRear.clear();
            dstRear.clear();
        }

        srcNorth.add(srcFront);
        srcWest.sub(srcFront);
        srcEast.sub(srcFront);
        dstNorth.add(dstFront);
        dstWest.sub(dstFront);
        dstEast.sub(dstFront);

        // The difference is L - R, so it is taken from the left and added back to the right.
        // Example: L = 1 and R = -1 give rear power 4, capped to 1, so south gets 1 and both sides
        // end at 0.
        if(surround)
        {
            srcSouth.add(srcRear);
            srcWest.sub(srcRear);
            srcEast.add(srcRear);
            dstSouth.add(dstRear);
            dstWest.sub(dstRear);
            dstEast.add(dstRear);
        }
    }
}
