package app.audio;

/**
 * Meter state sized by "size". Only level is volatile, so it can be read from another thread.
 */
public final class LevelMeter {
    private static final int SLOTS = 4;
    private static final double GATE_SECONDS = 0.04;

    public final int size;
    public final Biquad[] slots = new Biquad[SLOTS];
    public final float[] history = new float[SLOTS];
    public final long[] times = new long[SLOTS];
    public float gainLeft = 1;
    public float gainRight = 1;
    public float floor = -1;
    public float ceiling = -1;
    public long timestamp = 0;
    public long lastTick = 0;
    public float peakEnv;
    public float rmsEnv;
    public int windowPos;

    public volatile float level = 0f;
    public int writeIndex;

    public float undoGain;
    public double accumulator;
    public int holdCount;
    public final int gateLength;

    public LevelMeter(int size) {
        this.size = size;
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = new Biquad();
        }
        // Truncated toward zero. For example, size 48000 gives 1920 and size 20 gives 0.
        gateLength = (int) (size * GATE_SECONDS);
    }

    public final float getLevel() {
        return level;
    }

    /**
     * Clears only level. The envelopes, history and filters keep their values.
     */
    public final void reset() {
        level = 0;
    }
}
