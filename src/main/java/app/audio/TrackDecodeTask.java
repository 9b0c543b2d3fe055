/*
 * One decode pass runs on its own thread: a MediaExtractor picks the first audio track, a
 * MediaCodec decodes it, and each output buffer is split into left and right floats. A Resampler
 * converts those to the engine's rate, and the result is pushed through writeSamples under this
 * task's ticket. Every loop pass and every engine field write is guarded by generation == MY, so a
 * superseded task stops without touching current state.
 */
package app.audio;

import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.ranges.RangesKt;

public final class TrackDecodeTask implements Runnable {
    public TrackDecodeTask(AudioEngine engine, android.net.Uri uri, double startSeconds, IntRef ticket) {
        this.engine = engine;
        this.uri = uri;
        this.startSeconds = startSeconds;
        this.ticket = ticket;
    }

    @Override public void run() {
        AudioEngine engine = this.engine;
        android.net.Uri uri = this.uri;
        double startSeconds = this.startSeconds;
        IntRef ticket = this.ticket;
        Intrinsics.checkNotNullParameter(engine, "this$0");
        Intrinsics.checkNotNullParameter(uri, "$u");
        Intrinsics.checkNotNullParameter(ticket, "$my");
        // The ticket is captured once and compared with generation throughout.
        int MY = ticket.element;
        android.media.MediaExtractor ext = new android.media.MediaExtractor();
        android.media.MediaCodec codec = null;
        try {
            ext.setDataSource(engine.context, uri, null);
            Iterator tracks = RangesKt.until(0, ext.getTrackCount()).iterator();
            Object found = null;
            // First track whose MIME type is audio.
            while (true) {
                IntIterator range = (IntIterator) tracks;
                if (!range.hasNext()) break;
                Object candidate = range.next();
                String mime = ext.getTrackFormat(((Number) candidate).intValue()).getString("mime");
                if (mime == null) continue;
                if (!mime.startsWith("audio/")) continue;
                found = candidate;
                break;
            }
            Integer first = (Integer) found;
            // With no audio track, the catch block marks the engine failed.
            if (first == null) throw new IllegalStateException("no sound in this file");
            int track = first;
            ext.selectTrack(track);
            android.media.MediaFormat format = ext.getTrackFormat(track);
            Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
            // Duration is published only if this task is still current.
            if (format.containsKey("durationUs") && engine.generation == MY) {
                engine.durationSeconds = format.getLong("durationUs") / 1000000.0;
            }
            int srcRate = format.getInteger("sample-rate");
            int srcChannels = format.getInteger("channel-count");
            // SEEK_TO_CLOSEST_SYNC lands on a sync sample, which is not necessarily the exact
            // start time.
            if (startSeconds > 0.0) {
                ext.seekTo((long) (startSeconds * 1000000.0), android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            String mime = format.getString("mime");
            Intrinsics.checkNotNull(mime);
            codec = android.media.MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            Resampler res = new Resampler();
            float[] tmpL = new float[4096];
            float[] tmpR = new float[4096];
            ObjectRef outBuf = new ObjectRef();
            outBuf.element = new float[8192];
            boolean inputDone = false;
            boolean outIsFloat = false;
            while (true) {
                // A restart bumps generation, and the next pass of this loop ends decoding.
                if (engine.generation != MY) break;
                if (!inputDone) {
                    // The 5000 µs timeout keeps the loop moving between input, output and the
                    // generation check.
                    int idx = codec.dequeueInputBuffer(5000L);
                    if (idx >= 0) {
                        java.nio.ByteBuffer ib = codec.getInputBuffer(idx);
                        Intrinsics.checkNotNull(ib);
                        int size = ext.readSampleData(ib, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued once and input stops.
                        if (size < 0) {
                            codec.queueInputBuffer(idx, 0, 0, 0L, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(idx, 0, size, ext.getSampleTime(), 0);
                            ext.advance();
                        }
                    }
                }
                int oidx = codec.dequeueOutputBuffer(info, 5000L);
                // A format change updates the rate and channel count. PCM is read as 16-bit unless
                // the new format declares float encoding.
                if (oidx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    android.media.MediaFormat of = codec.getOutputFormat();
                    Intrinsics.checkNotNullExpressionValue(of, "getOutputFormat(...)");
                    srcRate = of.getInteger("sample-rate");
                    srcChannels = of.getInteger("channel-count");
                    outIsFloat = of.containsKey("pcm-encoding") && of.getInteger("pcm-encoding") == android.media.AudioFormat.ENCODING_PCM_FLOAT;
                    continue;
                }
                // Other negative codes carry no data, and the loop simply polls again.
                if (oidx < 0) continue;
                java.nio.ByteBuffer ob = codec.getOutputBuffer(oidx);
                Intrinsics.checkNotNull(ob);
                ob.position(info.offset);
                ob.limit(info.offset + info.size);
                ob.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // For example, 16-bit stereo uses 4 bytes per frame, so 4096 bytes hold 1024
                // frames. max(1, …) keeps the divisor nonzero.
                int frameBytes = (outIsFloat ? 4 : 2) * Math.max(1, srcChannels);
                int frames = info.size / frameBytes;
                // The scratch arrays grow to the largest buffer seen and never shrink.
                if (frames > tmpL.length) {
                    tmpL = new float[frames];
                    tmpR = new float[frames];
                }
                if (outIsFloat) {
                    java.nio.FloatBuffer fb = ob.asFloatBuffer();
                    for (int f = 0; f < frames; f++) {
                        tmpL[f] = fb.get(f * srcChannels);
                        // Mono is copied to both sides. Channels past the second are skipped.
                        tmpR[f] = srcChannels > 1 ? fb.get((f * srcChannels) + 1) : tmpL[f];
                    }
                } else {
                    java.nio.ShortBuffer sb = ob.asShortBuffer();
                    for (int f = 0; f < frames; f++) {
                        // Dividing by 32768 maps -32768 to exactly -1.0.
                        tmpL[f] = sb.get(f * srcChannels) / 32768.0f;
                        tmpR[f] = srcChannels > 1 ? sb.get((f * srcChannels) + 1) / 32768.0f : tmpL[f];
                    }
                }
                boolean eos = (info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The output buffer is released only after its samples are copied out, since it
                // can't be read afterwards.
                codec.releaseOutputBuffer(oidx, false);
                // For example, 44100 Hz to 48000 Hz gives a ratio of 0.91875, so 1024 frames
                // estimate 1114 + 4 = 1118 outputs. SampleWriter drops anything past the estimate.
                double ratio = srcRate / (double) engine.sampleRate;
                int estimated = (int) (frames / ratio) + 4;
                if (estimated * 2 > ((float[]) outBuf.element).length) outBuf.element = new float[estimated * 2];
                IntRef produced = new IntRef();
                SampleWriter sink = new SampleWriter(produced, estimated, outBuf);
                res.resample(tmpL, tmpR, frames, ratio, sink);
                // This blocks while the ring is full and returns early once the ticket is stale.
                engine.writeSamples((float[]) outBuf.element, produced.element, MY);
                if (eos) {
                    if (engine.generation == MY) {
                        // This lets readSamples end playback after the ring drains.
                        engine.inputExhausted = true;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A failure in the current generation stops playback and marks input exhausted.
            if (engine.generation == MY) {
                engine.failed = true;
                engine.active = false;
                engine.inputExhausted = true;
            }
        } finally {
            // stop and release each sit in their own try, so a failing stop still releases the
            // codec, and the extractor is released in every case.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {}
            }
            if (codec != null) {
                try {
                    codec.release();
                } catch (Exception ignored) {}
            }
            ext.release();
        }
    }

    public final AudioEngine engine;
    public final double startSeconds;
    public final IntRef ticket;
    public final android.net.Uri uri;
}
