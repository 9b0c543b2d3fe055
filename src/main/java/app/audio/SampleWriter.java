package app.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Each call writes one stereo frame into output.element as L,R at index 2*counter and advances
 * counter. Frames at or past limit are dropped silently, so the array needs at least 2*limit
 * floats.
 */
public final class SampleWriter extends Lambda implements Function2 {
    public SampleWriter(IntRef counter, int limit, ObjectRef output) {
        super(2);
        this.counter = counter;
        this.limit = limit;
        this.output = output;
    }

    @Override
    public final Object invoke(Object left, Object right) {
        float l = ((Number) left).floatValue();
        float r = ((Number) right).floatValue();
        IntRef counter = this.counter;
        if (counter.element < this.limit) {
            float[] arr = (float[]) this.output.element;
            int idx = counter.element * 2;
            arr[idx] = l;
            arr[idx + 1] = r;
            counter.element++;
        }
        return Unit.INSTANCE;
    }

    public final IntRef counter;
    public final int limit;
    public final ObjectRef output;
}
