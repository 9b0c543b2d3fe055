/*
 * Suppresses a reference signal's echo in a mono capture stream, one sample at a time.
 * pushStereoFrames writes the reference, averaged from stereo, into a 65536-sample ring.
 * pushSample gathers capture samples into hops; for each hop it compares every frequency bin with
 * the reference's power echoDelay samples back, lowers the gain where the reference dominates, and
 * resynthesizes the audio. Both paths also fill block-averaged histories. echoDelay is assigned
 * only in the constructor here; while it is negative, or enabled is false, frames pass through
 * unchanged but still one hop late.
 */
package app.audio;

import java.util.Arrays;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Spectral echo suppressor working on 256-sample frames with a hop of 128 samples,
 * using overlap-add resynthesis.
 */
public final class SpectralProcessor {

    /**
     * bufferMask (65535) wraps writePos into the ring, which holds about 1.37 s of reference at
     * 48000 Hz.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Power of two, so historyMask (32767) wraps indices into captureHistory and playbackHistory.
     */
    private static final int HISTORY_SIZE = 32768;

    public final int sampleRate;
    public final int blockSize;
    public final int hopSize;
    public final int fftLength;
    public final int binCount;
    public final int bufferMask;
    public final int historyMask;

    public final FftProcessor fft;
    public final float[] window;
    public final float[] ringBuffer;
    public final float[] inputBlock;
    public final float[] inputFrame;
    public final float[] overlap;
    public final float[] outputBlock;
    public final float[] windowedReal;
    public final float[] windowedImag;
    public final float[] spectrumReal;
    public final float[] spectrumImag;
    public final float[] bandPower;
    public final float[] smoothPower;
    public final float[] gainDb;
    public final float[] gainLinear;
    public final float[] smoothGain;
    public final float[] gain;
    public final float[] smoothedGain;

    public final float[] captureHistory;
    public final float[] playbackHistory;
    public final double samplesPerBlock;
    public final int maxLag;
    public final int midLag;
    public final int minLag;

    /**
     * echoDelay value the per-bin state was last reset for. It starts at -1, like echoDelay, so
     * the first hop does no reset.
     */
    public int lastHop = -1;
    /**
     * Position within the current hop, 0 to 127; reaching 128 triggers frame processing.
     */
    public int bufferPos;
    public int blockCount;
    public int playbackBlockCount;
    public int agreeStreak;
    /**
     * Capture samples in completed hops; computeBand places the reference frame relative to it.
     */
    public long sampleCount;
    /**
     * Count of reference samples written; its masked value indexes ringBuffer.
     */
    public long writePos;
    public volatile long captureHistoryIndex;
    public volatile long playbackHistoryIndex;
    /**
     * Decaying peak of hop energy: it jumps to any larger energy and otherwise shrinks by
     * attackCoef each hop.
     */
    public float noiseFloor;
    public float peakTotal;
    public float blockSum;
    public float playbackBlockSum;
    public final float attackCoef;
    public final float releaseCoef;
    public final float gainUp;
    public final float gainDown;
    public final float gainScale;
    public final float gainFloor;
    public final float epsilon;
    public volatile boolean enabled;

    public final Lazy<FftProcessor> lagFft;
    public final Lazy<float[]> playbackReal;
    public final Lazy<float[]> playbackImag;
    public final Lazy<float[]> captureReal;
    public final Lazy<float[]> captureImag;
    public int candidateLag;
    public int lastLag;
    /**
     * Reference delay in samples; -1 means no delay is set and frames pass through.
     */
    public volatile int echoDelay;

