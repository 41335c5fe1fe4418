package app.audio.player;

// Notified when a track reaches its end and when a track is loaded
public interface PlayerListener {
    /**
     * Both methods receive null when reopening the finished track failed.
     */
    void onTrackEnded(String source);
    void onTrackLoaded(String source);
}
