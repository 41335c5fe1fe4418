/*
 * Checks the stereo vocal-cancel pass of SoundProcessor on 16-bit PCM. Output must match the input
 * byte for byte while the processor is disabled, and also when enabled at any rate but 44100. At
 * 44100 with the processor enabled, the output must change. Swapping the left and right channels
 * of the input must give exactly the swapped output.
 */
package app.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class SoundProcessorTest {

    /** 16-bit stereo PCM: a left-heavy tone, so removing the centre changes it. */
    static byte[] stereoTone(int frames) {
        // Each frame is four bytes, a left and then a right sample, so 2048 frames give 8192
        // bytes.
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Only the left channel has the extra 0.31 component, so the channels differ. The peak
            // stays within 11000, well inside the short range.
            short left = (short) (8000 * Math.sin(i * 0.05) + 3000 * Math.sin(i * 0.31));
            short right = (short) (8000 * Math.sin(i * 0.05));
            // Each sample is stored with its low byte first.
            pcm[i * 4] = (byte) left;
            pcm[i * 4 + 1] = (byte) (left >> 8);
            pcm[i * 4 + 2] = (byte) right;
            pcm[i * 4 + 3] = (byte) (right >> 8);
        }
        return pcm;
    }

    @Test
    public void vocalCancelWorksOnlyWhenEnabledAndOnlyAt44100() {
        byte[] pcm = stereoTone(2048);
        SoundProcessor processor = new SoundProcessor();

        // A new processor starts disabled, so the bytes pass through unchanged.
        assertArrayEquals(pcm, processor.processPcm(pcm, 0, pcm.length, 44100, 2));

        processor.setEnabled(true);
        assertArrayEquals(pcm, processor.processPcm(pcm, 0, pcm.length, 48000, 2));
        byte[] cancelled = processor.processPcm(pcm, 0, pcm.length, 44100, 2);
        assertFalse(Arrays.equals(pcm, cancelled));
    }

    @Test
    public void swappedChannelsGiveTheSwappedOutput() {
        byte[] pcm = stereoTone(2048), swapped = new byte[pcm.length], expected = new byte[pcm.length];
        // A second processor is used so that no state left by the first run can affect the
        // mirrored run.
        SoundProcessor processor = new SoundProcessor(), mirror = new SoundProcessor();
        processor.setEnabled(true);
        mirror.setEnabled(true);
        byte[] out = processor.processPcm(pcm, 0, pcm.length, 44100, 2);
        for (int i = 0; i < pcm.length; i++) {
            // The expression i ^ 2 exchanges bytes 0 and 2, and bytes 1 and 3, of every frame.
            // That swaps the left and right samples while keeping each sample's byte order.
            swapped[i ^ 2] = pcm[i];
            expected[i ^ 2] = out[i];
        }
        assertArrayEquals(expected, mirror.processPcm(swapped, 0, swapped.length, 44100, 2));
    }
}
