package stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins for the device's media extractor and codec where Robolectric's shadows differ from a
 * device. Register with {@code @Config(shadows = {DeviceMedia.Extractor.class, DeviceMedia.Codec.class})}.
 */
public class DeviceMedia {

    /**
     * Robolectric's extractor leaves sample times out: a track registered with
     * ShadowMediaExtractor.addTrack is taken as 16-bit PCM at its format's rate and channel count, so
     * the read position gives the sample time and seekTo moves the read position.
     */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {

        private int track() {
            return ReflectionHelpers.getField(this, "selectedTrackIndex");
        }

        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private long bytesPerSecond() {
            MediaFormat format = getTrackFormat(track());
            return 2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        private int length() {
            List<?> tracks = ReflectionHelpers.getField(this, "tracks");
            byte[] data = ReflectionHelpers.getField(tracks.get(track()), "sampleData");
            return data.length;
        }

        @Implementation
        protected long getSampleTime() {
            int position = positions()[track()];
            // Time is the byte offset read as 16-bit PCM: 96000 bytes into a 48000 Hz stereo track
            // gives 500000 us.
            return position >= length() ? -1 : position * 1000000L / bytesPerSecond();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            long position = timeUs * bytesPerSecond() / 1000000L;
            // The mode is ignored, unlike a device's seek to a sync sample; the offset rounds down
            // to 4 bytes and stops at the track end.
            positions()[track()] = (int) Math.min(position - position % 4, length());
        }
    }

    /**
     * A device codec's dequeue calls do not answer to Thread.interrupt(); Robolectric's return "try
     * again later" for good once the calling thread has been interrupted.
     */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueInputBuffer(long timeoutUs) {
            boolean interrupted = Thread.interrupted();
            try {
                return super.native_dequeueInputBuffer(timeoutUs);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            boolean interrupted = Thread.interrupted();
            try {
                return super.native_dequeueOutputBuffer(info, timeoutUs);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
