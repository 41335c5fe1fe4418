/*
 * Runs the whole MainActivity with its WebView page and checks each JavaScript bridge the page
 * uses. setUp installs a virtual MIDI device and binds real MIDI, USB and BLE driver services
 * before building the activity. Bridges are fetched from the WebView by their "$$" name.
 * Asynchronous results are read the way the page reads them: by polling the app bridge's event
 * queue for strings whose fields are separated by form feeds. Startup opens the BLE scan screen,
 * so tests that check started activities first consume that intent.
 */
package jp.co.solritec.quattro;

import static jp.co.solritec.quattro.BleMidiManagerTest.advertisement;
import static jp.co.solritec.quattro.BleMidiManagerTest.scan;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.plugin.AppInterface;
import app.plugin.BarcodeInterface;
import app.plugin.HttpInterface;
import app.plugin.NotificationPlugin;
import app.plugin.PlayerInterface;
import app.plugin.RecognizerPlugin;
import app.plugin.RwcPlugin;
import app.plugin.UtilPlugin;
import jp.co.solritec.BLE.CoreMIDIBLEDriver;
import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.RemoteNotification.MyFirebaseMessagingService;
import jp.co.solritec.USB.UsbHostMidiDriver;
import jp.co.solritec.gc011_app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.AudioHardware;
import stubs.DeviceMedia;
import stubs.VirtualMidiService;
import stubs.VirtualRwcDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioHardware.class, DeviceMedia.Extractor.class, DeviceMedia.Codec.class})
public class MainActivityTest {
    // Temporary folder backing the virtual MIDI device and the export targets.
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private VirtualMidiService midi;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    // Events pulled from the queue but not yet matched; later event() calls search these first, so
    // events arriving out of order are not lost.
    private final List<String> seen = new ArrayList<String>();

