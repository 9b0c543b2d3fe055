package app.audio;

/**
 * State for one of the chain's two dynamics stages. Mode 1 is a noise gate
 * (envelope, adaptive noise floor, smoothed gate gain); any other mode is a
 * compressor (threshold in dB, ratio, makeup gain in dB, envelope, smoothed
 * gain). Each field holds the gate's value or the compressor's value.
 */
public final class LevelDetector {
    /**
     * Fields change meaning with the mode given to the constructor. Read the class comment before
     * using one.
     */
    public float envelopeOrThreshold;
    public float floorOrRatio;
    public float gainOrMakeupDb;
    public float releaseOrGain;
    public final float floorRiseOrAttack;
    public final float openRateOrRelease;
    public final float closeRateOrSmoothing;
    public float attackOrEnvelope;

    public LevelDetector(int sampleRate, int mode) {
        switch (mode) {
            case 1: {
                floorOrRatio = 0.003F;
                gainOrMakeupDb = 1.0F;
                double rate = sampleRate;
                // Retention factors of the form exp(-1/(τ·sr)). At 48 kHz, 3 ms gives about
                // 0.9931.
                attackOrEnvelope = (float) Math.exp(-1.0 / (0.003 * rate));
                releaseOrGain = (float) Math.exp(-1.0 / (0.1 * rate));
                double one = 1;
                // Step fractions of the form 1 - exp(...), used as the per-sample share of the
                // move toward a target.
                floorRiseOrAttack = (float) (one - Math.exp(-1.0 / (4.0 * rate)));
                openRateOrRelease = (float) (one - Math.exp(-1.0 / (0.004 * rate)));
                closeRateOrSmoothing = (float) (one - Math.exp(-1.0 / (rate * 0.18)));
                return;
            }
            default: {
                // Compressor: -34 dB threshold, ratio 3, +12 dB makeup, starting at unity gain.
                envelopeOrThreshold = -34.0F;
                floorOrRatio = 3.0F;
                gainOrMakeupDb = 12.0F;
                releaseOrGain = 1.0F;
                double rate = sampleRate;
                floorRiseOrAttack = (float) Math.exp(-1.0 / (0.005 * rate));
                openRateOrRelease = (float) Math.exp(-1.0 / (0.15 * rate));
                closeRateOrSmoothing = (float) (1 - Math.exp(-1.0 / (rate * 0.01)));
                return;
            }
        }
    }
}
