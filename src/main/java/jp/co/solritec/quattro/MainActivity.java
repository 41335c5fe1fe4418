/*
 * Runs the app's single screen: a WebView page wired to a Bridge, a MIDI registry and client fed
 * by two bound driver services, and the activities it starts for import, export, barcode scanning
 * and BLE MIDI scanning. onCreate builds the registry and client before binding the services, so
 * each service connection can add its driver and refresh the endpoints. The client's listener
 * keeps its input connected to one endpoint, and that input goes through MidiFilter to the page as
 * hex. Results come back in onActivityResult by request code, and exports are queued and saved one
 * at a time. onDestroy takes everything down.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import app.plugin.AppInterface;
import app.plugin.BarcodeInterface;
import app.plugin.BaseBridge;
import app.plugin.JsBridge;
import app.plugin.PlayerInterface;
import app.plugin.WebViewHost;
import jp.co.solritec.MIDIClient.ClientListener;
import jp.co.solritec.MIDIClient.DataListener;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.MIDIClient.MidiClient;
import jp.co.solritec.MIDIClient.MidiRegistry;
import jp.co.solritec.USB.UsbHostMidiDriver;

import org.json.JSONObject;

/**
 * The app's start: a WebView page with the script bridges, and the MIDI drivers feeding the sound
 * engine and the page.
 */
public class MainActivity extends Activity
{
	/**
	 * Request codes that let onActivityResult tell the three started activities apart.
	 */
	private static final int REQUEST_IMPORT = 100;
	private static final int REQUEST_EXPORT = 101;
	private static final int REQUEST_BARCODE = 102;

	public BaseBridge bridge = null;
	private WebViewHost host = null;

	private MidiRegistry registry = null;
	private MidiClient midiClient = null;
	// the input endpoint the client is connected to
	private String midiInputUid = null;

	// texts waiting for the save panel, the first one being saved
	private final LinkedList<String> exports = new LinkedList<String>();

	private final ServiceConnection usbConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Added before registerReceivers, then refreshEndpoints lists what the driver already
			// knows.
			UsbHostMidiDriver driver = ((UsbHostMidiDriver.DriverBinder) binder).getService();
			// Joined before registerReceivers, which starts it, so the devices are set up once.
			registry.addDriver(driver);
			driver.registerReceivers();
			midiClient.refreshEndpoints();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	private final ServiceConnection midiConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			registry.addDriver(((MIDIDriver.LocalBinder) binder).getService());
			// its devices may have been announced before it joined
			midiClient.refreshEndpoints();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	/**
	 * Serves calls from the page and plugins; methods that touch views or start activities post
	 * their work to the UI thread.
	 */
	private class Bridge extends BaseBridge
	{
		Bridge(Context context)
		{
			super(context);
		}

		@Override
		public void onResume()
		{
			host.onResume();
		}

		@Override
		public void onPause()
		{
			host.onPause();
		}

		@Override
		public void onExit()
		{
			finish();
		}

		@Override
		public MidiClient getMidiClient()
		{
			return midiClient;
		}

		@Override
		public Activity getActivity()
		{
			return MainActivity.this;
		}

