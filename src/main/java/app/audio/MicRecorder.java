/*
 * Float stereo frames are turned into 16-bit chunks on a bounded queue of 600 chunks. The writer
 * thread, running AacEncodeTask, starts in the constructor and consumes that queue.
 */
package app.audio;

import java.util.concurrent.ArrayBlockingQueue;

import kotlin.ranges.RangesKt;

public final class MicRecorder {
    public MicRecorder(java.io.File outputFile, int sampleRate) {
        this.outputFile = outputFile;
        this.sampleRate = sampleRate;
        this.queue = new ArrayBlockingQueue(600);
        this.recording = true;
        this.accepting = true;
        Thread thread = new Thread(new AacEncodeTask(this, 1), "MicFlow record");
        thread.start();
        this.writerThread = thread;
    }

    public final void queueSamples(float[] buffer, int frames) {
        if (!this.recording) return;
        short[] chunk = new short[frames * 2];
        for (int i = 0; i < chunk.length; i++) {
            // Samples are clamped to ±1 and scaled by 32767, with truncation toward zero. For
            // example, 1.5 gives 32767 and -0.5 gives -16383.
            chunk[i] = (short)(RangesKt.coerceIn(buffer[i], -1.0f, 1.0f) * 32767);
        }
        // offer never blocks. With 600 chunks waiting, the chunk is dropped and samplesWritten
        // does not advance.
        if (this.queue.offer(chunk)) this.samplesWritten += frames;
    }

    public final int sampleRate;
    public final java.io.File outputFile;
    public final ArrayBlockingQueue queue;
    public volatile long samplesWritten;
    public volatile boolean recording;
    public volatile boolean accepting;
    public final Thread writerThread;
}
