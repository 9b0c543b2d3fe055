package app.audio;

/** Oscillator phase in radians, advanced by the chain at sampleRate. */
public final class Lfo {
    public final int sampleRate;
    public double phase;

    public Lfo(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
