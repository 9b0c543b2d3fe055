/*
 * Captures microphone audio on a high-priority thread and processes it block by block: an optional
 * echo pipeline, then AudioChain, then a music mix with ducking, then a smoothing limiter. Each
 * finished stereo block is written to a monitor AudioTrack when the playback gate admits it, and
 * also goes to the active recorder and to ShareServer. All coordination goes through static
 * AudioHub fields. The monitoring flag ends the loops of both the capture and echo threads,
 * settings and pipeline are read again for each block, and level, silence and error states are
 * published through broadcastState. A capture run starts its own echo-lag thread, a failure starts
 * a stop job, and the restart job ends the old capture thread and joins it before starting a new
 * one.
 */
package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Background job of {@link AudioHub}, chosen by {@code mode}: 0 runs the
 * capture and playback loop, 1 estimates the echo lag, 2 stops the hub and
 * 3 restarts the capture thread.
 */
public final class MicEchoWorker implements Runnable {

    /**
     * Selects which job run performs; it is fixed when the worker is built, so each thread does
     * exactly one job.
     */
    public final int mode;

    public MicEchoWorker(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any value outside 0 to 3 is handled like 2 and stops the hub.
        switch (mode) {
            case 0: runCapture(); return;
            case 1: detectEchoLag(); return;
            case 2: stopHub(); return;
            case 3: restartCapture(); return;
            default: stopHub(); return;
        }
    }

