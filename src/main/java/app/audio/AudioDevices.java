/*
 * Finds the audio devices the app can use and routes communication audio to one of them.
 * listDevices keeps only the input or output types in the two sets and removes devices with a
 * repeated key. findDevice and devicesToJson both build on listDevices. deviceKey makes the
 * "type|name" string that findDevice matches when it looks a device up again later. setRouting
 * switches AudioManager into communication mode. On API 31 and later it finds the requested device
 * among the available communication devices; on older systems it only turns Bluetooth SCO on or
 * off.
 */
package app.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists input or output audio devices, finds a device by its saved key and
 * switches communication routing.
 */
public abstract class AudioDevices {
    /**
     * Only devices of these types are returned as inputs by listDevices, and so by findDevice and
     * devicesToJson.
     */
    public static final Set inputTypes = SetsKt.setOf(new Integer[]{
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
    });

    public final static Set outputTypes = SetsKt.setOf(new Integer[]{
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HEARING_AID,
    });

    /**
     * Input or output devices of the supported types, de-duplicated by
     * their key.
     */
    public static ArrayList listDevices(Context c, boolean input) {
        AudioManager am = c.getSystemService(AudioManager.class);
        AudioDeviceInfo[] all = am.getDevices(
                input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS
        );

        ArrayList filtered = new ArrayList();
        // Type filter first; device order is kept from AudioManager.getDevices.
        for (AudioDeviceInfo d : all) if ((input ? inputTypes : outputTypes).contains(d.getType())) filtered.add(d);

        Set seen = new HashSet();
        ArrayList out = new ArrayList();

        for (Object o : filtered) {
            AudioDeviceInfo d = (AudioDeviceInfo) o;
            // The first device with a given key is kept and later ones are dropped, so two entries
            // with the same type and name appear once.
            if (seen.add(deviceKey(d))) out.add(d);
        }

        return out;
    }

    /**
     * Routes communication audio to the given device in communication mode,
     * or clears that routing and returns to normal mode.
     */
    public static void setRouting(Context c, AudioDeviceInfo steer, boolean on) {
        AudioManager am = c.getSystemService(AudioManager.class);
        try {
            // Routing is applied only when on is true and steer is not null; otherwise the else
            // branch clears routing and goes back to normal mode.
            if (on && steer != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= 31) {
                    // steer may come from getDevices, so it is matched again against the
                    // communication device list, first by type and product name, then by type
                    // alone; with no match the communication device is not set.
                    Iterable available = am.getAvailableCommunicationDevices();
                    // Re-resolve by (type, product name), falling back to type alone.
                    AudioDeviceInfo match = null;
                    for (Object o : available) {
                        AudioDeviceInfo d = (AudioDeviceInfo) o;
                        if (d.getType() == steer.getType() && Intrinsics.areEqual(
                                d.getProductName(), steer.getProductName()
                        )) {
                            match = d;
                            break;
                        }
                    }

                    if (match == null) for (Object o : available) {
                        AudioDeviceInfo d = (AudioDeviceInfo) o;

                        if (d.getType() == steer.getType()) {
                            match = d;
                            break;
                        }
                    }

                    if (match != null) AudioRouting.setCommunicationDevice(am, match);
                } else {
                    // Below API 31 this turns on Bluetooth SCO whatever steer's type is, then
                    // blocks the calling thread for 1.2 s.
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                    Thread.sleep(1200);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    am.clearCommunicationDevice();
                } else {
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                }

                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    public static AudioDeviceInfo findDevice(Context c, boolean input, String key) {
        // An empty key or "computer" gives null without listing devices.
        if (key.isEmpty() || key.equals("computer")) return null;

        ArrayList all = listDevices(c, input);

        for (Object o : all) {
            AudioDeviceInfo d = (AudioDeviceInfo) o;

            if (Intrinsics.areEqual(deviceKey(d), key)) return d;
        }

        // Fall back to the first device of the key's type.
        String prefix = key;
        int separator = key.indexOf('|');
        if (separator != -1) prefix = key.substring(0, separator);

        Integer type = StringsKt.toIntOrNull(prefix);
        if (type != null) {
            int value = type;
            for (Object o : all) {
                AudioDeviceInfo d = (AudioDeviceInfo) o;

                if (d.getType() == value) return d;
            }
        }

        return null;
    }

    public static String deviceKey(AudioDeviceInfo d) {
        int type = d.getType();
        // Built-in mics and speakers are told apart by address, all other devices by product name,
        // with "" when the value is null; the key is type, '|' and that name.
        String name = type == AudioDeviceInfo.TYPE_BUILTIN_MIC || type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                ? (d.getAddress() != null ? d.getAddress() : "") : (d.getProductName() != null ? d.getProductName().toString() : "");

        return type + "|" + name;
    }

    public static String deviceKind(int type) {
        // Types with no case here, line and aux among them, map to "line".
        return switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bt";
            case AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb";
            case AudioDeviceInfo.TYPE_HDMI -> "hdmi";
            case AudioDeviceInfo.TYPE_HEARING_AID -> "hearing";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC -> "phone";
            default -> "line";
        };
    }

    /**
     * JSON array of the devices with their key, kind, type, name and
     * address.
     */
    public static JSONArray devicesToJson(Context c, boolean input) throws JSONException {
        JSONArray out = new JSONArray();

        // One object per device from listDevices, in the same order; a null name or address
        // becomes "".
        for (AudioDeviceInfo d : (ArrayList<AudioDeviceInfo>) listDevices(c, input)) out.put(
                new JSONObject()
                        .put("key", deviceKey(d))
                        .put("kind", deviceKind(d.getType()))
                        .put("type", d.getType())
                        .put(
                                "name",
                                d.getProductName() != null ? d.getProductName().toString() : ""
                        )
                        .put("addr", d.getAddress() != null ? d.getAddress() : "")
        );

        return out;
    }
}
