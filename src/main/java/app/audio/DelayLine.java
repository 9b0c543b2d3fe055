/*
 * Two read taps on an 8192-sample circular buffer are swept by one phase, half a cycle apart. Each
 * tap is scaled by a sin² window before the two are summed. process writes the input, reads both
 * taps by linear interpolation, then advances the phase and the write index.
 */
package app.audio;

public final class DelayLine {
    public final float[] buffer;
    public int writeIndex;
    public final float delayScale;
    public float phase;
    public final int maskValue;

    public DelayLine(int delayCode) {
        this.maskValue = 8191;
        this.buffer = new float[8192];
        this.delayScale = (float)(0.05 * delayCode);
    }

    public final float process(float input, float intensity) {
        this.buffer[this.writeIndex & this.maskValue] = input;
        float phase1 = this.phase;
        // Because sin²(πp) + sin²(π(p+0.5)) = 1, the two gains always sum to 1. At p = 0.25 each
        // gain is 0.5.
        float phase2 = (phase1 + 0.5f) % 1.0f;
        float amp1 = (float) Math.sin(phase1 * 3.1415927f);
        float amp2 = (float) Math.sin(3.1415927f * phase2);
        float out1 = this.readInterpolated(phase1 * this.delayScale) * amp1 * amp1;
        float out2 = this.readInterpolated(phase2 * this.delayScale) * amp2 * amp2;
        // An intensity of 1 freezes the phase. Above 1 the step turns negative and is wrapped
        // upward by the next lines.
        this.phase += (1.0f - intensity) / this.delayScale;
        if (this.phase >= 1.0f) this.phase -= 1.0f;
        if (this.phase < 0.0f) this.phase += 1.0f;
        this.writeIndex = (this.writeIndex + 1) & this.maskValue;
        return out1 + out2;
    }

    public final float readInterpolated(float delay) {
        // Reading starts one slot before the write index. A negative base still wraps through the
        // mask: position -0.25 gives base -1, slot 8191 and frac 0.75.
        float position = (float)(this.writeIndex - 1) - delay;
        int base = (int) Math.floor(position);
        float frac = position - base;
        float s0 = this.buffer[base & this.maskValue];
        float s1 = this.buffer[(base + 1) & this.maskValue];
        return s0 + (s1 - s0) * frac;
    }
}