    private void runCapture() {
        
                // Urgent audio priority lowers the risk that the blocking reads and writes below
                // miss their deadlines.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                String reason = null;
                AudioTrack monitorTrack = null;
                ArrayList<AudioEffect> allEffects = new ArrayList<>();
                AudioRecord inRec = null;
                Thread echoThread = null;
                AudioManager am = AudioHub.appContext.getSystemService(AudioManager.class);
                // This snapshot is read once, so the device choice, buffer size and Bluetooth
                // routing stay fixed for the whole run. Later settings changes reach only the
                // chain and the echo pipeline, through the per-block check in the loop.
                final ChainSettings snapshot = AudioHub.settings;
                String rateText = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                Integer hw = rateText != null ? StringsKt.toIntOrNull(rateText) : null;
                // A missing, non-numeric or out-of-range value (outside 8000 to 192000) falls back
                // to 48000 Hz.
                if (hw == null || !(8000 <= hw && hw < 192001)) hw = null;
                final int sampleRate = hw != null ? hw.intValue() : 48000;

                String framesText = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                Integer framesProp = framesText != null ? StringsKt.toIntOrNull(framesText) : null;
                // A value outside 32 to 8192 frames is rejected, so a missing property gives 256
                // frames.
                if (framesProp == null || !(32 <= framesProp && framesProp < 8193)) framesProp = null;
                final int nativeFrames = framesProp != null ? framesProp.intValue() : 256;
                final int mul = snapshot.largeBuffer ? 8 : 1;
                // For example, a native 256 gives 256 normally and 2048 with largeBuffer. The
                // result always stays between 128 and 4096.
                final int frames = RangesKt.coerceIn(nativeFrames * mul, 128, 4096);

                // ShareServer is reset only when the rate differs from the one the hub last used,
                // so a restart at the same rate leaves it untouched.
                if (sampleRate != AudioHub.sampleRate) {
                    AudioHub.sampleRate = sampleRate;
                    ShareServer.reset();
                }

                AudioDeviceInfo srcDev = AudioDevices.findDevice(AudioHub.appContext, true, snapshot.inputDevice);
                // The output value "computer" means no local output device; with it, no monitor
                // track is created further down.
                AudioDeviceInfo dstDev = Intrinsics.areEqual(snapshot.outputDevice, "computer") ? null : AudioDevices.findDevice(AudioHub.appContext, false, snapshot.outputDevice);

                // Bluetooth SCO and BLE headsets need
                // communication routing while capturing, and it is undone in finally.
                final boolean bluetooth = srcDev != null && (srcDev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || srcDev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
                try {
                    // The permission is checked before routing or opening anything, so a missing
                    // grant ends the run with reason "permission" and nothing to release.
                    if (AudioHub.appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                        throw new RecorderException("permission");

                    if (bluetooth) AudioDevices.setRouting(AudioHub.appContext, srcDev, true);

                    List<Integer> srcSeq;
                    // Voice communication is used whenever platform processing is wanted or a
                    // Bluetooth headset captures. Below API 29 only MIC is tried. Otherwise
                    // UNPROCESSED is tried first, with MIC as the fallback if it cannot be opened.
                    if (snapshot.noiseSuppression || snapshot.echoCancellation || bluetooth) srcSeq = CollectionsKt.listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        else if (Build.VERSION.SDK_INT < 29 ) srcSeq = CollectionsKt.listOf(MediaRecorder.AudioSource.MIC);
                        else srcSeq = CollectionsKt.listOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.MIC);

                    boolean useFloat = true;

                    // For each source, float capture is tried before 16-bit, and the first record
                    // that opens ends the search. useFloat turns false only when the 16-bit
                    // fallback is the one that succeeded.
                    for(Integer integer : srcSeq) {
                        final int src = integer;
                        AudioRecord attemptFloat = AudioHub.createAudioRecord(src, sampleRate, frames, true);
                        inRec = attemptFloat;
                        if (attemptFloat == null) {
                            inRec = AudioHub.createAudioRecord(src, sampleRate, frames, false);
                            if (inRec == null) continue;
                            useFloat = false;
                        }

                        break;
                    }
                    final AudioRecord capture = inRec;
                    // inRec is null here only when every source failed in both formats.
                    if (capture == null) throw new RecorderException("mic");

                    if (srcDev != null) capture.setPreferredDevice(srcDev);

                    // Each effect is created in its own try, so a failure in one does not block
                    // the other. Effects that are created are kept in allEffects so that finally
                    // can release them.
                    if ( snapshot.noiseSuppression || snapshot.echoCancellation) {
                        try {
                            if (NoiseSuppressor.isAvailable()) {
                                AudioEffect ns = NoiseSuppressor.create(capture.getAudioSessionId());
                                if (ns != null) {
                                    ns.setEnabled(true);
                                    allEffects.add(ns);
                                }
                            }
                        } catch (Exception ignored) { }

                        try {
                            if (AcousticEchoCanceler.isAvailable()) {
                                AudioEffect ns = AcousticEchoCanceler.create(capture.getAudioSessionId());
                                if (ns != null) {
                                    ns.setEnabled(true);
                                    allEffects.add(ns);
                                }
                            }
                        } catch (Exception ignored) { }
                    }

                    capture.startRecording();
                    // startRecording can return without actually recording when another client
                    // holds the mic, so the state is checked and reported as "busy".
                    if (capture.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new RecorderException("busy");

                    int playFrames = 0;
                    if (!Intrinsics.areEqual(snapshot.outputDevice, "computer")) {
                        monitorTrack = AudioHub.createAudioTrack(sampleRate, frames, bluetooth);
                        final AudioTrack track = monitorTrack;
                        if (track == null) throw new RecorderException("speaker");

                        if (dstDev != null) track.setPreferredDevice(dstDev);

                        // Prefill track with silence chunk
                        int silence = Math.max(frames, track.getBufferCapacityInFrames()) * 2;
                        float [] bufferSilence = new float[silence];
                        int samples = track.write(bufferSilence, 0, silence, AudioTrack.WRITE_NON_BLOCKING);
                        // playFrames later seeds written, so the queued-frame estimate passed to
                        // the playback gate counts this silence.
                        playFrames = Math.max(frames, samples / 2);
                        track.play();
                    }

                    // Drain whatever is already buffered, at most 64 reads
                    int timeout = 0;
                    float [] scratchf = new float[frames];
                    short [] scratchf16 = new short[frames];

                    do {
                        int tick = timeout + 1;
                        if (timeout >= 64) break;
                        int n = useFloat ? capture.read(scratchf, 0, frames, AudioRecord.READ_NON_BLOCKING) : capture.read(scratchf16, 0, frames, AudioRecord.READ_NON_BLOCKING);
                        timeout = tick;
                        if (n <= 0) break;
                    } while (true);

                    // The capturing flag and the "live" state are set only after the stale input
                    // has been drained.
                    AudioHub.capturing = true;
                    AudioHub.broadcastState("live", "");

                    // A recording that was requested while capture was down is started now. Active
                    // music is restarted at this run's sample rate.
                    if (AudioHub.recordingRequested && AudioHub.recording == null) AudioHub.startRecording();
                    if (AudioHub.requireMusic().active) AudioHub.requireMusic().restart(sampleRate);


                    // Buffers and state for the processing loop
                    scratchf = new float[frames];
                    scratchf16 = new short[frames];
                    final float[] renderer = new float[frames * 2];
                    final float[] musicScratch = new float[frames * 2];

                    // A new chain, limiter and gate are built for each run, so their internal
                    // state never carries over from an earlier sample rate.
                    final AudioChain chain = new AudioChain(sampleRate);
                    final SmoothingGain limiter = new SmoothingGain(sampleRate);
                    long written = playFrames;
                    long idleSince = 0L;
                    float duck = 1.0f;
                    float duckLevel = 0.0f;
                    // SidechainDucker gets the same frames and largeBuffer values that sized the
                    // track, since it is later asked block by block whether to write.
                    final SidechainDucker playbackGate = new SidechainDucker(frames, sampleRate, snapshot.largeBuffer);

                    // One echo-lag thread runs per capture run. It ends when monitoring turns
                    // false or the run ends.
                    final MicEchoWorker echoJob = new MicEchoWorker(1);
                    // The thread is a daemon, so it cannot keep the process alive. finally
                    // interrupts it, which breaks its sleep.
                    final Thread worker = new Thread(echoJob, "MicFlow echo");
                    worker.setDaemon(true);
                    worker.start();
                    echoThread = worker;

                    ChainSettings lastSnap = null;
                    // This loop runs until monitoring turns false, for example from
                    // restartCapture. The exit happens after the current blocking read returns.
                    while (AudioHub.monitoring) {
                        int n;
                        if (useFloat) n = capture.read(scratchf, 0, frames, AudioRecord.READ_BLOCKING);
                            else {
                            // 16-bit samples are scaled by 1/32768 into scratchf, giving values
                            // from -1 up to just under 1, so the rest of the loop works only on
                            // floats.
                            n = capture.read(scratchf16, 0, frames);
                            int valid = Math.max(n, 0);
                            int z = 0;
                            while (z < valid) {
                                scratchf[z] = scratchf16[z] / 32768.0f;
                                z++;
                            }
                        }

                        // A negative count is an AudioRecord error code, so the run ends with
                        // reason "mic". A zero count just reads again.
                        if (n < 0) throw new RecorderException("mic");
                        if (n == 0) continue;

                        final ChainSettings current = AudioHub.settings;
                        // Settings are compared by reference, so only a new settings object
                        // reapplies the chain and rechecks the pipeline.
                        if (current != lastSnap) {
                            chain.applySettings(current);
                            final boolean echoReduction = current.echoCancellation && monitorTrack != null;
                            // The echo pipeline exists only with echo cancellation on and a
                            // monitor track present. It is shared through AudioHub.pipeline with
                            // the echo-lag thread, which reads it independently.
                            if (echoReduction && AudioHub.pipeline == null ) AudioHub.pipeline = new SpectralProcessor(sampleRate);
                            else if (!echoReduction) AudioHub.pipeline = null;
                            lastSnap = current;
                        }

                        // The pipeline is read once per block, so a change from the other thread
                        // cannot swap it halfway through a block.
                        final SpectralProcessor pipelineLocal = AudioHub.pipeline;
                        boolean zero = true;
                        float peakIn = 0.0f;
                        int i = 0;
                        while (i < n) {
                            float raw = scratchf[i];
                            if (!(raw == 0.0f)) zero = false;
                            final float ab = Math.abs(raw);
                            if (ab > peakIn) peakIn = ab;
                            // The pipeline sees raw capture samples before AudioChain. It gets the
                            // matching output later through pushStereoFrames.
                            final float fed = pipelineLocal != null ? pipelineLocal.pushSample(raw) : raw;
                            scratchf[i] = chain.process(fed);
                            i++;
                        }

                        // readSamples fills musicScratch with n interleaved stereo frames; its
                        // boolean result decides whether music is mixed into this block.
                        boolean musicActive = AudioHub.requireMusic().readSamples(musicScratch, n);

                        float peakStereo = 0.0f;
                        int i2 = 0;
                        while (i2 < n) {
                            // Without music, the mono dry signal is copied to both channels.
                            float dry = scratchf[i2]; float l = dry; float r = dry;
                            if (musicActive) {
                                float ab = Math.abs(dry);
                                // duckLevel follows the dry peak, rising at once and falling by a
                                // factor of 0.9996 per sample.
                                if (ab > duckLevel) duckLevel = ab;
                                else duckLevel = duckLevel * 0.9996f;
                                float duckLo = current.isDucking() && duckLevel > 0.05f ? 0.3f : 1.0f;
                                // duck moves toward 0.3 at 0.003 of the gap per sample and back up
                                // at 0.00015, so it drops 20 times faster than it recovers. For
                                // example, from 1.0 the first step down gives 1.0 + 0.003 * (0.3 -
                                // 1.0) = 0.9979.
                                duck += ((duckLo < duck ? 0.003f : 0.00015f) * (duckLo - duck));
                                float wet = current.wetLevel() * duck;
                                l = dry + musicScratch[i2 * 2] * wet;
                                r = dry + musicScratch[i2 * 2 + 1] * wet;
                            }
                            final float loudest = Math.max(Math.abs(l), Math.abs(r));
                            // The limiter gain comes from the louder of the two channels, so both
                            // channels get the same gain and the stereo image is kept. The result
                            // is still clamped to the range -1 to 1.
                            final float makeup = limiter.smooth(loudest);
                            renderer[i2 * 2] = RangesKt.coerceIn(l * makeup, -1.0f, 1.0f);
                            renderer[i2 * 2 + 1] = RangesKt.coerceIn(r * makeup, -1.0f, 1.0f);
                            final float mL = loudest * makeup;
                            if (mL > peakStereo) peakStereo = mL;
                            i2++;
                        }

                        // Each meter keeps the larger of its stored value and this block's peak.
                        // finally sets both meters to zero.
                        if (peakIn > AudioHub.inputLevel) AudioHub.inputLevel = peakIn;
                        if (peakStereo > AudioHub.outputLevel) AudioHub.outputLevel = peakStereo;

                        // Count consecutive all-zero input; silent after two seconds of it
                        if (zero) idleSince += n;
                        else idleSince = 0L;
                        // The multiplication is done in long. At 48000 Hz the threshold is 96000
                        // zero samples. A single non-zero sample clears the count, and a state
                        // change is broadcast only when the flag flips.
                        boolean idle = idleSince > sampleRate * 2L;
                        if (idle != AudioHub.micSilent) {
                            AudioHub.micSilent = idle;
                            AudioHub.broadcastState("silent", String.valueOf(idle));
                        }

                        // A positive value is reported once as a whole number and then reset, so
                        // each detection is broadcast a single time.
                        float guardFrequency = chain.feedbackGuard.takeGuardLevel();
                        if (guardFrequency > 0.0f) {
                            chain.feedbackGuard.resetGuard();
                            AudioHub.broadcastState("guard", String.valueOf((int) guardFrequency));
                        }

                        if (monitorTrack != null) {
                            final AudioTrack track = monitorTrack;
                            // The head position is a wrapping int. Masking it and the difference
                            // to 32 bits treats both as unsigned, so (written - head) stays the
                            // count of frames queued but not yet played, even after wraparound.
                            long head = track.getPlaybackHeadPosition() & 4294967295L;
                            // A block the gate refuses is skipped only for the monitor track; the
                            // recorder and ShareServer below still get it.
                            boolean inject = playbackGate.admitFrame(head, (written - head) & 4294967295L, track.getUnderrunCount());
                            if (inject) {
                                // The length is n * 2 floats, which is n stereo frames, so written
                                // advances by n frames.
                                track.write(renderer, 0, n * 2, AudioTrack.WRITE_BLOCKING);
                                written += n;
                                // Only blocks that were actually played are given to the echo
                                // pipeline as its playback reference.
                                if (pipelineLocal != null) pipelineLocal.pushStereoFrames(renderer, n);
                            }
                        }
                        final MicRecorder recPath = AudioHub.recording;
                        if (recPath != null) recPath.queueSamples(renderer, n);

                        ShareServer.feed(renderer, n);
                    }
                } catch (RecorderException caught) {
                    // A RecorderException supplies its own reason, while any other failure, errors
                    // included, is reported as "other".
                    reason = caught.getReason();
                } catch (Throwable t) {
                    reason = "other";
                } finally {
                    // Interrupting the echo thread breaks its sleep, so it ends even when
                    // monitoring is still true after a failure.
                    if (echoThread != null) echoThread.interrupt();
                    // Effects are released before the record they are attached to. Every release
                    // is wrapped, so one failure cannot skip the rest of the cleanup.
                    for(AudioEffect eff : allEffects) {
                            try { eff.release(); } catch (Exception ignored) { }
                        
                    }
                    if (inRec != null) try { inRec.stop(); } catch (Exception ignored) { }
                    if (inRec != null) try { inRec.release(); } catch (Exception ignored) { }
                    // pause and flush come before stop, so queued audio is dropped rather than
                    // played out.
                    if (monitorTrack != null) {
                        try {
                            monitorTrack.pause();
                            monitorTrack.flush();
                            monitorTrack.stop();
                        } catch (Exception ignored) { }
                    }
                    if (monitorTrack != null) try { monitorTrack.release(); } catch (Exception ignored) { }
                    // Communication routing is undone only when this run set it.
                    if (bluetooth) AudioDevices.setRouting(AudioHub.appContext, null, false);
                    
                    // The shared flags, meters and pipeline go back to idle values, so readers
                    // never see stale levels once capture has stopped.
                    AudioHub.capturing = false;
                    AudioHub.inputLevel = 0.0f;
                    AudioHub.outputLevel = 0.0f;
                    AudioHub.micSilent = false;
                    AudioHub.pipeline = null;
                }
                
            
        // A failure is reported only while monitoring is still on, so a deliberate stop stays
        // silent. A separate mode-2 thread then calls AudioHub.stop, because this thread is the
        // hub's worker.
        if (reason != null && AudioHub.monitoring) {
                    final String captured = reason;
                    AudioHub.lastTitle = captured;
                    AudioHub.broadcastState("error", captured);
                    final Thread restart = new Thread(new MicEchoWorker(2));
                    restart.start();
                }
    }

    /**
     * Every 700 ms, estimates the echo delay from the shared pipeline's capture and playback
     * histories, using a weighted cross-correlation. It updates echoDelay only after the same lag
     * has been found twice in a row, within 4 ms.
     */
    private void detectEchoLag() {
        
                while (AudioHub.monitoring) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        break;
                    }
                    final SpectralProcessor pipe = AudioHub.pipeline;
                    if (pipe == null) continue;
                    final SpectralProcessor aec = pipe;
                    // The newer of the two histories is cut to the older one's index, so both hold
                    // data up to the same point.
                    final long newest = Math.min(aec.captureHistoryIndex, aec.playbackHistoryIndex);
                    int avail = (int) Math.min(aec.maxLag, newest - aec.midLag);
                    if (avail < (int) (aec.samplesPerBlock * 0.8)) continue;
                    int total = aec.midLag + avail;

                    // All four arrays are zeroed, because capture samples are copied back in only
                    // for the selected sub-blocks, and every other slot must count as zero.
                    Arrays.fill(aec.playbackReal.getValue(), 0.0f);
                    Arrays.fill(aec.playbackImag.getValue(), 0.0f);
                    Arrays.fill(aec.getCaptureReal(), 0.0f);
                    Arrays.fill(aec.getCaptureImag(), 0.0f);
                    double energy = 0.0;
                    int i = 0;
                    while (i < total) {
                        // Playback fills slots 0 to total-1, ending at newest. Capture slot
                        // midLag+n holds the sample from newest-avail+n, which is the same
                        // absolute time as playback slot midLag+n. Both arrays therefore share one
                        // time axis.
                        final float sample = aec.playbackHistory[(int) (newest - total + i) & aec.historyMask];
                        aec.playbackReal.getValue()[i] = sample;
                        energy += (double) (sample * sample);
                        i++;
                    }
                    // A mean square below 1e-6 means too little playback to correlate, so the
                    // round is skipped.
                    if (energy < (double) total * 1.0E-6) continue;

                    // Keep only the quiet sub-blocks of the capture history
                    int subLen = Math.max(1, (int) (aec.samplesPerBlock * 0.01));
                    int cleanBlocks = 0;
                    float clipLevel = 0.0f;
                    int n = 0;
                    while (n + subLen <= avail) {
                        float blockEnergy = 0.0f;
                        int j = 0;
                        while (j < subLen) {
                            final float sample = aec.captureHistory[(int) (newest - avail + n + j) & aec.historyMask];
                            blockEnergy += (sample * sample);
                            j++;
                        }
                        // clipLevel follows the largest sub-block energy and decays by 0.98 per
                        // sub-block. Sub-blocks below a tenth of it are copied.
                        clipLevel = Math.max(blockEnergy, clipLevel * 0.98f);
                        if (blockEnergy < 0.1f * clipLevel) {
                            int k = 0;
                            while (k < subLen) {
                                aec.getCaptureReal()[aec.midLag + n + k] = aec.captureHistory[(int) (newest - avail + n + k) & aec.historyMask];
                                k++;
                            }
                            cleanBlocks++;
                        }
                        n += subLen;
                    }
                    // A round needs at least a twelfth of avail in selected capture samples. With
                    // avail 1200, for example, that is 100 samples.
                    if (cleanBlocks * subLen < avail / 12) continue;

                    // Weighted cross-correlation in the frequency domain
                    aec.lagFft.getValue().transform(aec.playbackReal.getValue(), aec.playbackImag.getValue(), false);
                    aec.lagFft.getValue().transform(aec.getCaptureReal(), aec.getCaptureImag(), false);
                    int k2 = 0;
                    while (k2 < aec.fftLength) {
                        // These lines form the capture spectrum times the conjugate of the
                        // playback spectrum. Dividing by the magnitude to the power 0.85 leaves
                        // magnitude^0.15, which flattens the spectrum so that no band dominates
                        // the peak. Bins with near-zero magnitude are set to zero.
                        final float re = (aec.getCaptureReal()[k2] * aec.playbackReal.getValue()[k2]) + (aec.getCaptureImag()[k2] * aec.playbackImag.getValue()[k2]);
                        final float im = (aec.getCaptureImag()[k2] * aec.playbackReal.getValue()[k2]) - (aec.getCaptureReal()[k2] * aec.playbackImag.getValue()[k2]);
                        final float mag = (float) Math.sqrt(re * re + im * im);
                        final float w = mag > 1.0E-12f ? 1.0f / (float) Math.pow(mag, 0.85f) : 0.0f;
                        aec.getCaptureReal()[k2] = re * w;
                        aec.getCaptureImag()[k2] = im * w;
                        k2++;
                    }
                    aec.lagFft.getValue().transform(aec.getCaptureReal(), aec.getCaptureImag(), true);

                    int best = -1;
                    float peak = 0.0f;
                    double sum = 0.0;
                    // The peak search covers slots minLag to midLag inclusive and sums their
                    // absolute values for the mean.
                    int pass = aec.minLag;
                    if (pass <= aec.midLag) {
                        while (true) {
                            final float value = aec.getCaptureReal()[pass];
                            sum += (double) Math.abs(value);
                            if (value > peak) {
                                peak = value;
                                best = pass;
                            }
                            if (pass == aec.midLag) break;
                            pass++;
                        }
                    }
                    float mean = (float) (sum / (double) (aec.midLag - aec.minLag + 1));
                    if (best < 0) continue;

                    // The ground level is the largest value outside a window of periodicity slots
                    // around best, 2*best and 3*best. Multiples of the peak therefore never count
                    // as competitors.
                    int periodicity = (int) (0.003 * aec.samplesPerBlock);
                    float groundCeiling = 0.0f;
                    int m = aec.minLag;
                    if (m <= aec.midLag) {
                        while (true) {
                            if (Math.abs(m - best) > periodicity && Math.abs(m - ((best * 2))) > periodicity && Math.abs(m - ((best * 3))) > periodicity) {
                                final float magnitude = Math.abs(aec.getCaptureReal()[m]);
                                if (magnitude > groundCeiling) groundCeiling = magnitude;
                            }
                            if (m == aec.midLag) break;
                            m++;
                        }
                    }

                    // A peak must reach seven times the mean and lie at least periodicity slots
                    // above minLag. Otherwise the agreement streak resets.
                    if (peak < 7.0f * mean || best - aec.minLag < periodicity) {
                        aec.agreeStreak = 0;
                    } else {
                        final int lagSamples = best * aec.blockSize;
                        // best is scaled by blockSize into samples. At 48000 Hz the agreement
                        // window is (int)(0.004 * 48000) = 192 samples, and three agreeing rounds
                        // in a row relax the ground margin from 1.4 to 1.1.
                        aec.agreeStreak = (aec.lastLag >= 0 && Math.abs(lagSamples - aec.lastLag) <= (int) (0.004 * aec.sampleRate)) ? aec.agreeStreak + 1 : 1;
                        aec.lastLag = lagSamples;
                        final float need = (aec.agreeStreak >= 3) ? 1.1f : 1.4f;
                        if (peak < groundCeiling * need) continue;
                        // A new or jumped lag only becomes the candidate and is not applied yet.
                        // It is applied in a later round that lands within the same window.
                        if (aec.candidateLag < 0 || Math.abs(lagSamples - aec.candidateLag) > (int) (0.004 * aec.sampleRate)) {
                            aec.candidateLag = lagSamples;
                            continue;
                        }
                        // The applied delay is 2 ms shorter than the measured lag (96 samples at
                        // 48000 Hz) and never below zero.
                        final int realLag = Math.max(0, lagSamples - (int) (0.002 * aec.sampleRate));
                        // echoDelay moves only for a change of more than 6 ms (288 samples at
                        // 48000 Hz), so small jitter is ignored.
                        if (aec.echoDelay < 0 || Math.abs(realLag - aec.echoDelay) > (int) (0.006 * aec.sampleRate)) {
                            aec.echoDelay = realLag;
                        }
                        aec.candidateLag = lagSamples;
                    }
                }
            
    }