    public SpectralProcessor(int sampleRate) {
        this.sampleRate = sampleRate;
        hopSize = 128;
        // 129 bins: 0 through the Nyquist bin 128 of a 256-point real transform.
        binCount = (256 / 2) + 1;
        fft = new FftProcessor(256);

        // Square root of a Hann window, applied on analysis and on synthesis
        float[] w = new float[256];
        // Applied twice, this window squares to Hann, and Hann copies 128 apart sum to 1: (0.5 -
        // 0.5cos) + (0.5 + 0.5cos) = 1. Unmodified frames therefore rebuild the input exactly.
        for (int i = 0; i < 256; i++) {
            w[i] = (float) Math.sqrt(0.5f - 0.5f * (float) Math.cos(2.0 * Math.PI * i / 256));
        }
        window = w;

        bufferMask = BUFFER_SIZE - 1;
        ringBuffer = new float[BUFFER_SIZE];
        inputFrame = new float[256];
        overlap = new float[256];
        inputBlock = new float[hopSize];
        outputBlock = new float[hopSize];
        windowedReal = new float[256];
        windowedImag = new float[256];
        spectrumReal = new float[binCount];
        spectrumImag = new float[binCount];
        bandPower = new float[binCount];
        smoothPower = new float[binCount];

        float[] gdb = new float[binCount];
        // Per-bin gain starts at -40 dB, the same value a delay change resets it to.
        for (int i = 0; i < binCount; i++) gdb[i] = -40f;
        gainDb = gdb;

        gainLinear = new float[binCount];
        smoothGain = new float[binCount];
        float[] g = new float[binCount];
        for (int i = 0; i < binCount; i++) g[i] = 1f;
        gain = g;
        smoothedGain = new float[binCount];
        lastHop = -1;

        // Per-hop decay factors for 0.5 s and 0.06 s time constants. At 48000 Hz, attackCoef =
        // exp(-128/24000) ≈ 0.9947 and releaseCoef = exp(-128/2880) ≈ 0.9565.
        attackCoef = (float) Math.exp(-hopSize / (sampleRate * 0.5));
        releaseCoef = (float) Math.exp(-hopSize / (sampleRate * 0.06));
        gainUp = 0.3f;
        gainDown = 1.2f;
        gainScale = 3f;
        gainFloor = 0.1f;
        epsilon = 1e-12f;
        enabled = true;

        // At 48000 Hz, blockSize is 6 and samplesPerBlock is 8000. That gives maxLag 16000, midLag
        // 4800 and minLag 160 history entries.
        blockSize = Math.max(1, (int) Math.round(sampleRate / 8000.0));
        samplesPerBlock = sampleRate / (double) blockSize;
        historyMask = HISTORY_SIZE - 1;
        captureHistory = new float[HISTORY_SIZE];
        playbackHistory = new float[HISTORY_SIZE];
        maxLag = (int) (2.0 * samplesPerBlock);
        midLag = (int) (0.60 * samplesPerBlock);
        minLag = (int) (0.02 * samplesPerBlock);
        // A power of two greater than maxLag + midLag. At 48000 Hz, 20800 has highestOneBit 16384,
        // which doubles to 32768.
        fftLength = Integer.highestOneBit(maxLag + midLag) << 1;

        // These buffers are built by BufferFactory only on the first getValue, so nothing is
        // allocated until they are read.
        lagFft = LazyKt.lazy(new BufferFactory(this, 3));
        playbackReal = LazyKt.lazy(new BufferFactory(this, 1));
        playbackImag = LazyKt.lazy(new BufferFactory(this, 0));
        captureReal = LazyKt.lazy(new BufferFactory(this, 4));
        captureImag = LazyKt.lazy(new BufferFactory(this, 2));
        candidateLag = -1;
        lastLag = -1;
        echoDelay = -1;
    }

    public final float[] getCaptureImag() { return captureImag.getValue(); }
    public final float[] getCaptureReal() { return captureReal.getValue(); }

