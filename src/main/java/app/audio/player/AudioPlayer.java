/*
 * Plays an audio file or URI: MediaExtractor pulls compressed samples, MediaCodec on a
 * DecodeThread decodes them, SoundProcessor filters the PCM, and the result goes to a stereo
 * 16-bit AudioTrack. openSource builds the extractor, codec, track and level Visualizer together,
 * and releaseResources tears them down. setDataSource, seekTo and reload stop the thread first and
 * then reopen. The thread starts only on play; at end of stream it reopens the source itself under
 * the player's lock, clears decodeThread and then tells the listener. Speed, pitch and volume live
 * in fields, so each openSource applies them to the new track.
 */
package app.audio.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayer {
    // Receives track ended and loaded events
    public PlayerListener listener = null;

    // Decodes tracks using a separate thread
    private DecodeThread decodeThread = null;

    // [ AUDIO PLAYER > INSTANCE VARIABLES ]

    private MediaExtractor mediaExtractor = null;
    /**
     * Null outside an open source: openSource creates extractor, codec and track in that order,
     * and releaseResources frees them in reverse.
     */
    private MediaCodec mediaCodec = null;
    private AudioTrack audioTrack = null;
    /**
     * Read from the chosen audio track's format. sampleRate also decides whether SoundProcessor
     * filters the PCM, which it does only at 44100.
     */
    private int sampleRate = 0, channelCount = 0;

    // The app context for decoding content URIs
    private Context context;

    private String dataSource = null;

    /**
     * Duration in seconds comes from the track's microseconds, so 180000000 gives 180.0. Volume,
     * speed and pitch carry over from track to track and are reapplied by each openSource.
     */
    private float duration = 0.0f /* seconds[s] */,  volume = 1.0f

            , speed = 1.0f

            , pitchCents = 0.0f /* cents */;

    // Visualizer elements

    private Visualizer.MeasurementPeakRms peakMeter = new Visualizer.MeasurementPeakRms();
    /**
     * Null when the track has no level meter; getVisualizerLevel then returns -120.
     */
    private Visualizer visualizer = null;
    /**
     * Scales the measured RMS in getVisualizerLevel.
     */
    private float gain = 1.0f;

    // Sound
    private SoundProcessor processor = new SoundProcessor();

    // [ AUDIO PLAYER > INNER CLASSES | THREAD > TASKS > DECODE ]

    // Feeds the decoder and writes the processed PCM to the audio track
    final class DecodeThread extends Thread {

        /**
         * Volatile because play, pause, stopDecoding and getPlaybackState read or change them from
         * threads other than the decoder.
         */
        volatile boolean running = true, paused = false;
        @Override
        public void run() {

            Log.e("CONSOLE", "TEST");

            ByteBuffer inputBuffer, outputBuffer;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (running) {
                // A paused thread polls once a second. play interrupts it so it wakes at once, and
                // an interrupt while still paused just loops back to sleep.
                while (paused) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // Keep waiting while paused
                    }
                }

                // Waits up to 1000 microseconds for a free input buffer. A negative index skips
                // feeding for this round and goes straight to draining output.
                int index = mediaCodec.dequeueInputBuffer(1000);

                if (index >= 0) {

                    inputBuffer = mediaCodec.getInputBuffer(index);

                    int size = mediaExtractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples, so an empty buffer
                    // flagged end-of-stream is queued. The decoder later returns that flag in
                    // bufferInfo on an output buffer.
                    if (size < 0) {
                        mediaCodec.queueInputBuffer(index, 0, 0, 0
                                , MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // The extractor's timestamp in microseconds travels with the buffer
                        // through the decoder.
                        mediaCodec.queueInputBuffer(index, 0, size
                                , mediaExtractor.getSampleTime(), 0);

                        // Progress position in sampled sequence
                        mediaExtractor.advance();
                    }
                }

                // Same 1000 microsecond wait on the output side; bufferInfo receives the size,
                // offset and flags of the returned buffer.
                index = mediaCodec.dequeueOutputBuffer(bufferInfo, 1000);

                // Any index other than the three info codes is a real output buffer. Its case
                // writes the audio and falls through to the shared break; the info codes write
                // nothing.
                switch (index) {
                    default:
                        outputBuffer = mediaCodec.getOutputBuffer(index);
                        // Copies the decoded bytes out so the codec buffer can be handed back.
                        // processPcm returns a new array that is always 16-bit stereo, matching
                        // the track built in openSource.
                        byte[] bytes = new byte[bufferInfo.size];
                        outputBuffer.get(bytes);
                        outputBuffer.clear();

                        bytes = processor.processPcm(bytes, bufferInfo.offset
                                , bufferInfo.offset + bufferInfo.size, sampleRate, channelCount);
                    /*# Play sound if there is any #*/audioTrack.write(bytes, 0, bytes.length);

                        // The buffer goes back to the codec only after the write. In stream mode
                        // the byte-array write blocks until the track takes the data, which paces
                        // this loop to playback speed.
                        mediaCodec.releaseOutputBuffer(index, false);
                    case MediaCodec.INFO_TRY_AGAIN_LATER     :
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: break;
                }

                // No more samples available, end the thread
                if (!((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0))
                    continue;

                // Under the player's lock, so that no call from the caller's thread meets the
                // codec and track half released or reopened
                synchronized (AudioPlayer.this) {
                    // Release for next track
                    releaseResources();

                    // Reopening leaves the same source ready at its start, so a later play begins
                    // again from zero. If reopening fails, dataSource becomes null.
                    openSource();

                    // Cleared so that play starts a new thread and getPlaybackState reports 0.
                    decodeThread = null;
                }
                // Inform observer(s) of end of playback period
                if (listener != null) {

                    // Called outside the lock, ended first and then loaded, with the source as it
                    // stands after the reopen, which is null if the reopen failed.
                    listener.onTrackEnded(dataSource);
                    listener.onTrackLoaded(dataSource);
                }

                // Leaves run, so the thread ends without touching the released codec again.
                break;
            }
        }
    }

    // [ AUDIO PLAYER > CONSTRUCTORS ]

    public AudioPlayer(Context context) {

        // Keep application context for content URIs
        this.context = context;
    }

    // [ AUDIO PLAYER > METHODS | MEDIA CONTROL ]

    // [ AUDIO PLAYER > METHODS | MEDIA CONTROL > FILE DECODER ]

    private void stopDecoding() {
        // Clearing both flags and interrupting lets both loops exit. join waits until the thread
        // stops using the codec before it is released. The thread clears decodeThread itself at
        // the track's end, under the lock, so a copy is used and the join waits outside the lock.
        DecodeThread thread = decodeThread;
        if (thread != null) {
            // Shut down decode thread
            synchronized (this) {
                thread.running = false;
                thread.paused = false;
                thread.interrupt();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            // Also cleared here, for a thread stopped before it reached its own end-of-stream
            // code.
            decodeThread = null;
        }

        // Runs even with no thread, because openSource leaves the codec and track open before play
        // is ever called.
        releaseResources();
    }

    /**
     * Returns true only when an audio track with one or two channels is found and its decoder has
     * started. An exception, no audio track, or more than two channels takes the failure path.
     */
    private boolean openSource() {
        try {
            mediaExtractor = new MediaExtractor();
            // These two URI schemes need the context to resolve; anything else is handed over as a
            // path or URL string.
            if (dataSource.startsWith("android.resource://") || dataSource.startsWith("content://"))
                mediaExtractor.setDataSource(context, Uri.parse(dataSource), null);
            else
                mediaExtractor.setDataSource(dataSource);

            String mime;
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {

                MediaFormat format = mediaExtractor.getTrackFormat(i);
                // Non-audio tracks are skipped, and mime also serves as the decoder type below.
                if (!(mime = format.getString(MediaFormat.KEY_MIME)).startsWith("audio"))
                    continue;

                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                // The first audio track decides. With more than two channels the search stops with
                // no codec, so openSource fails.
                if (channelCount > 2)
                    break;

                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                duration = format.getLong(MediaFormat.KEY_DURATION) / 1000000f;

                // Create a decoder to make raw samples
                mediaCodec = MediaCodec.createDecoderByType(mime);

                mediaCodec.configure(format, null, null, 0);
                // After this, readSampleData in the decode loop returns only this track's samples.
                mediaExtractor.selectTrack(i);

                mediaCodec.start();

                // Audio track size
                int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO
                        , AudioFormat.ENCODING_PCM_16BIT) * 8;
                // The buffer is eight times the minimum for stereo 16-bit at this rate. Output is
                // always stereo because processPcm widens mono to two channels. A new audio
                // session is generated, and the Visualizer attaches to it.
                audioTrack = new AudioTrack(new AudioAttributes.Builder().setLegacyStreamType(
                        AudioManager.STREAM_MUSIC).build(), new AudioFormat.Builder()

                        .setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(), size

                        , AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

                // Level meter on this track's audio session; without one (no RECORD_AUDIO on a
                // device) the track still opens and the level stays at -120
                try {
                    visualizer = new Visualizer(audioTrack.getAudioSessionId());
                    visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
                    visualizer.setEnabled(true);
                } catch (RuntimeException e) {
                    // A Visualizer that was built but failed to configure is released, so no
                    // half-set meter is kept.
                    if (visualizer != null) visualizer.release();
                    visualizer = null;
                }

                // Set audio player parameters
                applyPlaybackParams();
                audioTrack.setVolume(volume);

                // The track plays right away and stays silent until the decode thread writes to
                // it.
                audioTrack.play();

                break;
            }

            // The codec is non-null only if the loop reached a usable audio track.
            if (mediaCodec != null) {

                // Clears filter memory and jumps the mix to its end value, so a new source neither
                // ramps nor carries samples over from the last one.
                processor.reset(true);

                // Success
                return true;
            }
        } catch (Exception ex) {
        }
        // Failure; reset source and release resources
        dataSource = null;
        // releaseResources also frees any parts built before an exception.
        releaseResources();

        return false;
    }

    /**
     * The Visualizer goes first because it is bound to the track's session. Each member is nulled,
     * so a second call does nothing.
     */
    private void releaseResources() {

        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }

        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }

    private void applyPlaybackParams() {
        // PlaybackParams needs API 23. On older devices speed and pitch are only stored, and with
        // no track they are applied at the next openSource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioTrack != null) {
            // Converts cents into a frequency ratio (1200 cents per octave)
            float pitch = (float) Math.pow(2, 1.0 * pitchCents / 1200);
            // For example, 1200 cents gives 2.0, -1200 gives 0.5 and 600 gives about 1.414.
            PlaybackParams params = new PlaybackParams();
            params.setPitch(pitch);
            params.setSpeed(speed);
            audioTrack.setPlaybackParams(params);
        }
    }

    // [ AUDIO PLAYER > METHODS | SOUND ]

    public synchronized float getVisualizerLevel(int channel) {
        if (visualizer != null) {
            visualizer.getMeasurementPeakRms(peakMeter);

            // Fills the reused peakMeter with the latest measurement and scales its RMS by gain.
            return gain * peakMeter.mRms;
        } else {
            return -120.0f;
        }
    }

    // [ AUDIO PLAYER > METHODS | FUNCTIONS ]

    public void seekTo(float to) {

        // Stops the thread and reopens the source, so the seek starts from a fresh extractor;
        // playback does not resume until play is called.
        stopDecoding();
        if (openSource()) {

            if (mediaExtractor != null) {
                // Seconds to microseconds, so 12.5 gives 12500000.
                long target = (long) (to * 1000000);
                // Lands on the sync sample at or before the target, then advances one sample at a
                // time until it reaches the target or runs out.
                mediaExtractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                while (mediaExtractor.getSampleTime() < target) {
                    // Stop once no samples are left
                    if (!mediaExtractor.advance())
                        break;
                }
            }
        }
    }

    public void setProcessingEnabled(boolean enabled) {
        // While playing (state 1), the mix is left to ramp toward the new setting; otherwise it
        // jumps there at once. Filter memory is cleared in both cases.
        processor.setEnabled(enabled);

        // Snap the mix unless playback is running
        processor.reset(getPlaybackState() != 1);
    }

    public boolean isProcessingEnabled() {
        return processor.isEnabled();
    }

    // [ AUDIO PLAYER > METHODS | PLAYER CONTROL ]

    public boolean setDataSource(String dataSource) {
        // Stops and frees the current track before the new source replaces it.
        stopDecoding();

        this.dataSource = dataSource;
        // Passes on openSource's result; when that is false, the source is null again.
        return openSource();
    }

    public synchronized float getPosition() {
        // The extractor reports the next sample's time in microseconds, converted here to seconds.
        return mediaExtractor != null ? mediaExtractor.getSampleTime() / 1000000f : 0f;
    }

    public void setPitch(float pitch) {

        // Cents are limited to one octave either way. Values outside that range are ignored and
        // the old pitch stays.
        if (-1200.0 <= pitch && pitch <= 1200.0) {
            pitchCents = pitch;

            applyPlaybackParams();
        }
    }

    // Looping is not supported
    public void setLooping(boolean looping) {
    }

    public void release() {
        // Stops decoding and frees the meter, track, codec and extractor, then drops the
        // processor, meter holder and listener.
        stopDecoding();

        processor = null;
        peakMeter = null;
        listener = null;
    }

    public void setSpeed(float speed) {
        // Speed ranges from half to double; anything else is ignored.
        if (0.5 <= speed && speed <= 2.0) {
            this.speed = speed;

            applyPlaybackParams();
        }
    }

    public String getSource() {
        return dataSource;
    }

    public void setVolume(float volume) {
        // Values outside 0 to 1 are ignored. The value is stored even without a track, so
        // openSource can apply it later.
        if (0.0f <= volume && volume <= 1.0f) {
            this.volume = volume;
            if (audioTrack != null)
                audioTrack.setVolume(this.volume);
        }
    }

    /**
     * Returns an empty string without a source. Otherwise it returns JSON with title, album,
     * artist, genre and a Base64 cover image, using empty strings for missing tags.
     */
    public String getMetadataJson() {
        String title, album, artist, genre, image;

        if (dataSource == null || dataSource.isEmpty())
            return "";

        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            if (dataSource.startsWith("android.resource://") || dataSource.startsWith("content://"))
                metadataRetriever.setDataSource(context, Uri.parse(dataSource));
            else
                metadataRetriever.setDataSource(dataSource);
            byte[] picture = metadataRetriever.getEmbeddedPicture();
            // Base64.DEFAULT inserts line breaks into the encoded image.
            image = picture != null ? Base64.encodeToString(picture, Base64.DEFAULT) : "";
            String content;
            title = (content =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    ) != null ? content : "";
            album = (content =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                    ) != null ? content : "";
            artist = (content =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    ) != null ? content : "";
            genre = (content =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
                    ) != null ? content : "";
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage());
            // If opening or reading fails, each text field gets a placeholder and the image is
            // left empty.
            title = "Unknown Title";
            album = "Unknown Album";
            artist = "Unknown Artist";
            genre = "Unknown Genre";
            image = "";
        }
        try {
            // Released on both paths; a failure here is ignored because every value has already
            // been read.
            metadataRetriever.release();
        } catch (IOException ex) {
        }
        JSONObject json = new JSONObject();

        try {
            json.put("title", title);
            json.put("album", album);
            json.put("artist", artist);
            json.put("genre", genre);
            json.put("image", image);
        } catch (JSONException ex) {
            Log.e("CONSOLE", ex.getMessage());
        }

        return json.toString();
    }

    /**
     * Always 16-bit PCM, the encoding the track is built with.
     */
    public int getEncoding() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public synchronized void pause() {
        // Only sets the flag: the thread finishes its current step and then sleeps, and the audio
        // track itself is not paused.
        if (decodeThread != null)
            decodeThread.paused = true;
    }

    public float getPitch() {
        return pitchCents;
    }

    public synchronized void play() {
        // Nothing to play when no source was set or the last open failed.
        if (dataSource == null)
            return;

        if (decodeThread == null) {
            // Initialize decode thread
            decodeThread = new DecodeThread();
            // The thread relies on openSource having already prepared the codec, extractor and
            // track.
            decodeThread.start();
        }
        if (decodeThread != null) {
            decodeThread.paused = false;
            // The interrupt cuts short the one-second sleep of a paused thread.
            decodeThread.interrupt();
        }
    }

    public float getSpeed() {
        return speed;
    }

    // 0 = stopped, 1 = playing, 2 = paused
    public synchronized int getPlaybackState() {
        // Reads as stopped when no thread has started yet or the thread cleared itself at end of
        // stream.
        if (decodeThread != null && decodeThread.running)
            return decodeThread.paused ? 2 : 1;
        else
            return 0;
    }

    public void reload() {
        stopDecoding();
        if (dataSource != null) {
            // The listener hears "loaded" before the source is reopened.
            if (listener != null)
                listener.onTrackLoaded(dataSource);
            openSource();
        }
    }

    public float getDuration() {
        // Zero while nothing is open, even though the field keeps the last track's value.
        return mediaExtractor != null ? duration : 0f;
    }

    public float getVolume() {
        return volume;
    }
}