    /**
     * Runs on its own thread, started by runCapture after a failure, so the stop happens outside
     * the capture thread that it ends.
     */
    private void stopHub() {
        
            AudioHub.stop();
        
    }

    private void restartCapture() {
        
            try {
                // Holding stateLock for the whole swap keeps two restarts from interleaving.
                // Clearing monitoring makes the old capture loop exit, and the join waits up to
                // 2500 ms for it to release its devices before a new run opens them.
                synchronized (AudioHub.stateLock) {
                    if (!AudioHub.running) return;
                    AudioHub.monitoring = false;
                    Thread joinTarget = AudioHub.worker;
                    if (joinTarget != null) joinTarget.join(2500);
                    AudioHub.worker = null;
                    // monitoring goes back to true before the new thread starts, so its loop does
                    // not exit at once.
                    AudioHub.monitoring = true;
                    final Thread fresh = new Thread(new MicEchoWorker(0), "MicFlow sound");
                    fresh.start();
                    AudioHub.worker = fresh;
                }
            } catch (Throwable thrown) {
                // A failure here, such as an interrupt during join, is rethrown as it is instead
                // of being wrapped.
                throw sneakyThrow(thrown);
            }
        
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and removed at runtime, so the original throwable escapes and the
        // return type is never produced.
        throw (T) thrown;
    }
}
