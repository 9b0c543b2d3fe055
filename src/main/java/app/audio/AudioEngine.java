/*
 * A 96000-frame interleaved stereo float ring links one decode thread to the playback reader.
 * startDecoding bumps generation under the lock, resets both positions and starts a
 * TrackDecodeTask holding the new value as its ticket. That task feeds writeSamples, which stops
 * as soon as generation moves on. readSamples drains what is buffered and pads with silence. Once
 * input is exhausted, an underrun flags the end, and restart then decodes again from 0.
 */
package app.audio;

import kotlin.jvm.internal.Ref.IntRef;

public final class AudioEngine {
    public AudioEngine(android.content.Context context) {
        this.context = context;
        this.title = "";
        this.sampleRate = 48000;
        this.ring = new float[96000 * 2];
        this.lock = new Object();
    }

    public final void restart(int sampleRate) {
        // With no uri loaded, restart returns at once and leaves active unchanged.
        if (this.uri == null) return;
        // After the end, decoding restarts at 0 s. Otherwise only a rate change restarts it, at
        // the played position converted with the old rate: 96000 frames at 48000 Hz gives 2.0 s.
        // The same rate keeps the running decode.
        if (this.ended) startDecoding(0.0, sampleRate);
        else if (sampleRate != this.sampleRate) startDecoding((double) this.samplesPlayed / this.sampleRate, sampleRate);
        this.ended = false;
        this.active = true;
    }

    public final void writeSamples(float[] samples, int frames, int ticket) throws InterruptedException {
        int written = 0;
        // A newer startDecoding makes the ticket stale and ends the loop. The check is repeated
        // under the lock so no stale frame lands after the reset.
        while (written < frames && this.generation == ticket) {
            synchronized (this.lock) {
                if (this.generation != ticket) return;
                // writePos and readPos are absolute frame counts, so their difference is the fill.
                // A full ring gives count 0, and the thread sleeps 15 ms before retrying.
                int count = Math.min(96000 - (int)(this.writePos - this.readPos), frames - written);
                for (int i = 0; i < count; i++) {
                    // The frame index wraps at 96000 and is doubled for the L,R pair.
                    int idx = (int)((this.writePos + i) % 96000) * 2;
                    this.ring[idx] = samples[(written + i) * 2];
                    this.ring[idx + 1] = samples[(written + i) * 2 + 1];
                }
                this.writePos += count;
                written += count;
            }
            if (written < frames) Thread.sleep(15);
        }
    }

    public final boolean readSamples(float[] block, int frames) {
        if (!this.active) return false;
        int available;
        synchronized (this.lock) {
            available = Math.min((int)(this.writePos - this.readPos), frames);
            for (int i = 0; i < available; i++) {
                int idx = (int)((this.readPos + i) % 96000) * 2;
                block[i * 2] = this.ring[idx];
                block[i * 2 + 1] = this.ring[idx + 1];
            }
            this.readPos += available;
        }
        // The rest of the block is zeroed, so the caller always gets frames frames. true is
        // returned whenever active, even for pure silence.
        for (int i = available * 2; i < frames * 2; i++) block[i] = 0f;
        // Only real frames are counted. startDecoding seeds this from the start time, so it
        // follows the track position.
        this.samplesPlayed += available;
        // An underrun after input is exhausted ends playback, and the ended flag makes the
        // next restart begin at 0.
        if (available < frames && this.inputExhausted) { this.active = false; this.ended = true; }
        return true;
    }

    public final void startDecoding(double startSeconds, int outRate) {
        android.net.Uri u = this.uri;
        if (u == null) return;
        IntRef my = new IntRef();
        synchronized (this.lock) {
            // The same increment hands out the new ticket and invalidates the old task. The
            // positions are reset inside the same lock, so the old writer cannot append after the
            // reset.
            this.generation += 1;
            my.element = this.generation;
            this.writePos = 0;
            this.readPos = 0;
            this.sampleRate = outRate;
            // For example, 48000 Hz × 2.5 s gives 120000 frames.
            this.samplesPlayed = (long)(outRate * startSeconds);
            this.inputExhausted = false;
            this.failed = false;
        }
        new Thread(new TrackDecodeTask(this, u, startSeconds, my), "MicFlow music").start();
    }

    public final android.content.Context context;
    public final Object lock;
    public final float[] ring;
    public volatile boolean active;
    public volatile boolean failed;
    public volatile double durationSeconds;
    public volatile int generation;
    public volatile boolean inputExhausted;
    public volatile String title;
    public volatile int sampleRate;
    public volatile long samplesPlayed;
    public volatile boolean ended;
    public long readPos;
    public volatile android.net.Uri uri;
    public long writePos;
}
