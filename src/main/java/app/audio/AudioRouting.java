/*
 * Calls AudioManager.setCommunicationDevice, which setRouting uses only on API 31 and later.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioRouting {
    public static void setCommunicationDevice(AudioManager m, AudioDeviceInfo d) {
        m.setCommunicationDevice(d);
    }
}