    // Makes bindService for exactly this service's intent return the given binder.
    private void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    @Before
    public void setUp() throws Exception {
        midi = VirtualMidiService.install(folder.getRoot(), "Synth");
        bind(MIDIDriver.class, Robolectric.buildService(MIDIDriver.class).create().get().onBind(null));
        bind(UsbHostMidiDriver.class, Robolectric.buildService(UsbHostMidiDriver.class).create().get().onBind(null));
        bind(CoreMIDIBLEDriver.class, Robolectric.buildService(CoreMIDIBLEDriver.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page's WebView is the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; destroying twice would fail.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // The activity registers each bridge under "$$" plus its name.
        return (T) shadowOf(webView).getJavascriptInterface("$$" + name);
    }

    /** Calls as the page does: on the WebView's own "JavaBridge" thread. */
    private static void fromPage(Runnable call) throws Exception {
        // A fresh thread named as the WebView's bridge thread, so the call runs off the main
        // looper as it does from the page.
        HandlerThread javaBridge = new HandlerThread("JavaBridge");
        javaBridge.start();
        FutureTask<Void> task = new FutureTask<Void>(call, null);
        new Handler(javaBridge.getLooper()).post(task);
        try {
            // Waits at most 5 seconds; an exception from the call surfaces here, and quit in
            // finally stops the thread either way.
            task.get(5, TimeUnit.SECONDS);
        } finally {
            javaBridge.quit();
        }
        // Runs whatever the call posted to the main looper, such as window flag changes.
        idle();
    }

    /** Pulls the page's events as the page does, until one starts with prefix. */
    private String event(String prefix) throws InterruptedException {
        AppInterface app = bridge("app");
        // Up to 500 rounds of 10 ms, about 5 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            // Drains the queue completely each round, since getevent returns null once it is
            // empty.
            for (String e; (e = app.getevent()) != null; ) {
                seen.add(e);
            }
            for (String e : seen) {
                if (e.startsWith(prefix)) {
                    seen.remove(e);
                    return e;
                }
            }
            Thread.sleep(10);
        }
        // Form feeds are shown as "|" so the failure message stays readable.
        fail("no event " + prefix.replace('\f', '|') + " in " + seen);
        return null;
    }

    @Test
    public void pageLoadsWithAllBridgesAndTheBleScreenOpens() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String name : Arrays.asList("app", "rwc", "player", "http", "barcode", "notification", "recognizer", "util")) {
            assertTrue(name, shadowOf(webView).getJavascriptInterface("$$" + name) != null);
        }
        // Startup opens the BLE scan screen in automatic mode.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanBLEMIDIActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("auto", false));
    }

    @Test
    public void eventsQueuedBeforeStartArriveInOrderAfterTheTrigger() {
        AppInterface app = bridge("app");
        // Events sent before the page calls startevent are held, not announced.
        activity.bridge.handleEvent("first");
        activity.bridge.handleEvent("second");
        idle();
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // startevent(true) makes the activity call the page's trigger script; queued events then
        // come out first in, first out, and null marks an empty queue.
        app.startevent(true);
        idle();
        assertEquals("javascript:window.$event.trigger()", shadowOf(webView).getLastLoadedUrl());
        assertEquals("first", app.getevent());
        assertEquals("second", app.getevent());
        assertNull(app.getevent());
    }

    @Test
    public void settingsSurviveANewActivityAndClipboardKeepsText() {
        AppInterface app = bridge("app");
        app.storage("pref-data");
        app.storage2("key", "value");
        // An empty key is ignored on write and reads back as "".
        app.storage2("", "ignored");
        app.clipboard("copied");
        assertEquals("copied", app.clipboard());

        // A brand-new activity must read the values written by the previous one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AppInterface again = bridge("app");
        assertEquals("pref-data", again.storage());
        assertEquals("value", again.storage2("key"));
        assertEquals("", again.storage2(""));
    }

    @Test
    public void deviceInfoComesFromLocaleManifestAndAudioHardware() {
        AppInterface app = bridge("app");
        Locale.setDefault(Locale.JAPAN);
        assertEquals("{\"os\": \"android\",\"language\": \"ja\"}", app.getOsAndLang());
        // Traditional and simplified Chinese get codes of their own, and an unsupported language
        // such as German falls back to English.
        Locale.setDefault(Locale.TAIWAN);
        assertTrue(app.getOsAndLang().contains("zht"));
        Locale.setDefault(Locale.CHINA);
        assertTrue(app.getOsAndLang().contains("zhs"));
        Locale.setDefault(Locale.GERMANY);
        assertTrue(app.getOsAndLang().contains("\"en\""));
        assertEquals("1.0", app.getVersionName());
        assertEquals("1", app.getBuildNumber());
        // The audio sizes come straight from the AudioHardware shadow.
        assertEquals(AudioHardware.FRAMES_PER_BUFFER, app.getAudioBufSize());
        assertEquals(AudioHardware.SAMPLE_RATE, app.getAudioSmplRate());
    }

    @Test
    public void bundledFileIsCopiedToTheCache() throws Exception {
        AppInterface app = bridge("app");
        // The asset is copied into the cache folder and its path returned; checking for the
        // startevent call proves the real page was copied, and a missing asset gives "".
        String path = app.getRomPath("index", "html");
        assertEquals(new File(activity.getCacheDir(), "index.html").getPath(), path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("$$app.startevent(true)"));
        assertEquals("", app.getRomPath("missing", "pdf"));
    }

    @Test
    public void pdfAsksForStorageThenOpensAChooserOrToasts() throws Exception {
        AppInterface app = bridge("app");
        app.openPdf("index", "html");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Storage is asked for with request code 1, and a denial ends in a toast instead of
        // opening anything.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.ble_cannot_scan), ShadowToast.getTextOfLatestToast());

        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, Downloads is a folder of the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Clears the startup BLE screen intent so the next started activity is the chooser.
        shadowOf(activity).getNextStartedActivity(); // the BLE screen
        app.openPdf("index", "html");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The copy is shared through a content URI, not a file path, and shown through a chooser
        // for PDF viewers.
        assertEquals("content://jp.co.solritec.gc011_app.provider/download/index.html", view.getData().toString());

        app.openPdf("missing", "pdf");
        // A missing asset gives a toast and no chooser.
        assertEquals("File path is incorrect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCommandsOpenExitRunScriptAndKeepTheScreenOn() throws Exception {
        final AppInterface app = bridge("app");
        shadowOf(activity).getNextStartedActivity(); // the BLE screen
        app.openWebPage("https://example.org/");
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        // control(script) loads the script as a "javascript:" URL in the page.
        app.control("go()");
        idle();
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
        // Turning sleep off sets FLAG_KEEP_SCREEN_ON, and turning it back on clears it.
        fromPage(() -> app.setSleepable(false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        fromPage(() -> app.setSleepable(true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDuringAScanRaisesNothingAndRemovesTheBridges() {
        AppInterface app = bridge("app");
        app.startScan();
        app.exit();
        controller.pause().stop().destroy();
        // Five seconds of main-looper time let any pending scan timer fire after destroy; reaching
        // the end without an exception shows leaving raised nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Destroy removes the bridges from the WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("$$app"));
    }

    @Test
    public void importedAndExportedFilesReachThePage() throws Exception {
        AppInterface app = bridge("app");
        app.importfile("[\"txt\"]");
        idle();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OpenPanelActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals("[\"txt\"]", open.intent.getStringExtra("filter"));
        // The open panel's chosen path reaches the page as a file command event.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("file", "/songs/a.txt"));
        assertEquals("app\fcommand\ffile\f/songs/a.txt", event("app\fcommand\ffile"));

        // Each text gets its own save panel, in order; each result writes that text to the chosen
        // file and announces the file.
        app.exportmultiplefile(new String[] {"one", "two"});
        idle();
        for (String text : Arrays.asList("one", "two")) {
            File target = folder.newFile(text + ".txt");
            Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(SavePanelActivity.class.getName(), save.getComponent().getClassName());
            shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("file", target.getPath()));
            assertEquals(text, new String(Files.readAllBytes(target.toPath()), "UTF-8"));
            assertEquals("app\fcommand\ffile\f" + target.getPath(), event("app\fcommand\ffile"));
        }
    }

    @Test
    public void bleDevicesAreListedToThePageAndToggled() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        AppInterface page = bridge("app");
        page.startScan();
        idle();
        // no location permission yet: asked with code 2, and the grant starts the scan
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        scan(adapter, advertisement(adapter.getRemoteDevice(BleMidiManagerTest.SYNTH), "Synth"));
        // The scan runs about 4.5 seconds before the page is sent the devices found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:$native.app.event.onScanned(["));
        // The device list is the JSON argument between "onScanned(" and the closing parenthesis.
        JSONArray list = new JSONArray(script.substring("javascript:$native.app.event.onScanned(".length(), script.length() - 1));
        // Handing the page's entry back connects, opening exactly one GATT.
        page.toggleConnectBLEDevice(list.getJSONObject(0).toString());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(BleMidiManagerTest.SYNTH)).getBluetoothGatts().size());
        page.stopScan();
    }

    @Test
    public void midiFromADeviceReachesThePageThroughTheFilter() throws Exception {
        // A note-on on channel 3 (0x92) arrives as 90 3C 64: the channel nibble is cleared and the
        // trailing 0xFE is not passed on.
        midi.send(new byte[] {(byte) 0x92, 60, 100, (byte) 0xFE}, 0);
        assertEquals("app\fcommand\fmidi\f903C64", event("app\fcommand\fmidi"));
        AppInterface app = bridge("app");
        // With a drum set selected the page is expected to get note 0x30 for note 60, and the app
        // then flags that controllers need resetting.
        app.setIsDrumSetSelected(true);
        midi.send(new byte[] {(byte) 0x82, 60, 0}, 0);
        assertEquals("app\fcommand\fmidi\f803000", event("app\fcommand\fmidi"));
        assertTrue(app.needToResetCC());
        app.setIsDrumSetSelected(false);
        app.needToResetCC(false);
    }

    @Test
    public void fileLinksBecomeDownloadsAndOtherSchemesAndRemotePagesGoToOtherApps() throws Exception {
        shadowOf(activity).getNextStartedActivity(); // the BLE screen
        // A link to a downloadable file is kept from the WebView and announced to the page as a
        // download.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/song.zip"));
        assertEquals("app\fcommand\fdownload\fhttps://example.org/song.zip", event("app\fcommand\fdownload"));
        // Local asset pages load in the WebView itself (false), while remote pages and other
        // schemes go to another app.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/page.html"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/page.html"));
        assertEquals("https://example.org/page.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        assertEquals("mailto:someone@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        // Intents no app resolves now fail to start; such a link must still be consumed without a
        // crash.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nothing:here"));
    }

    @Test
    public void playerPlaysATrackToTheEnd() throws Exception {
        String song = "/music/page.m4a";
        // The extractor shadow serves a 3,000,000 microsecond track, hence a total time of 3.0
        // seconds, and the decoder shadow copies input to output.
        MediaFormat format = MediaFormat.createAudioFormat("audio/page", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), format, new byte[16384]);
        ShadowMediaCodec.addDecoder("audio/page", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        PlayerInterface player = bridge("player");
        // Before anything is open, the peak power reads the floor of -120.
        assertEquals(-120f, player.peakpower(0), 0f);
        assertTrue(player.open(song));
        assertEquals(3.0f, player.totaltime(), 0.001f);
        player.play();
        // Playing to the end raises eof and then stop, and leaves status at 0.
        assertEquals("player\feof\f" + song, event("player\feof"));
        assertEquals("player\fstop\f" + song, event("player\fstop"));
        assertEquals(0, player.status());
    }

    @Test
    public void downloadThroughThePage() throws Exception {
        // Port 0 picks a free port; the server answers with three bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.bin", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            HttpInterface http = bridge("http");
            // 0 from download is expected before the transfer runs; the completed event's fourth
            // field is the saved file's path.
            assertEquals(0, http.download("http://127.0.0.1:" + server.getAddress().getPort() + "/a.bin"));
            String completed = event("http\fcompleted\f0\f");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(completed.split("\f")[3]).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void barcodeResultFromTheScannerAppReachesThePage() throws Exception {
        BarcodeInterface barcode = bridge("barcode");
        barcode.read("QR_CODE_MODE");
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The reader is the scanner app's SCAN action, with the page's mode passed as SCAN_MODE.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4901234567894"));
        assertEquals("barcode\fdetected\f4901234567894", event("barcode\fdetected"));
    }

    @Test
    public void notificationDataAndNewTokensReachThePage() throws Exception {
        NotificationPlugin notification = bridge("notification");
        // No token has been received yet, so the token reads "".
        assertEquals("", notification.token());
        // An intent carrying the notification extra forwards its extras to the page as JSON in the
        // third field.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("jp.co.solritec.RemoteNotification", "").putExtra("song", "42"));
        JSONObject data = new JSONObject(event("notification\freceived\f").split("\f")[2]);
        assertEquals("42", data.getString("song"));

        // A new messaging token is both announced and kept for later token() calls.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("t");
        assertEquals("notification\frefresh\ft", event("notification\frefresh"));
        assertEquals("t", notification.token());
    }

    @Test
    public void speechGivesPartialFinalAndErrorEvents() throws Exception {
        RecognizerPlugin recognizer = bridge("recognizer");
        recognizer.start();
        // With no recognition service installed, start fails at once with an error event.
        assertEquals("recognizer\ferror\fRecognitionService not available.", event("recognizer\ferror"));

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech.service";
        service.serviceInfo.name = "speech.service.Recognizer";
        // Registering a service that resolves the recognition interface lets start create a
        // recognizer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        recognizer.start();
        idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("hel")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(results);
        assertEquals("recognizer\fpartial\fhel", event("recognizer\fpartial"));
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("hello", "yellow")));
        // Of several final candidates only the first reaches the page.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("recognizer\ffinal\fhello", event("recognizer\ffinal"));

        recognizer.start();
        idle();
        // A recognizer error is turned into a readable message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("recognizer\ferror\fNo recognition result matched.", event("recognizer\ferror"));
        recognizer.stop();
        idle();
    }

    @Test
    public void deviceLinkThroughThePage() throws Exception {
        // Points the device discovery broadcast at the loopback address, where VirtualRwcDevice
        // answers.
        System.setProperty("device.link.broadcast", "127.0.0.1");
        VirtualRwcDevice device = new VirtualRwcDevice("UID-9", "Stage");
        try {
            RwcPlugin rwc = bridge("rwc");
            rwc.discovery();
            // The third field of the found event is the device JSON that connect takes.
            String found = event("rwc\ffound\f").split("\f")[2];
            try {
                // Settings JSON lacking the other keys throws JSONException, not a silent failure.
                rwc.connect("{\"RWCDeviceAddressKey\":\"127.0.0.1\"}");
                fail("a settings JSON without all keys connects nothing");
            } catch (JSONException expected) {
            }
            rwc.connect(found);
            assertTrue(event("rwc\fconnected\f").contains("\"RWCDeviceNameKey\":\"Stage\""));
            assertEquals("UID-9", new JSONObject(rwc.device()).getString("RWCDeviceUIDKey"));
            rwc.send("0A0B");
            // The trailing field counts the messages sent, 0 then 1.
            assertEquals("rwc\fmessage\f0A0B\f0", event("rwc\fmessage"));
            rwc.send("0C");
            assertEquals("rwc\fmessage\f0C\f1", event("rwc\fmessage"));
            assertEquals(4, rwc.keepalive(4));
            assertEquals(7, rwc.timeout(7));
            rwc.inputmode(1);
            rwc.disconnect();
            // Gives the link thread time to close; a disconnect the page asked for must raise no
            // closed event.
            Thread.sleep(100);
            idle();
            for (String e; (e = ((AppInterface) bridge("app")).getevent()) != null; ) {
                assertFalse(e.startsWith("rwc\fclosed"));
            }
        } finally {
            device.close();
        }
    }

    @Test
    public void utilConvertsBetweenHexAndText() {
        UtilPlugin util = bridge("util");
        // text turns uppercase hex of UTF-8 bytes into a string, and bytes does the reverse.
        assertEquals("あ", util.text("E38182"));
        assertEquals("E38182", util.bytes("あ"));
    }
}
