/*
 * Lets a web page call into the Android app under the JavaScript name "app". It covers settings
 * kept in SharedPreferences, a clipboard string held in memory, audio output properties, version
 * and locale info, BLE MIDI device scanning, static MidiFilter flags and opening bundled PDF
 * assets. Most calls are passed on to the host BaseBridge or to the MainActivity taken from it in
 * the constructor. openPdf stores the asset name and extension in fields and may ask for storage
 * permission first. onRequestPermissionsResult with request code 1 then calls openPdfFile, which
 * reads those fields, so they carry state across the permission round trip.
 */
package app.plugin;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.pm.PackageInfoCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import jp.co.solritec.gc011_app.R;
import jp.co.solritec.quattro.BleMidiManager;
import jp.co.solritec.quattro.MainActivity;
import jp.co.solritec.quattro.MidiFilter;

public class AppInterface
    extends JsBridge
    implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private MainActivity activity;

    private String assetName = "";
    private String assetExtension = "";

    private String clipboardText = new String();



    /**
     * A null or empty key is ignored, and null data is stored as "", so loadSetting can't tell a
     * stored null from a missing key. commit() writes synchronously, so the value is on disk
     * before this returns.
     */
    private void saveSetting(String key_, String data_)
    {
        if (key_ == null || key_.length() <= 0) return;

        String data = (data_ == null) ? "" : data_;
        String package_name = getContext().getPackageName();
        SharedPreferences pref = getContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key_, data);
        edit.commit();
    }


    /**
     * Reads the same package-named preferences file that saveSetting writes. It returns "" for a
     * null or empty key and for a key never saved.
     */
    private String loadSetting(String key_)
    {
        if (key_ == null || key_.length() == 0) return "";

        String package_name = getContext().getPackageName();
        SharedPreferences pref = getContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);
        return pref.getString(key_, "");
    }


    /**
     * The host's activity must be a MainActivity, or the cast throws ClassCastException.
     */
    public AppInterface(BaseBridge host_)
    {
        super(host_);

        activity = (MainActivity) host_.getActivity();
    }


    @Override
    public void release() {
        // After release, clipboard() returns null instead of the initial empty string.
        clipboardText = null;
    }

    /**
     * Fields are joined with form-feed characters; for example, sendCommand("x", "1") passes
     * "app\fcommand\fx\f1" to runScript.
     */
    public void sendCommand(String name, String data) {
        runScript(getName() + '\f' + "command" + '\f' + name + '\f' + data);
    }

    @Override
    public String getName() {
        return "app";
    }

    /**
     * The value lives only in this object, not in the system clipboard, and starts as an empty
     * string.
     */
    @JavascriptInterface
    public String clipboard()
    {
        return clipboardText;
    }

    @JavascriptInterface
    public void clipboard(String data_)
    {
        clipboardText = data_;
    }

    @JavascriptInterface
    public void control(String data_)
    {
        host.evaluateScript(data_);
    }

    /**
     * Copies the asset named by assetName and assetExtension into the public Downloads directory,
     * then offers the copy to a PDF viewer. It relies on openPdf having set those fields,
     * including when it runs later from onRequestPermissionsResult.
     */
    public void openPdfFile()
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" +
                                   assetName + "." + assetExtension);

        // only a finished copy is opened, not a partial one or an older file of the same name
        boolean copied = false;
        try (InputStream inputStream = getContext().getAssets().open(assetName + "." + assetExtension))
        {
            // The whole asset is buffered in memory, sized by available(), and written out in one
            // call, replacing any existing file of that name.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                fos.write(buffer);
            }
            copied = true;
        }
        catch (Exception e)
        {
            Log.e("CONSOLE", e.getMessage());
        }

        if (copied)
        {
            Log.d("CONSOLE", file.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The viewer gets a content URI from FileProvider, and FLAG_GRANT_READ_URI_PERMISSION
            // lets it read that URI without a raw file path.
            Uri pdfUri = FileProvider.getUriForFile(getContext(), "jp.co.solritec.gc011_app.provider", file);
            intent.setDataAndType(pdfUri, "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intentPick = Intent.createChooser(intent, "Open File");

            try
            {
                // If no app can handle the chooser, the ActivityNotFoundException is swallowed and
                // nothing is shown.
                host.getActivity().startActivity(intentPick);
            } catch (ActivityNotFoundException e)
            {
            }
        }
        else
        {
            Toast.makeText(this.getContext(), "File path is incorrect.", Toast.LENGTH_LONG).show();
        }
    }


    @JavascriptInterface
    public void exit()
    {
        host.onExit();
    }

    @JavascriptInterface
    public void exportfile(String data_)
    {
        host.exportFile(data_);
    }

    @JavascriptInterface
    public void exportmultiplefile(String[] data_)
    {
        host.exportFiles(data_);
    }


    @JavascriptInterface
    public int getAudioBufSize()
    {
        // Returns the device's native output frames-per-buffer, which AudioManager reports as a
        // string, parsed to int.
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        String bufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return Integer.parseInt(bufferSize);
    }


    @JavascriptInterface
    public int getAudioSmplRate()
    {

        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        String sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return Integer.parseInt(sampleRate);
    }

    @JavascriptInterface
    public String getBuildNumber()
    {
        try
        {
            // Returns the long version code as a decimal string, or "" if the package lookup
            // fails.
            return String.valueOf(PackageInfoCompat.getLongVersionCode(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("CONSOLE", "Name not found" + e.getMessage());
        }
        return "";
    }


    @JavascriptInterface
    public String getOsAndLang()
    {
        // Locale.toString() is matched by prefix and substring: "zh_TW", or any Chinese locale
        // tagged Hant, gives "zht"; "zh_CN" gives "zhs"; "ja_JP" gives "ja"; anything else, e.g.
        // "fr_FR", gives "en".
        Locale current = Locale.getDefault();
        String currentStr = current.toString();
        if (currentStr.startsWith("zh"))
        {
            if (currentStr.contains("TW") || currentStr.contains("Hant"))
            {
                return "{\"os\": \"android\",\"language\": \"zht\"}";
            } else
            {
                return "{\"os\": \"android\",\"language\": \"zhs\"}";
            }
        } else if (currentStr.startsWith("ja"))
        {
            return "{\"os\": \"android\",\"language\": \"ja\"}";
        }

        return "{\"os\": \"android\",\"language\": \"en\"}";
    }


    /**
     * Copies asset name_.ext_ into the app cache directory, overwriting any earlier copy on every
     * call. Returns the cached path, or "" if the copy fails.
     */
    @JavascriptInterface
    public String getRomPath(String name_, String ext_)
    {
        File file = new File(getContext().getCacheDir() + "/" + name_ + "." + ext_);
        try (InputStream inputStream = getContext().getAssets().open(name_ + "." + ext_))
        {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                fos.write(buffer);
            }
        }
        catch (Exception e)
        {
            Log.e("CONSOLE", e.getMessage());
            return "";
        }
        return file.getPath();
    }


    @JavascriptInterface
    public String getVersionName()
    {
        try
        {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("CONSOLE", "Name not found" + e.getMessage());
        }
        return "";
    }


    @JavascriptInterface
    public String getevent()
    {
        // Returns the next queued message from the host, or null when the queue is empty; an empty
        // poll also clears the host's busy flag, so the next enqueue dispatches again.
        return host.pollMessage();
    }

    @JavascriptInterface
    public void importfile()
    {
        // A null type is passed through to the host as "no type given".
        host.importFile(null);
    }

    @JavascriptInterface
    public void importfile(String type_)
    {
        host.importFile(type_);
    }

    @JavascriptInterface
    public void needToResetCC(boolean flag)
    {
        // MidiFilter.sent is static, so this flag is shared by everything that reads MidiFilter,
        // not kept per instance.
        MidiFilter.sent = flag;
    }

    @JavascriptInterface
    public boolean needToResetCC()
    {
        return MidiFilter.sent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("CONSOLE", "REQUEST APPLICATION");

        // Only code 1 is handled, the code openPdf requests with. If granted, the PDF is copied
        // and opened using the stored fields; otherwise the ble_cannot_scan string is shown as a
        // toast.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openPdfFile();
                } else
                {
                    Toast.makeText(this.getContext(), R.string.ble_cannot_scan, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * On API 23+ without write-storage permission, this only asks for it and returns; the PDF
     * opens later in onRequestPermissionsResult. It always returns "".
     */
    @JavascriptInterface
    public String openPdf(String name_, String ext_)
    {
        assetName = name_;
        assetExtension = ext_;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else
        {
            openPdfFile();
        }
        return "";
    }


    @JavascriptInterface
    public void openWebPage(String url_)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_));
        host.getActivity().startActivity(browserIntent);
    }

    @JavascriptInterface
    public void ready()
    {
        // Nothing to do !
    }

    @JavascriptInterface
    public void setGM2Mute(boolean flag)
    {
        // Writes the static MidiFilter.bypass flag.
        MidiFilter.bypass = flag;
    }

    @JavascriptInterface
    public void setIsDrumSetSelected(boolean flag)
    {
        // Writes the static MidiFilter.transposeDown flag.
        MidiFilter.transposeDown = flag;
    }

    @JavascriptInterface
    public void setSleepable(boolean flag)
    {
        // Inverted: true lets the screen sleep by turning keep-screen-on off.
        activity.setKeepScreenOn(!flag);
    }

    @JavascriptInterface
    public void startScan()
    {
        // Refreshes the BLE device list, waits 4500 ms, then reports whatever devices are known at
        // that moment.
        BleMidiManager.getInstance(activity).refreshDevices();
        // The Handler binds to the calling thread's looper and the delayed runnable runs there, so
        // the script call is moved to the UI thread with runOnUiThread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                final String jsonData = BleMidiManager.getInstance(activity).getDevicesJson();
                activity.runOnUiThread(new Runnable()  {
                    @Override
                    public void run() {
                        // The device JSON is inserted unquoted as the argument, so it must be
                        // valid JavaScript expression text.
                        activity.bridge.evaluateScript(String.format("$native.app.event.onScanned(%s)", jsonData));
                    }
                });
            }
        }, 4500);
    }


    @JavascriptInterface
    public void startevent(boolean data_)
    {
        // true marks the host ready and starts dispatching queued messages; false stops dispatch.
        host.setReady(data_);
    }


    @JavascriptInterface
    public void stopScan()
    {
        BleMidiManager.getInstance(activity).stopScan();
    }


    @JavascriptInterface
    public String storage()
    {
        // Uses the fixed key "pref" in the same file as storage2, so storage2("pref") reads the
        // same value.
        return loadSetting("pref");
    }

    @JavascriptInterface
    public void storage(String data_)
    {
        saveSetting("pref", data_);
    }

    @JavascriptInterface
    public String storage2(String key_)
    {
        return loadSetting(key_);
    }

    @JavascriptInterface
    public void storage2(String key_, String data_)
    {
        saveSetting(key_, data_);
    }


    @JavascriptInterface
    public void toggleConnectBLEDevice(String address_)
    {
        BleMidiManager.getInstance(activity).toggleConnect(address_);
    }
}
