/*
 * Runs one of two jobs on a MicRecorder, chosen by mode. With mode 0 it ends a recording: it
 * clears the recording flag, waits for the writer thread, then keeps or deletes the output file
 * and broadcasts the saved name through AudioHub. With any other mode it drains arrays of 16-bit
 * stereo PCM from the recorder's queue into a MediaCodec AAC encoder and writes the encoded frames
 * into an MPEG-4 file through MediaMuxer. The two jobs share state through the recorder: the
 * encode loop stops feeding once recording is false and the queue is empty, and it clears
 * accepting on failure so that finalization discards the file.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public final class AacEncodeTask implements Runnable {

    /** Branch selector for {@link #run()}. */
    public final int mode;

    /** Shared recorder instance — semantics depend on {@link #mode}. */
    public final MicRecorder recorder;

    /**
     * @param recorder owning {@link MicRecorder}.
     * @param mode     0 for stop-recording finalization, any other value for the
     *                 AAC encode loop.
     */
    public AacEncodeTask(MicRecorder recorder, int mode) {
        this.mode = mode;
        this.recorder = recorder;
    }

    @Override public final void run() {
        if (mode == 0) {
            // --- Stop-recording finalization ---
            MicRecorder r = recorder;
            // Clearing recording first lets the encode loop, which watches this flag, send end of
            // stream. The join waits at most 6000 ms, and the checks below run even after a
            // timeout.
            r.recording = false;
            try {
                r.writerThread.join(6000);
            } catch (InterruptedException interrupted) {
                // The throw keyword is only there so the compiler treats this branch as ending.
                // sneakyThrow never returns normally, so the InterruptedException leaves run() as
                // an unchecked throw.
                throw sneakyThrow(interrupted);
            }
            File file;
            // The file is kept only if nothing failed, more than a quarter second of samples was
            // written and the file is not empty. At 48000 Hz the sample test needs samplesWritten
            // above 12000, by integer division.
            boolean valid = r.accepting
                    && r.samplesWritten > r.sampleRate / 4
                    && r.outputFile.length() > 0;
            if (valid) {
                file = r.outputFile;
            } else {
                // A rejected file is deleted, and the broadcast carries an empty string instead of
                // a name.
                r.outputFile.delete();
                file = null;
            }
            File target = file;
            String str;
            if (target != null) {
                str = target.getName();
            } else {
                str = null;
            }
            AudioHub.broadcastState("recSaved", str != null ? str : "");
        } else {
            // --- Encode each PCM buffer from the queue into MPEG-4 AAC ---
            MicRecorder mr = recorder;
            MediaCodec encoder;
            MediaMuxer muxer = null;
            boolean muxStarted;
            encoder = null;
            muxStarted = false;
            try {
                // Stereo at the recorder's sample rate.
                MediaFormat format = MediaFormat.createAudioFormat(
                        "audio/mp4a-latm", mr.sampleRate, 2);
                // The two channels set above match the queued shorts, which are fed in left/right
                // pairs below.
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger("bitrate", 192000);
                format.setInteger("max-input-size", 32768);
                encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                // The muxer exists from here, but it cannot start until the encoder reports its
                // output format.
                MediaMuxer writer = new MediaMuxer(mr.outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer = writer;
                int track = -1;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                // ptsOffset counts stereo frames queued so far, not shorts. pending and
                // pendingOffset hold the array being fed and how much of it is already queued, so
                // one array may span several input buffers.
                long ptsOffset = 0L;
                int drainLoops = 0;
                short[] pending = null;
                int pendingOffset = 0;
                while (true) {
                    if (!inputDone) {
                        if (pending == null) {
                            // The poll waits at most 10 ms, so the loop keeps draining output
                            // while no PCM arrives.
                            pending = (short[]) mr.queue.poll(10, TimeUnit.MILLISECONDS);
                            pendingOffset = 0;
                        }
                        if (pending != null) {
                            int index = encoder.dequeueInputBuffer(5000);
                            if (index >= 0) {
                                ByteBuffer in = encoder.getInputBuffer(index);
                                in.clear();
                                // count is in shorts, limited by the buffer's room and by what is
                                // left of the array. It is rounded down to an even number so a
                                // left/right pair is never split. Example: a 4096-short array with
                                // room for 2048 queues 2048 now and the rest on a later pass.
                                int count = Math.min(in.remaining() / 2,
                                        pending.length - pendingOffset);
                                int aligned = count - count % 2;
                                in.order(ByteOrder.LITTLE_ENDIAN)
                                   .asShortBuffer()
                                   .put(pending, pendingOffset, aligned);
                                // pts is in microseconds, derived from the frame count. At 48000
                                // Hz, after 1024 frames the next pts is 1024 * 1000000 / 48000 =
                                // 21333.
                                long pts = ptsOffset * 1000000L / mr.sampleRate;
                                encoder.queueInputBuffer(index, 0, aligned * 2, pts, 0);
                                ptsOffset += (long) (aligned / 2);
                                pendingOffset += aligned;
                                if (pendingOffset >= pending.length) pending = null;
                            }
                        } else if (!mr.recording && mr.queue.isEmpty()) {
                            int eos = encoder.dequeueInputBuffer(10000);
                            if (eos >= 0) {
                                long pts = ptsOffset * 1000000L / mr.sampleRate;
                                encoder.queueInputBuffer(eos, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            }
                        }
                    }
                    // While input still flows, output is polled without waiting so feeding is not
                    // held up. After end of stream, each poll waits up to 10 ms.
                    long timeoutUs = inputDone ? 10000L : 0L;
                    boolean finished = false;
                    while (true) {
                        int outIndex = encoder.dequeueOutputBuffer(info, timeoutUs);
                        if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Before end of stream, an empty poll just returns to feeding. After
                            // it, drainLoops counts empty polls across passes, and 300 of them
                            // (about 3 s) end the loop even if the end-of-stream buffer never
                            // appears.
                            if (!inputDone || ++drainLoops >= 300) {
                                if (inputDone) finished = true;
                                break;
                            }
                        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Output that arrives before this point is released without being
                            // written.
                            track = writer.addTrack(encoder.getOutputFormat());
                            writer.start();
                            muxStarted = true;
                        } else if (outIndex >= 0) {
                            ByteBuffer out = encoder.getOutputBuffer(outIndex);
                            // Codec config data is not written as a sample: a size of 0 skips the
                            // write, but the buffer is still released.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                            if (info.size > 0 && muxStarted) {
                                out.position(info.offset);
                                out.limit(info.offset + info.size);
                                writer.writeSampleData(track, out, info);
                            }
                            encoder.releaseOutputBuffer(outIndex, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                finished = true;
                                break;
                            }
                        }
                    }
                    if (finished) break;
                }
            } catch (Exception exc) {
                // Clearing accepting here makes mode-0 finalization delete the file.
                mr.accepting = false;
            } finally {
                // Each shutdown step is guarded on its own, so one failure does not skip the later
                // releases.
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (Exception ignore) {
                    }
                    try {
                        encoder.release();
                    } catch (Exception ignore) {
                    }
                }
                // stop is called only after start. A failed stop also clears accepting, so the
                // file is discarded.
                if (muxStarted && muxer != null) {
                    try {
                        muxer.stop();
                    } catch (Exception ignore) {
                        mr.accepting = false;
                    }
                }
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it, since run() cannot declare one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
