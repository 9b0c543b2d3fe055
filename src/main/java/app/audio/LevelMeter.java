package app.audio;

/**
 * Feedback guard state sized by "sampleRate". Only detectedFrequency is volatile, so it can be read from another thread.
 */
public final class LevelMeter {
    private static final int SLOTS = 4;
    private static final double GATE_SECONDS = 0.04;

    public final int sampleRate;
    public final Biquad[] notches = new Biquad[SLOTS];
    public final float[] notchFrequencies = new float[SLOTS];
    public final long[] notchTimes = new long[SLOTS];
    public float gain = 1;
    public float targetGain = 1;
    public float firstCrossing = -1;
    public float lastCrossing = -1;
    public long sampleCount = 0;
    public long holdUntil = 0;
    public float peak;
    public float previous;
    public int crossings;

    public volatile float detectedFrequency = 0f;
    public int blockCount;

    public float lastFrequency;
    public double sumSquares;
    public int stableBlocks;
    public final int blockSize;

    public LevelMeter(int sampleRate) {
        this.sampleRate = sampleRate;
        for (int i = 0; i < SLOTS; i++) {
            notches[i] = new Biquad();
        }
        // Truncated toward zero. For example, sampleRate 48000 gives 1920 and sampleRate 20 gives 0.
        blockSize = (int) (sampleRate * GATE_SECONDS);
    }

    public final float takeGuardLevel() {
        return detectedFrequency;
    }

    /**
     * Clears only detectedFrequency. The envelopes, notchFrequencies and filters keep their values.
     */
    public final void resetGuard() {
        detectedFrequency = 0;
    }
}
