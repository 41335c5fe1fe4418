/*
 * Base for USB host services: one receiver handles attach, detach and permission broadcasts, and
 * helpers wrap UsbManager and raw descriptor reads for subclasses. An attach broadcast only
 * triggers a permission request; the subclass's onDeviceAttached runs once the permission
 * broadcast reports a grant, and onDeviceDetached runs on detach. A subclass must call the three
 * register methods before broadcasts can reach the receiver, and unregisterReceivers when done.
 */
package jp.co.solritec.USB;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class UsbDriverService extends Service {
    /**
     * One receiver instance is registered under all three filters, so a single unregisterReceivers
     * call removes every registration.
     */
    private final BroadcastReceiver usbReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // デバイスオブジェクトがないとどうにもならない
                    final UsbDevice device = intent.<UsbDevice>getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Every handled action carries the device in EXTRA_DEVICE; an intent without
                    // it is ignored whatever its action.
                    if (device == null) {
                        return;
                    }

                    if ("jp.co.solritec.USB.USB_PERMISSION".equals(action)) {
                        // A denied request ends here: nothing sets the device up until permission
                        // is requested again.
                        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (granted) {
                            onDeviceAttached(device);
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // Attaching only asks for permission; setup waits for the permission
                        // broadcast, which comes back to this same receiver.
                        requestPermission(device);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        onDeviceDetached(device);
                    }
                }
            };

    // abstract
    protected abstract void onDeviceAttached(UsbDevice device);
    protected abstract void onDeviceDetached(UsbDevice device);

    // ---------------------------------------------------------------------------------
    // UsbDriverService method
    // ---------------------------------------------------------------------------------
    protected String readProductString(UsbDeviceConnection conn) {
        String ret = null;

        // 製品名の文字列ディスクリプタを読み出す。取得できなければ null を返す。

        final byte[] desc = conn.getRawDescriptors();
        try {
            // 0x0f : iProduct
            byte index = desc[15];
            // index 0: the device has no product string (descriptor 0 lists languages)
            if( index == 0 )
                return null;
            // 255 bytes is the largest possible string descriptor, since its length field is one
            // byte.
            byte[] string = new byte[255];
            // GET_DESCRIPTOR (STRING)
            int read = conn.controlTransfer( UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN
                    , 6
                    , 0x300 | index
                    , 0
                    , string, string.length, 2000 );

            // The reply starts with a 2-byte header of length and type, so the text begins at
            // offset 2; for example read = 12 gives 10 bytes, five UTF-16LE characters, while a
            // reply of 2 bytes or less, or a failed transfer (negative), leaves ret null.
            if( read > 2 ) {
                ret = new String( string, 2, read - 2, "UTF-16LE" );
            }
        }
        catch (UnsupportedEncodingException ex) {
        }

        return ret;
    }

    // 方向と転送タイプが一致するエンドポイントを取得する
    protected List<UsbEndpoint> getEndpoints( UsbInterface iface, int direction, int type ) {
        // Endpoints keep the interface's order; an interface with no match yields an empty list,
        // never null.
        List<UsbEndpoint> ret = new ArrayList<>();

        int endcount = iface.getEndpointCount();
        for( int j = 0; j < endcount; ++j ) {
            UsbEndpoint point = iface.getEndpoint(j);
            if(!matchesValue(point.getDirection(), direction) ) {
                continue;
            }
            if(!matchesValue(point.getType(), type) ) {
                continue;
            }

            ret.add(point);
        }

        return ret;
    }

    // value が want とマッチしているかを調べる
    protected boolean matchesValue(int value, int want) {
        // Plain equality, used here for endpoint direction and type and in UsbHostMidiDriver for
        // interface class and subclass.
        if(value == want) {
            return true;
        }

        return false;
    }

    // UsbManager API

    // デバイスにパーミッションがあるか
    protected boolean hasPermission(UsbDevice device) {
        UsbManager usbman = (UsbManager) getSystemService(Context.USB_SERVICE);
        return usbman.hasPermission(device);
    }

    // デバイスをオープン
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbManager usbman = (UsbManager)getSystemService(Context.USB_SERVICE);
        return usbman.openDevice(device);
    }

    // デバイスリストを取得
    protected List<UsbDevice> getDeviceList() {
        UsbManager usbman = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> sources = usbman.getDeviceList();
        // null only when UsbManager gives no map; otherwise the list holds each non-null device in
        // the map's unordered iteration order, and may be empty.
        if( sources == null )
            return null;

        List<UsbDevice> ret = new ArrayList<UsbDevice>();
        for( String key : sources.keySet() ) {
            UsbDevice d = sources.get(key);
            if( d != null ) {
                ret.add(d);
            }
        }

        return ret;
    }

    // デバイスに対してパーミッション要求
    protected void requestPermission(UsbDevice device) {
        if( device == null )
            return;

        // The answer arrives as a broadcast with the permission action, carrying EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED, and reaches usbReceiver only if registerPermissionReceiver has
        // run.
        PendingIntent permissionIntent =
                PendingIntent.getBroadcast( getApplicationContext(), 0, new Intent("jp.co.solritec.USB.USB_PERMISSION"), 0 );

        UsbManager usbman = (UsbManager) getSystemService(Context.USB_SERVICE);
        usbman.requestPermission(device, permissionIntent);
    }

    /**
     * The actions in these filters must match the ones tested in usbReceiver. The permission
     * action must also match requestPermission.
     */
    protected void registerAttachReceiver() {
        IntentFilter filter = new IntentFilter( UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    protected void registerDetachReceiver() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
    }

    protected void registerPermissionReceiver() {
        IntentFilter filter = new IntentFilter("jp.co.solritec.USB.USB_PERMISSION");
        registerReceiver(usbReceiver, filter);
    }

    protected void unregisterReceivers() {
        // Removes the receiver from every filter it was registered with.
        unregisterReceiver(usbReceiver);
    }
}
