/*
 * Filters 16-bit PCM frames through cascaded filter sections per channel and blends the result
 * with the dry input by a mix value that ramps between 0 and 1. processPcm unpacks little-endian
 * samples (mono is copied to both sides), runs each frame through processSample when the rate is
 * 44100, and packs a rounded, clamped stereo 16-bit result. setEnabled only sets the ramp
 * direction; reset clears filter memory and, when asked, jumps the mix to its end value. Filter
 * memory persists between calls, so one instance carries state from buffer to buffer.
 */
package app.audio.player;

public class SoundProcessor {
    // Sound variables
    private double inputLeft, inputRight, outputLeft, outputRight, mix;
    /**
     * The target the mix ramps toward; mix itself holds the current blend.
     */
    private boolean enabled;
    private double mixStep;
    /**
     * Eight rows of two values. Rows 0-3 use the first coefficient pair and rows 4-7 the second;
     * even rows are left and odd rows right. stageA keeps its state in stateB, and stageB keeps
     * its state in stateA.
     */
    private double[][] stateA, stateB;
    /**
     * coefA and coefB belong to stageB, coefC and coefD to stageA. offset/2 picks the first
     * section's coefficient and offset/2 + 1 the second's.
     */
    private double[] coefA, coefB, coefC, coefD;
    /**
     * crossGain scales the input of the cross paths; sideGain scales the stageA output added on
     * each side.
     */
    private double crossGain, sideGain;

    /**
     * Starts disabled with the mix at 0, so output equals input until the processor is enabled.
     */
    public SoundProcessor() {
        enabled = false;
        mix = 0.0;
        mixStep = -0.015625;
        stateA = new double[8][2];
        stateB = new double[8][2];

        coefA = new double[] {0.02813720703125, 0.0283203125
            , 0.45050048828125, 0.50372314453125};

        coefB = new double[] {-1.82373046875, -0.76116943359375
            , -1.5189208984375, -0.703857421875};

        coefC = new double[] {0.03570556640625, 0.03607177734375
            , 0.5506591796875, 0.623779296875};

        coefD = new double[] {-1.8172607421875, -0.75994873046875
            , -1.367431640625, -0.64154052734375};

        crossGain = 0.9399999976158142;
        sideGain = 0.3799999952316284;
    }

    // Two cascaded filter sections on the state rows offset and offset + 2
    private double stageA(int offset, double sample) {
        double state, coef, acc, sin;

        state = stateB[offset + 0][0];
        coef = coefC[offset / 2];
        // Slot [0] of a row is updated from the new input, and slot [1] keeps the last output. For
        // example, offset 5 uses rows 5 and 7 with coefC[2] and coefC[3].
        acc = coef * state + stateB[offset + 0][1];
        stateB[offset + 0][1] = acc;
        sin = sample - acc + coefD[offset / 2] * state;
        stateB[offset + 0][0] = coef * sin + state;

        state = stateB[offset + 2][0];
        coef = coefC[offset / 2 + 1];
        acc = coef * state + stateB[offset + 2][1];
        stateB[offset + 2][1] = acc;
        // The second section takes the first section's new value sin, not the raw sample.
        sin = sin - acc + coefD[offset / 2 + 1] * state;
        stateB[offset + 2][0] = coef * sin + state;
        return sin;
    }

    // Second section is fed from the first section's stored value
    private double stageB(int offset, double sample) {
        double state, coef, first, acc;

        state = stateA[offset + 0][0];
        coef = coefA[offset / 2];
        first = coef * state + stateA[offset + 0][1];
        stateA[offset + 0][1] = first;
        // The first section's output comes from its state before the update, and the second
        // section runs on that output.
        stateA[offset + 0][0] = (sample - first + coefB[offset / 2] * state) * coef + state;

        state = stateA[offset + 2][0];
        coef = coefA[offset / 2 + 1];
        acc = coef * state + stateA[offset + 2][1];
        stateA[offset + 2][1] = acc;
        stateA[offset + 2][0] = (first - acc + coefB[offset / 2 + 1] * state) * coef + state;
        // acc is built only from state held before this frame, so the current sample shows up only
        // in later outputs.
        return acc;
    }

