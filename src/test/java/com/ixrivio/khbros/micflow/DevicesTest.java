/*
 * Checks the audio device listing and its change events. Devices are registered on the shadow
 * AudioManager and read back through MFA.devices() as JSON. Each key is the device type number and
 * a bar, followed by a text part. Plugging and then unplugging headphones must each post a devices
 * message whose outputs count changes. findDevice is given a key whose text part matches nothing
 * and must fall back to the device of the same type number.
 */
package com.ixrivio.khbros.micflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import app.audio.AudioDevices;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/** Job 6: MFA.devices(), the devices event on plug and unplug, findDevice's type fallback. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Builds a shadow device of that type, with every other property left at the builder's
     * defaults.
     */
    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * The newest page message must be a devices message; returns how many outputs it lists.
     */
    static int outputsInLast(List<JSONObject> messages) throws Exception {
        JSONObject last = messages.get(messages.size() - 1);
        assertEquals("devices", last.get("type"));
        return last.getJSONObject("devices").getJSONArray("outputs").length();
    }

    @Test
    public void listsAndTellsPlugAndUnplug() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        List<JSONObject> messages = AppTestSupport.page(activity).messages;
        ShadowAudioManager am = shadowOf(activity.getSystemService(AudioManager.class));
        // False means the device is added without notifying callbacks, so no devices event is
        // posted here.
        am.addInputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        am.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), false);
        JSONObject devices = new JSONObject(AppTestSupport.bridge(activity).devices());
        JSONObject in = devices.getJSONArray("inputs").getJSONObject(0);
        JSONObject out = devices.getJSONArray("outputs").getJSONObject(0);
        assertEquals("3|robolectric wired 3 robolectric ",
                in.get("key") + " " + in.get("kind") + " " + in.get("type") + " " + in.get("name") + " " + in.get("addr"));
        assertEquals("2| speaker", out.get("key") + " " + out.get("kind"));
        AudioDeviceInfo headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        // True notifies the registered callbacks, and idle() delivers them so the page receives a
        // devices message.
        am.addOutputDevice(headphones, true);
        AppTestSupport.idle();
        assertEquals(2, outputsInLast(messages));
        // Type 4 is TYPE_WIRED_HEADPHONES; "gone" names no device, so the lookup falls back to the
        // only device of type 4.
        assertSame(headphones, AudioDevices.findDevice(activity, false, "4|gone"));
        am.removeOutputDevice(headphones, true);
        AppTestSupport.idle();
        assertEquals(1, outputsInLast(messages));
    }
}