    /**
     * Feeds one sample and returns the processed sample delayed by one hop.
     * Every full hop the frame is transformed, attenuated against the reference
     * signal at {@link #echoDelay} samples back, and overlap-added into the output.
     */
    public final float pushSample(float sample) {
        // Capture samples are averaged in groups of blockSize into captureHistory, separately from
        // hop processing.
        blockSum += sample;
        if (++blockCount == blockSize) {
            // The int cast keeps the low 32 bits, which is enough because the mask keeps only 15.
            captureHistory[(int) captureHistoryIndex & historyMask] = blockSum / blockSize;
            captureHistoryIndex += 1;
            blockSum = 0f;
            blockCount = 0;
        }

        inputBlock[bufferPos] = sample;
        // This slot is read before the sample can complete a hop, so the return value comes from
        // the previous hop's output: a 128-sample delay.
        float output = outputBlock[bufferPos];

        if (++bufferPos == hopSize) {
            // inputFrame slides: the newer half moves to the front and the fresh hop fills the
            // back, leaving the last 256 samples.
            System.arraycopy(inputFrame, hopSize, inputFrame, 0, hopSize);
            System.arraycopy(inputBlock, 0, inputFrame, hopSize, hopSize);
            sampleCount += hopSize;

            float energy = 0f;
            for (int i = 0; i < hopSize; i++) {
                float v = inputBlock[i];
                energy += v * v;
            }
            noiseFloor = Math.max(energy, noiseFloor * attackCoef);
            // quiet holds when this hop's energy is under a tenth of the decaying peak.
            boolean quiet = energy < noiseFloor * 0.1f;

            for (int i = 0; i < 256; i++) {
                windowedReal[i] = inputFrame[i] * window[i];
                windowedImag[i] = 0f;
            }
            fft.transform(windowedReal, windowedImag, false);

            // echoDelay is read once, so the reset check and both reference frames use one value
            // for this hop. A change resets the per-bin state to its start values.
            int hop = echoDelay;
            if (hop != lastHop) {
                Arrays.fill(bandPower, 0f);
                Arrays.fill(smoothPower, 0f);
                Arrays.fill(gainDb, -40f);
                Arrays.fill(gainLinear, 0f);
                Arrays.fill(gain, 1f);
                lastHop = hop;
            }

            if (hop < 0 || !enabled) {
                // Pass-through case: the transform overwrote windowedReal, so the windowed frame
                // is rebuilt here, and overlap-add windows it a second time.
                for (int i = 0; i < 256; i++) {
                    windowedReal[i] = inputFrame[i] * window[i];
                }
            } else {
                // The capture spectrum is saved because computeBand reuses windowedReal and
                // windowedImag.
                System.arraycopy(windowedReal, 0, spectrumReal, 0, binCount);
                System.arraycopy(windowedImag, 0, spectrumImag, 0, binCount);

                // Each bin keeps the larger power of two reference frames, echoDelay and 128 fewer
                // samples back. With echoDelay 300 they start 556 and 428 samples before
                // sampleCount; below 128 the second offset clamps to 0.
                computeBand(hop, true);
                computeBand(Math.max(0, hop - hopSize), false);

                float totalPower = 0f;
                for (int i = 0; i < binCount; i++) totalPower += bandPower[i];
                peakTotal = Math.max(totalPower, peakTotal * attackCoef);
                // loud means the reference holds at least 1% of its decaying peak power and is
                // above near-silence.
                boolean loud = totalPower > peakTotal * 0.01f && totalPower > 1e-9f;

                for (int i = 0; i < binCount; i++) {
                    // smoothPower follows rises at once and decays by releaseCoef per hop.
                    smoothPower[i] = Math.max(bandPower[i], smoothPower[i] * releaseCoef);
                    // Gains adapt only in hops where the capture is quiet and the reference is
                    // loud.
                    if (quiet && loud) {
                        float noisePower = (spectrumReal[i] * spectrumReal[i]
                                + spectrumImag[i] * spectrumImag[i]) / (smoothPower[i] + epsilon);
                        float targetDb = 10f * (float) Math.log10(Math.max(noisePower, 1e-6f));
                        float current = gainDb[i];
                        // The capture-to-reference power ratio in dB is the target. gainDb steps
                        // toward it by +0.3 or -1.2 dB per hop, within -60 to 0; from -40, a
                        // target of -10 gives -39.7 and a target of -50 gives -41.2.
                        gainDb[i] = targetDb > current
                                ? Math.min(current + gainUp, 0f)
                                : Math.max(current - gainDown, -60f);
                        gainLinear[i] = (float) Math.pow(10f, gainDb[i] * 0.1f);
                    }
                }

                for (int i = 0; i < binCount; i++) {
                    // 1-2-1 smoothing across neighbouring bins; edge bins repeat their own value.
                    smoothGain[i] = (gainLinear[Math.max(i - 1, 0)] + 2f * gainLinear[i]
                            + gainLinear[Math.min(i + 1, binCount - 1)]) * 0.25f;
                }

                for (int i = 0; i < binCount; i++) {
                    float power = spectrumReal[i] * spectrumReal[i] + spectrumImag[i] * spectrumImag[i];
                    // The gain falls as the weighted reference power nears the bin's power, never
                    // below 0.1. Example: smoothGain 0.1 with smoothPower equal to power gives 1 -
                    // 3 * 0.1 = 0.7; averaging with the old gain then halves each step.
                    float reduction = Math.max(gainFloor,
                            1f - gainScale * smoothGain[i] * smoothPower[i] / (power + epsilon));
                    gain[i] = gain[i] * 0.5f + reduction * 0.5f;
                }

                for (int i = 0; i < binCount; i++) {
                    smoothedGain[i] = (gain[Math.max(i - 1, 0)] + 2f * gain[i]
                            + gain[Math.min(i + 1, binCount - 1)]) * 0.25f;
                }

                for (int i = 0; i < binCount; i++) {
                    windowedReal[i] = spectrumReal[i] * smoothedGain[i];
                    windowedImag[i] = spectrumImag[i] * smoothedGain[i];
                }

                // Restore conjugate symmetry so the inverse transform is real
                for (int i = 1; i < hopSize; i++) {
                    // Only bins 0 to 128 were scaled. Bins 129 to 255 are rebuilt as mirrors of
                    // 127 down to 1, and bins 0 and 128 stay as they are.
                    windowedReal[256 - i] = windowedReal[i];
                    windowedImag[256 - i] = -windowedImag[i];
                }
                fft.transform(windowedReal, windowedImag, true);
            }

            // The frame is windowed again and summed onto the previous tail. The first 128 values
            // are finished output; the rest shifts forward, and the back half is cleared for the
            // next frame.
            for (int i = 0; i < 256; i++) {
                overlap[i] += windowedReal[i] * window[i];
            }
            System.arraycopy(overlap, 0, outputBlock, 0, hopSize);
            System.arraycopy(overlap, hopSize, overlap, 0, hopSize);
            Arrays.fill(overlap, hopSize, 256, 0f);
            bufferPos = 0;
        }

        return output;
    }

