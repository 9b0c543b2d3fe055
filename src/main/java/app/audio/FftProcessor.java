/*
 * Computes complex discrete Fourier transforms for one fixed length. The tables built in the
 * constructor are reused by every call, so one instance serves any number of blocks of that
 * length. Callers pass real and imaginary arrays at least size long, and the results replace the
 * inputs.
 */
package app.audio;

/**
 * Radix-2 Cooley-Tukey FFT of a power-of-two size. Cosine/sine tables
 * and the bit-reversal permutation are built once; each call then works
 * in place on the caller's arrays.
 */
public final class FftProcessor {
    public final int size;
    public final int levels;          // log2(size)
    public final float[] cosTable;    // length size/2
    public final float[] sinTable;    // length size/2
    public final int[] bitReverse;    // length size

    public FftProcessor(int size) {
        this.size = size;
        // The trailing-zero count equals log2 only for a power of two; for example, size 1024
        // gives 10.
        this.levels = Integer.numberOfTrailingZeros(size);
        this.cosTable = new float[size / 2];
        for (int j = 0; j < cosTable.length; j++) {
            cosTable[j] = (float) Math.cos(2 * Math.PI * j / size);
        }
        this.sinTable = new float[size / 2];
        for (int j = 0; j < sinTable.length; j++) {
            sinTable[j] = (float) Math.sin(2 * Math.PI * j / size);
        }
        int[] bitReverse = new int[size];
        for (int j = 0; j < size; j++) {
            // Reverses the low levels bits of j; for size 8, index 1 (001) maps to 4 (100) and 3
            // (011) maps to 6 (110).
            bitReverse[j] = Integer.reverse(j) >>> (32 - levels);
        }
        this.bitReverse = bitReverse;
    }

    /** In-place forward or (inverse, including the 1/size scale) transform. */
    public final void transform(float[] re, float[] im, boolean inverse) {
        for (int j = 0; j < size; j++) {
            int k = bitReverse[j];
            // Swapping only when k > j exchanges each pair once; swapping again at k would undo
            // the first swap.
            if (k > j) {
                float tmp = re[j]; re[j] = re[k]; re[k] = tmp;
                tmp = im[j]; im[j] = im[k]; im[k] = tmp;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            int half = len / 2;
            // For example, size 8 and len 4 give step 2, so the twiddles read table entries 0 and
            // 2.
            int step = size / len;      // table stride for this stage
            for (int i = 0; i < size; i += len) {
                int cosIndex = 0;
                for (int j = i; j < i + half; j++) {
                    float wCos = cosTable[cosIndex];
                    // The forward transform uses the negative-sine twiddle and the inverse uses
                    // the positive one, so an inverse after a forward undoes it once scaled.
                    float wSin = inverse ? sinTable[cosIndex] : -sinTable[cosIndex];
                    cosIndex += step;
                    float realU = re[j + half];
                    float imagU = im[j + half];
                    float realT = realU * wCos - imagU * wSin;
                    float imagT = realU * wSin + imagU * wCos;
                    re[j + half] = re[j] - realT;
                    im[j + half] = im[j] - imagT;
                    re[j] += realT;
                    im[j] += imagT;
                }
            }
        }
        if (inverse) {
            float scale = 1f / size;
            for (int j = 0; j < size; j++) {
                re[j] *= scale;
                im[j] *= scale;
            }
        }
    }

}