		@Override
		public void evaluateScript(final String script)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// host is null after onDestroy, so a script posted late is dropped.
					if (host != null) host.runScript(script);
				}
			});
		}

		@Override
		public void handleEvent(String data)
		{
			enqueue(data);
		}

		@Override
		public void stopAll()
		{
			((PlayerInterface) host.findBridge("player")).stop();
			BleMidiManager.getInstance(MainActivity.this).stopScan();
		}

		@Override
		public void readBarcode(final String type)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When no scanner is installed, the failure is only logged and the page gets
					// no result.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", type);
					try {
						startActivityForResult(intent, REQUEST_BARCODE);
					} catch (ActivityNotFoundException e) {
						Log.e("CONSOLE", "no barcode scanner");
					}
				}
			});
		}

		@Override
		public void importFile(final String type)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The chosen path comes back under REQUEST_IMPORT and is sent to the page as a
					// file event.
					Intent intent = new Intent(MainActivity.this, OpenPanelActivity.class);
					intent.putExtra("filter", type);
					startActivityForResult(intent, REQUEST_IMPORT);
				}
			});
		}

		@Override
		public void exportFile(String data)
		{
			exportFiles(new String[] {data});
		}

		@Override
		public void exportFiles(final String[] data)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty queue means no save panel is open; otherwise the open panel's
					// result calls nextExport. Three texts queued while one panel is open are
					// shown one after another.
					boolean idle = exports.isEmpty();
					for (String item : data) {
						exports.add(item);
					}
					if (idle) {
						nextExport();
					}
				}
			});
		}

		@Override
		public void handleFileEvent(String path)
		{
			// Passes the saved or chosen path to the page as the "file" command.
			sendCommand("file", path);
		}

		@Override
		public void sendCommand(String name, String data)
		{
			((AppInterface) host.findBridge("app")).sendCommand(name, data);
		}

		@Override
		public void onDispatch()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (host != null) host.fireEvent();
				}
			});
		}
	}

	private void nextExport()
	{
		// Opens the panel for the head of the queue, which stays queued until its result arrives.
		if (!exports.isEmpty()) {
			startActivityForResult(new Intent(this, SavePanelActivity.class), REQUEST_EXPORT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		registry = new MidiRegistry(this);
		midiClient = new MidiClient(registry);
		midiClient.listener = new ClientListener() {
			@Override
			public void onEndpointsChanged() {
				// Keeps the current input if its UID is still listed; otherwise it connects the
				// first listed input, and with none listed it leaves midiInputUid null. When
				// endpoint A is removed and B is listed, the input moves to B.
				ArrayList<HashMap<String, Object>> inputs = midiClient.inputHandle.getEndpointInfos();
				for (HashMap<String, Object> info : inputs) {
					if (info.get("MIDIEndpointUIDKey").equals(midiInputUid)) return;
				}
				midiInputUid = null;
				if (!inputs.isEmpty()) {
					midiInputUid = inputs.get(0).get("MIDIEndpointUIDKey").toString();
					midiClient.inputHandle.connectEndpoint(inputs.get(0));
				}
			}

			@Override
			public void onInputEndpoint(HashMap<String, Object> endpointInfo) {
				// Forgets the UID, so the next endpoint change connects the first listed input.
				midiInputUid = null;
			}

			@Override
			public void onOutputEndpoint(HashMap<String, Object> endpointInfo) {
			}
		};
		midiClient.inputHandle.listener = new DataListener() {
			@Override
			public void onData(byte[] data, long timestamp) {
				// Only bytes that pass MidiFilter reach the page.
				byte[] note = MidiFilter.filter(data, timestamp);
				if (note != null) bridge.sendCommand("midi", JsBridge.bytesToHex(note));
			}
		};
		// Opened before any endpoint exists; the registry opens the endpoint when it is connected.
		midiClient.inputHandle.open();

		WebView webView = new WebView(this);
		setContentView(webView);
		bridge = new Bridge(this);
		host = new WebViewHost(webView, "file:///android_asset/index.html", bridge);

		// Binding is asynchronous; the drivers join the registry in the service connections.
		bindService(new Intent(this, UsbHostMidiDriver.class), usbConnection, BIND_AUTO_CREATE);
		bindService(new Intent(this, MIDIDriver.class), midiConnection, BIND_AUTO_CREATE);

		// Only on a fresh start, not when the activity is recreated with saved state.
		if (savedInstanceState == null) {
			// reconnects the remembered BLE MIDI device
			startActivity(new Intent(this, ScanBLEMIDIActivity.class).putExtra("auto", true));
		}
		// The launching intent is checked here; later ones arrive in onNewIntent.
		handleNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleNotification(intent);
	}

	// opened from a push notification: its data goes to the page
	private void handleNotification(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Only intents carrying this extra go on, and every extra is copied into the JSON.
		if (extras == null || !extras.containsKey("jp.co.solritec.RemoteNotification")) return;

		JSONObject data = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				data.put(key, extras.get(key));
			}
		} catch (org.json.JSONException e) {
			// A failed put is logged, and the JSON built so far is still broadcast.
			Log.e("CONSOLE", e.getMessage());
		}
		Intent received = new Intent("RemoteNotification.RECEIVED");
		received.putExtra("data", data.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(received);
	}

	/**
	 * Callable from any thread; the window flag is changed on the UI thread.
	 */
	public void setKeepScreenOn(final boolean on)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled panels, or results without data, count as nothing chosen.
		boolean chosen = resultCode == RESULT_OK && data != null;
		if (requestCode == REQUEST_IMPORT) {
			if (chosen) bridge.handleFileEvent(data.getStringExtra("file"));
		} else if (requestCode == REQUEST_EXPORT) {
			// The head is removed even when the panel was cancelled, so that text is dropped and
			// the queue moves on.
			String text = exports.poll();
			if (chosen && text != null) {
				String path = data.getStringExtra("file");
				// Writes the text as UTF-8 to the chosen path; on failure the page gets no file
				// event.
				try (FileOutputStream out = new FileOutputStream(path)) {
					out.write(text.getBytes("UTF-8"));
					bridge.handleFileEvent(path);
				} catch (IOException e) {
					Log.e("CONSOLE", "export failed: " + e.getMessage());
				}
			}
			// Shows the next queued text whatever happened to this one.
			nextExport();
		} else if (requestCode == REQUEST_BARCODE) {
			if (chosen) ((BarcodeInterface) host.findBridge("barcode")).notifyDetected(data.getStringExtra("SCAN_RESULT"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 goes to the app bridge and code 2 to the BLE MIDI manager; other codes are
		// ignored.
		if (requestCode == 1) {
			((AppInterface) host.findBridge("app")).onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if (requestCode == 2) {
			BleMidiManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bridge.onResume();
	}

	@Override
	protected void onPause()
	{
		// The page is paused before the activity itself.
		bridge.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// host is cleared first, so scripts posted after this are dropped; the client is closed
		// before release stops the drivers and unregisters the receiver.
		host.destroy();
		host = null;
		BleMidiManager.destroy();
		unbindService(usbConnection);
		unbindService(midiConnection);
		midiClient.close();
		registry.release();
		super.onDestroy();
	}
}
