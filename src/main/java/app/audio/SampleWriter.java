package app.audio;

import core.Markers;
import functions.PairConsumer;
import runtime.Counter;
import runtime.Lambda;
import runtime.SampleBuffer;

/**
 * Each call writes one stereo frame into output.samples as L,R at index 2*counter and advances
 * counter. Frames at or past limit are dropped silently, so the array needs at least 2*limit
 * floats.
 */
public final class SampleWriter extends Lambda implements PairConsumer {
    public SampleWriter(Counter counter, int limit, SampleBuffer output) {
        super(2);
        this.counter = counter;
        this.limit = limit;
        this.output = output;
    }

    @Override
    public final Object accept(Object left, Object right) {
        float l = ((Number) left).floatValue();
        float r = ((Number) right).floatValue();
        Counter counter = this.counter;
        if (counter.value < this.limit) {
            float[] arr = (float[]) this.output.samples;
            int idx = counter.value * 2;
            arr[idx] = l;
            arr[idx + 1] = r;
            counter.value++;
        }
        return Markers.UNIT;
    }

    public final Counter counter;
    public final int limit;
    public final SampleBuffer output;
}
