package stubs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for the device's audio hardware, which Robolectric's AudioManager does not report: a
 * primary output of 48000 Hz with 256 frames per buffer.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class AudioHardware extends ShadowAudioSystem {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAMES_PER_BUFFER = 256;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        // Fixed at 48000, unlike a device, where the output hardware decides.
        return SAMPLE_RATE;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return FRAMES_PER_BUFFER;
    }
}
