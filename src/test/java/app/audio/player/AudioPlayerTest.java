/*
 * Robolectric tests for AudioPlayer. Tracks are served by a shadowed media extractor, and a test
 * decoder copies input to output unchanged, so the PCM written to the shadowed AudioTrack can be
 * compared byte for byte with the source tone. setUp registers the tone under a file path and a
 * content URI, installs a decoder gated by a semaphore, and collects every AudioTrack write.
 * playToTheEnd plays the track and idles the main looper until the end-of-track and loaded events
 * arrive. The tests cover playback state codes, position, range checks on volume, speed and pitch,
 * processing on and off, metadata JSON, and the visualizer level, including one setup where the
 * visualizer cannot start.
 */
package app.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceMedia;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMedia.Extractor.class, DeviceMedia.Codec.class})
public class AudioPlayerTest {
    static final String SONG = "/music/song.m4a";
    static final Uri CONTENT = Uri.parse("content://media/external/audio/1");
    // The source tone given to the extractor; with processing off it is also the exact output
    // expected.
    static final byte[] PCM = SoundProcessorTest.stereoTone(8192);

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Events come from the player while the test thread polls their count, so the list must allow
    // both at once.
    private final List<String> events = new CopyOnWriteArrayList<String>();
    // Starts with every permit, so the gate is open. After drainPermits each decode blocks on
    // acquire until the permits are released again.
    private final Semaphore codecGate = new Semaphore(Integer.MAX_VALUE);
    // Writes are appended under the lock that the test also holds when it resets or reads the
    // bytes.
    private final ShadowAudioTrack.OnAudioDataWrittenListener writes = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };
    private AudioPlayer player;

    @Before
    public void setUp() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/test", 44100, 2);
        // 2,000,000 microseconds, which getDuration reports as 2.0 seconds.
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), format, PCM);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), CONTENT, null), format, PCM);
        // Input and output buffers of 4096 bytes; after passing the gate, each input buffer is
        // copied unchanged to the output.
        ShadowMediaCodec.addDecoder("audio/test", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            codecGate.acquireUninterruptibly();
            codecGate.release();
            out.put(in);
        }));
        ShadowAudioTrack.addAudioDataListener(writes);
        player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.listener = new PlayerListener() {
            public void onTrackEnded(String url) { events.add("eof " + url); }
            public void onTrackLoaded(String url) { events.add("stop " + url); }
        };
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(writes);
        player.release();
    }

    private byte[] playToTheEnd() throws InterruptedException {
        synchronized (written) {
            written.reset();
        }
        events.clear();
        player.play();
        // Waits up to 500 × 10 ms, about 5 seconds, idling the main looper so that callbacks
        // posted there run, then requires exactly eof followed by stop.
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("eof " + SONG, "stop " + SONG), events);
        synchronized (written) {
            return written.toByteArray();
        }
    }

    @Test
    public void openedTrackPlaysToTheEndThenReportsEofAndStop() throws Exception {
        assertTrue(player.setDataSource(SONG));
        assertEquals(2.0f, player.getDuration(), 0.001f);
        assertArrayEquals(PCM, playToTheEnd());
        // 0 is the stopped state; the second play shows the track was loaded again after the end.
        assertEquals(0, player.getPlaybackState());
        // the track is loaded again, ready for the next play
        assertArrayEquals(PCM, playToTheEnd());
    }

    @Test
    public void pausePlayLocateAndStop() throws Exception {
        player.setDataSource(SONG);
        // Closing the gate keeps playback from ending while the states are checked: 1 playing, 2
        // paused.
        codecGate.drainPermits();
        player.play();
        assertEquals(1, player.getPlaybackState());
        player.pause();
        assertEquals(2, player.getPlaybackState());
        player.play();
        assertEquals(1, player.getPlaybackState());
        // Reopens the gate so the blocked decoder can go on.
        codecGate.release(Integer.MAX_VALUE);

        // Seeking leaves the player stopped at 0.1 s; reload reports one stop event and resets the
        // position to 0.
        player.seekTo(0.1f);
        assertEquals(0, player.getPlaybackState());
        assertEquals(0.1f, player.getPosition(), 0.001f);
        events.clear();
        player.reload();
        assertEquals(Arrays.asList("stop " + SONG), events);
        assertEquals(0f, player.getPosition(), 0.001f);
    }

    @Test
    public void volumeSpeedAndPitchKeepOnlyValuesInRange() {
        player.setDataSource(SONG);
        player.setVolume(0.25f);
        // Out-of-range values are ignored: volume 1.5, speed 2.5 and pitch 1300 leave 0.25, 0.5
        // and -1200 in place.
        player.setVolume(1.5f);
        assertEquals(0.25f, player.getVolume(), 0f);
        player.setDataSource(SONG); // a new track plays at the volume set
        // Reads the new AudioTrack's private left volume by reflection to check that the stored
        // volume was applied to it.
        assertEquals(0.25f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "audioTrack"), "mLeftVolume"), 0f);
        player.setSpeed(0.5f);
        player.setSpeed(2.5f);
        assertEquals(0.5f, player.getSpeed(), 0f);
        player.setPitch(-1200f);
        player.setPitch(1300f);
        assertEquals(-1200f, player.getPitch(), 0f);
    }

    @Test
    public void vocalCancelChangesThePcmWrittenUntilTurnedOff() throws Exception {
        player.setDataSource(SONG);
        player.setProcessingEnabled(true);
        // Processing on must change the written PCM, and turning it off must give back the exact
        // source.
        assertFalse(Arrays.equals(PCM, playToTheEnd()));
        player.setProcessingEnabled(false);
        assertArrayEquals(PCM, playToTheEnd());
    }

    @Test
    public void fileWithoutAudioIsRefusedAndTagsComeAsJson() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video.mp4"), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[16]);
        // A file with only a video track is refused, and with no track open the metadata is an
        // empty string.
        assertFalse(player.setDataSource("/video.mp4"));
        assertEquals("", player.getMetadataJson());

        assertTrue(player.setDataSource(CONTENT.toString()));
        // The tag is registered after the track is opened, so the test expects tags to be read
        // when getMetadataJson is called.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), CONTENT), MediaMetadataRetriever.METADATA_KEY_TITLE, "Take");
        assertEquals("Take", new JSONObject(player.getMetadataJson()).getString("title"));

        player.setDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        JSONObject tags = new JSONObject(player.getMetadataJson());
        assertEquals("Song", tags.getString("title"));
        assertEquals("Band", tags.getString("artist"));
        // Tags that are not set come back as empty strings, not as missing keys.
        assertEquals("", tags.getString("album"));
        assertEquals("", tags.getString("genre"));
    }

    @Test
    public void levelComesFromTheVisualizerOfTheOpenTrack() {
        // -120 is the value reported when no track is open.
        assertEquals(-120f, player.getVisualizerLevel(0), 0f);
        player.setDataSource(SONG);
        Visualizer visualizer = ReflectionHelpers.getField(player, "visualizer");
        // The shadow source reports peak -300 and rms -600, and the level must equal the rms
        // value, not the peak.
        Shadows.shadowOf(visualizer).setSource(new org.robolectric.shadows.ShadowVisualizer.VisualizerSource() {
            @Override
            public int getPeakRms(Visualizer.MeasurementPeakRms measurement) {
                measurement.mPeak = -300;
                measurement.mRms = -600;
                return Visualizer.SUCCESS;
            }
        });
        assertEquals(-600f, player.getVisualizerLevel(0), 0f);
    }

    /** A Visualizer as on a device where RECORD_AUDIO is not granted: its engine refuses to start. */
    @Implements(Visualizer.class)
    public static class RefusedVisualizer extends ShadowVisualizer {
        /**
         * Returning an error code from setup makes constructing a Visualizer fail.
         */
        @Implementation
        protected int native_setup(Object weakSelf, int audioSession, int[] id, Parcel attributionSource) {
            return Visualizer.ERROR_INVALID_OPERATION;
        }
    }

    @Test
    @Config(shadows = RefusedVisualizer.class)
    public void trackOpensWithoutAVisualizerAndTheLevelStaysAtTheFloor() {
        // The track still opens, and the level stays at the -120 floor because there is no
        // visualizer.
        assertTrue(player.setDataSource(SONG));
        assertEquals(-120f, player.getVisualizerLevel(0), 0f);
    }
}
