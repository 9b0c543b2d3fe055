package app.audio;

public final class SmoothingGain {
    public final float smoothing;
    public float gain = 1f;

    public SmoothingGain(int rate) {
        double tau = 0.08;  // envelope time constant, seconds
        // One-pole coefficient. For rate 48000: 1 - e^(-1/3840) ≈ 0.00026 per sample.
        smoothing = (float) (1 - Math.exp(-1.0 / (rate * tau)));
    }

    public final float smooth(float newLevel) {
        final float CEILING = 0.9f;  // peak ceiling ~ -0.9 dBFS
        // Scales the peak to 0.9. For example, a level of 1.8 gives a target of 0.5.
        float target = newLevel > CEILING ? CEILING / newLevel : 1f;
        // Instant attack (down to the new ceiling), gradual release.
        gain = target < gain ? target : gain + (target - gain) * smoothing;
        return gain;
    }
}