    private void resetState() {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 2; j++)
                stateA[i][j] = 0.0;

        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 2; j++)
                stateB[i][j] = 0.0;
    }

    private void setTarget(boolean target) {
        // 1.0 / 64.0
        mixStep = target ? 0.015625 : -0.015625;
        enabled = target;
    }

    private boolean isActive() {
        return enabled;
    }

    private void updateMix() {
        // Each frame moves the mix by half the step, plus or minus 1/128, so going from 0 to 1
        // takes 128 frames, about 2.9 ms at 44100 Hz.
        double change = mix + mixStep * 0.5;
        // Clamped to [0, 1]: from 0.99 a step of +1/128 gives 0.9978125, and the next step clamps
        // to 1.0.
        mix = change > 1.0 ? 1.0 : (change < 0.0 ? 0.0 : change);
    }

    private void snapMix() {
        mix = enabled ? 1.0 : 0.0;
    }

    private void processSample() {
        // The ramp advances once per frame, before filtering.
        updateMix();

        double leftB = stageB(0, inputLeft);
        double leftA = stageA(4, inputLeft);
        // Left cross path: stageA on rows 0 and 2, scaled by crossGain, then stageB on rows 4 and
        // 6.
        double leftCross = stageB(4, crossGain * stageA(0, inputLeft));

        double rightB = stageB(1, inputRight);
        double rightA = stageA(5, inputRight);
        // cross is the left cross path minus the right one; the left output adds it and the right
        // output subtracts it.
        double cross = leftCross - stageB(5, crossGain * stageA(1, inputRight));

        // Mix with dry signal
        outputLeft = (leftB + leftA * sideGain + cross) * mix + (1.0 - mix) * inputLeft;

        // The right channel takes the cross term with the opposite sample, as its mirror image.
        outputRight = (-cross + (rightB + sideGain * rightA)) * mix + (1.0 - mix) * inputRight;
    }

    public void reset(boolean snap) {
        // Filter memory is always cleared; the mix jumps only when snap is true and otherwise
        // keeps ramping.
        resetState();
        if (snap)
            snapMix();
    }

    public boolean isEnabled() {
        return isActive();
    }

    public byte[] processPcm(byte[] input, int begin, int end, int sampleRate, int channels) {
        // Only end is capped at the array length. Stereo input keeps its byte count and mono input
        // doubles it, so 1000 mono bytes become 2000 stereo bytes.
        if (end > input.length)
            end = input.length;
        // Output is always 16-bit stereo
        byte[] bytes = new byte[(end - begin) * (channels == 2 ? 1 : 2)];

        int index = 0;
        for (int i = begin; i < end; ) {
            short left, right;
            if (channels == 2) {
                // Little-endian: the low byte is masked to stop sign extension, and the shifted
                // high byte carries the sign, so bytes 0x10, 0xFF give 0xFF10, which is -240.
                left = (short) (input[i + 1] << 8 | (input[i + 0] & 0xFF));
                right = (short) (input[i + 3] << 8 | (input[i + 2] & 0xFF));
                i += 4;
            } else {
                left = right = (short) (input[i + 1] << 8 | (input[i + 0] & 0xFF)); // mono
                i += 2;
            }

            int sample;
            // Only 44100 Hz input is filtered; other rates pass through unchanged
            if (sampleRate == 44100) {
                inputLeft = left;
                inputRight = right;
                processSample();
                // Rounded half away from zero and clamped to 16 bits: 1000.6 gives 1001, -1000.6
                // gives -1001 and 40000.0 gives 32767.
                if (outputLeft > 0) {
                    sample = outputLeft > Short.MAX_VALUE ? Short.MAX_VALUE : (short) ((outputLeft) + 0.5);
                    bytes[index + 0] = (byte) (sample & 0xFF);
                    bytes[index + 1] = (byte) ((sample >> 8) & 0xFF);
                } else {
                    sample = outputLeft < Short.MIN_VALUE ? Short.MIN_VALUE : (short) ((outputLeft) - 0.5);
                    bytes[index + 0] = (byte) (sample & 0xFF);
                    bytes[index + 1] = (byte) ((sample >> 8) & 0xFF);
                }
                if (outputRight > 0) {
                    sample = outputRight > Short.MAX_VALUE ? Short.MAX_VALUE : (short) ((outputRight) + 0.5);
                    bytes[index + 2] = (byte) (sample & 0xFF);
                    bytes[index + 3] = (byte) ((sample >> 8) & 0xFF);
                } else {
                    sample = outputRight < Short.MIN_VALUE ? Short.MIN_VALUE : (short) ((outputRight) - 0.5);
                    bytes[index + 2] = (byte) (sample & 0xFF);
                    bytes[index + 3] = (byte) ((sample >> 8) & 0xFF);
                }
            } else {

                // Other rates copy samples unchanged, so neither the mix ramp nor the filter state
                // advances.
                bytes[index + 0] = (byte) (left & 0xFF);
                bytes[index + 1] = (byte) ((left >> 8) & 0xFF);
                bytes[index + 2] = (byte) (right & 0xFF);
                bytes[index + 3] = (byte) ((right >> 8) & 0xFF);
            }
            // Each output frame takes four bytes, whatever the input channel count.
            index += 4;
        }

        return bytes;
    }

    public void setEnabled(boolean enabled) {
        // Takes effect through the mix ramp as frames are processed, or at once after reset(true).
        setTarget(enabled);
    }
}
