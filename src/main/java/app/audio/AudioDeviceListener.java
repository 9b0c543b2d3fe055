/*
 * Watches audio device hot-plug events and, while the activity's eventsEnabled flag is set, pushes
 * the current device list to the web page as a message whose type is "devices". Additions and
 * removals are handled the same way. The message carries the full list rebuilt by
 * MainActivity.devicesJson rather than only the changed devices, so the page can replace its list
 * on each event.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import com.ixrivio.khbros.micflow.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final MainActivity activity;

    public AudioDeviceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        try {
            MainActivity activity = this.activity;
            // Skipped while eventsEnabled is false. WebBridge.init turns it on by posting action
            // 1.
            if (activity.eventsEnabled) {
                JSONObject message = new JSONObject().put("type", "devices").put("devices", MainActivity.devicesJson(activity));
                Intrinsics.checkNotNullExpressionValue(message, "put(...)");
                activity.postToWeb(message);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        try {
            MainActivity activity = this.activity;
            if (activity.eventsEnabled) {
                JSONObject message = new JSONObject().put("type", "devices").put("devices", MainActivity.devicesJson(activity));
                Intrinsics.checkNotNullExpressionValue(message, "put(...)");
                activity.postToWeb(message);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
