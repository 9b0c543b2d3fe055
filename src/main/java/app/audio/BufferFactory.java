package app.audio;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Creates one of the owner's work buffers, chosen by {@link #kind}.
 */
public final class BufferFactory extends Lambda implements Function0 {
    public final int kind;
    public final SpectralProcessor owner;

    public BufferFactory(SpectralProcessor owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Each call makes a new object sized from owner.fftLength at call time. Every kind except 3
        // gives a float array.
        return switch (kind) {
            case 0 -> new float[owner.fftLength];
            case 1 -> new float[owner.fftLength];
            case 2 -> new float[owner.fftLength];
            case 3 -> new FftProcessor(owner.fftLength);
            default -> new float[owner.fftLength];
        };
    }
}
