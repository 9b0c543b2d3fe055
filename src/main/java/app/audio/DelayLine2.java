/*
 * Echo buffer: 0.32 s of samples plus a wrap-around position.
 */
package app.audio;

public final class DelayLine2 {
    public final float[] buffer;

    public int position;

    public DelayLine2(int sampleRate) {
        this.buffer = new float[(int) (sampleRate * 0.32d)];
    }
}