    /**
     * Reads frameCount interleaved left/right pairs, so stereoSamples needs at least 2 *
     * frameCount values. Each mono average goes into the ring and into the block-averaged
     * playbackHistory.
     */
    public final void pushStereoFrames(float[] stereoSamples, int frameCount) {
        for (int i = 0; i < frameCount; i++) {
            float left = stereoSamples[i * 2];
            float right = stereoSamples[i * 2 + 1];
            float avg = (left + right) * 0.5f;

            ringBuffer[(int) writePos & bufferMask] = avg;
            writePos += 1;

            playbackBlockSum += avg;
            if (++playbackBlockCount == blockSize) {
                playbackHistory[(int) playbackHistoryIndex & historyMask] = playbackBlockSum / blockSize;
                playbackHistoryIndex += 1;
                playbackBlockSum = 0f;
                playbackBlockCount = 0;
            }
        }
    }

    /** Power spectrum of the reference signal {@code hopOffset} samples back, stored or max-merged into bandPower. */
    public final void computeBand(int hopOffset, boolean overwrite) {
        // The capture frame spans sampleCount-256 to sampleCount-1. This frame is the same span
        // moved hopOffset back on the reference's own count.
        long baseIndex = sampleCount - 256 - hopOffset;
        for (int i = 0; i < 256; i++) {
            long pos = baseIndex + i;
            float sample = 0f;
            // Positions before the start, not yet written, or more than 65535 back (already
            // overwritten in the ring) read as 0.
            if (pos >= 0 && pos < writePos && writePos - pos <= bufferMask) {
                sample = ringBuffer[(int) pos & bufferMask];
            }
            windowedReal[i] = sample * window[i];
            windowedImag[i] = 0f;
        }
        fft.transform(windowedReal, windowedImag, false);
        for (int i = 0; i < binCount; i++) {
            float power = windowedReal[i] * windowedReal[i] + windowedImag[i] * windowedImag[i];
            bandPower[i] = overwrite ? power : Math.max(bandPower[i], power);
        }
    }
}
