package app.audio;

/**
 * Creates one of the owner's work buffers, chosen by {@link #kind}.
 */
public final class BufferFactory extends G.d_2 implements F.a_2 {
    public final int kind;
    public final SpectralProcessor owner;

    public BufferFactory(SpectralProcessor owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        // Each call makes a new object sized from owner.binCount at call time. Every kind except 3
        // gives a float array.
        return switch (kind) {
            case 0 -> new float[owner.binCount];
            case 1 -> new float[owner.binCount];
            case 2 -> new float[owner.binCount];
            case 3 -> new FftProcessor(owner.binCount);
            default -> new float[owner.binCount];
        };
    }
}
