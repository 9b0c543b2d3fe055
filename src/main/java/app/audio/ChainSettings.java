package app.audio;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One immutable snapshot of the settings JSON (SettingsStore's keys) as the audio chain and the
 * capture loop read it. A missing key takes SettingsStore's default.
 */
public final class ChainSettings {
    /** The "fx" names; the index is AudioChain's mode (0 passes the signal through). */
    public static final List<String> EFFECTS = Arrays.asList("none", "deep", "high", "robot", "echo", "reverb");

    public final String inputDevice;
    public final String outputDevice;
    public final float targetGain;
    public final boolean noiseSuppression;
    public final boolean echoCancellation;
    public final boolean enabled;
    public final boolean hearing;
    public final double bassGainDb;
    public final double midGainDb;
    public final double highGainDb;
    public final int mode;
    public final float mix;
    // Any "delay" but "low" takes the larger capture buffer.
    public final boolean largeBuffer;
    private final float musicVolume;
    private final boolean ducking;

    public ChainSettings(JSONObject json) {
        inputDevice = json.optString("inKey", "");
        outputDevice = json.optString("outKey", "");
        targetGain = (float) json.optDouble("vol", 100) / 100f;
        noiseSuppression = json.optBoolean("clean", false);
        echoCancellation = json.optBoolean("echoCut", true);
        enabled = json.optBoolean("guard", true);
        hearing = json.optBoolean("hearing", false);
        bassGainDb = json.optDouble("bass", 0);
        midGainDb = json.optDouble("mid", 0);
        highGainDb = json.optDouble("treble", 0);
        mode = Math.max(0, EFFECTS.indexOf(json.optString("fx", "none")));
        mix = (float) json.optDouble("fxAmount", 80) / 100f;
        largeBuffer = !"low".equals(json.optString("delay", "low"));
        musicVolume = (float) json.optDouble("musicVol", 70) / 100f;
        ducking = json.optBoolean("duck", true);
    }

    /** The music level in the mix. */
    public final float wetLevel() {
        return musicVolume;
    }

    /** Whether the voice ducks the music. */
    public final boolean isDucking() {
        return ducking;
    }
}
