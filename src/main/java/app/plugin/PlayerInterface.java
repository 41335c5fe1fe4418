/*
 * Exposes a "player" object over an AudioPlayer. JavaScript calls map onto player methods, some
 * under other names: ccancel controls processing, output controls looping, channels returns the
 * encoding and stop reloads. The inner listener reports onTrackEnded as "eof" and onTrackLoaded as
 * "stop" through runScript. release detaches the listener before releasing the player and nulls
 * it; after that, the getters that check for null return 0 or do nothing.
 */
package app.plugin;

import android.webkit.JavascriptInterface;

import app.audio.player.AudioPlayer;
import app.audio.player.PlayerListener;

public class PlayerInterface
	extends JsBridge
{
	private class PlayerEventListener
		implements PlayerListener
	{
		@Override
		public void onTrackEnded(String url_)
		{
			runScript(getName() + '\f' + "eof" + '\f' + url_);
		}



		@Override
		public void onTrackLoaded(String url_)
		{
			runScript(getName() + '\f' + "stop" + '\f' + url_);
		}
	}



	private AudioPlayer player = null;



	public PlayerInterface(BaseBridge host_)
	{
		super(host_);

		player = new AudioPlayer(getContext());
		player.listener = new PlayerEventListener();
	}



	@Override
	public void release()
	{
		player.listener = null;
		player.release();
		player = null;
	}



	@Override
	public String getName()
	{
		return "player";
	}



	@JavascriptInterface
	public void ccancel(boolean data_)
	{
		// Toggles the player's processing; the read form returns its current state.
		player.setProcessingEnabled(data_);
	}

	@JavascriptInterface
	public boolean ccancel()
	{
		return player.isProcessingEnabled();
	}



	@JavascriptInterface
	public int channels()
	{
		// Returns the player's encoding value as is.
		return player.getEncoding();
	}



	@JavascriptInterface
	public String file()
	{
		// Returns "" instead of null when no source is set.
		return (player.getSource() != null) ? player.getSource() : "";
	}



	@JavascriptInterface
	public String getMetaDataForSong()
	{
		return player.getMetadataJson();
	}



	@JavascriptInterface
	public void locate(float data_)
	{
		if (player != null) player.seekTo(data_);
	}

	@JavascriptInterface
	public boolean open(String data_)
	{
		return player.setDataSource(data_);
	}



	@JavascriptInterface
	public void output(boolean data_)
	{
		// Sets looping on the player.
		player.setLooping(data_);
	}

	@JavascriptInterface
	public void pause()
	{
		if (player != null) player.pause();
	}

	@JavascriptInterface
	public float peakpower(int data_)
	{
		// The argument is passed unchanged to the visualizer level query.
		return player.getVisualizerLevel(data_);
	}

	@JavascriptInterface
	public float pitch()
	{
		return player.getPitch();
	}

	@JavascriptInterface
	public float pitch(float data_)
	{
		// Returns the pitch read back from the player after setting it, not the argument.
		player.setPitch(data_);
		return player.getPitch();
	}

	@JavascriptInterface
	public void play()
	{
		if (player != null) player.play();
	}

	@JavascriptInterface
	public float speed()
	{
		return (player != null) ? player.getSpeed() : 0.0f;
	}

	@JavascriptInterface
	public float speed(float data_)
	{
		player.setSpeed(data_);
		return player.getSpeed();
	}

	@JavascriptInterface
	public int status()
	{
		// Returns 0 once the player has been released.
		return (player != null) ? player.getPlaybackState() : 0;
	}



	@JavascriptInterface
	public void stop()
	{
		// Stop is carried out by reloading the current source.
		if (player != null) player.reload();
	}

	@JavascriptInterface
	public float time()
	{
		return (player != null) ? player.getPosition() : 0.0f;
	}

	@JavascriptInterface
	public float totaltime()
	{
		return player.getDuration();
	}



	@JavascriptInterface
	public float volume()
	{
		return (player != null) ? player.getVolume() : 0.0f;
	}

	@JavascriptInterface
	public float volume(float data_)
	{
		if (player != null)
		{
			player.setVolume(data_);
			return player.getVolume();
		}
		return 0.0f;
	}
}
