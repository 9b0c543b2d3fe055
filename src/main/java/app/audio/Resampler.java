/*
 * step is source frames per output frame. position carries the fractional leftover into the next
 * chunk.
 */
package app.audio;

/** Linear interpolating resampler, one chunk per call, position carried across. */
public final class Resampler {
    public double position;
    public float lastLeft;
    public float lastRight;

    public final void resample(float[] left, float[] right, int count, double step, SampleWriter sink) {
        if (count <= 0) return;
        while (true) {
            double pos = this.position;
            if (!(pos <= count - 1)) break;
            int i = (int) Math.floor(pos);
            float frac = (float)(this.position - i);
            // A position in (-1, 0) interpolates from the previous chunk's last frame.
            float l0 = i < 0 ? this.lastLeft : left[i];
            float r0 = i < 0 ? this.lastRight : right[i];
            int ni = i + 1;
            float l1 = ni < count ? left[ni] : l0;
            float r1 = ni < count ? right[ni] : r0;
            sink.invoke(l0 + (l1 - l0) * frac, r0 + (r1 - r0) * frac);
            this.position += step;
        }
        // For example, with count 100 and step 0.5 the last output is at 99.0 and the loop stops
        // at 99.5. That becomes -0.5, which blends lastLeft with left[0] next time.
        this.position -= count;
        this.lastLeft = left[count - 1];
        this.lastRight = right[count - 1];
    }
}
