/*
 * Runs one mono source through every stage, one sample at a time. applySettings fills in the
 * filter coefficients and the flags, mode, mix and gain that process reads for each sample. All
 * shared state lives in fields, so a settings change takes effect on the next sample. Every stage
 * keeps state from one sample to the next: the filters, the envelopes, the delay and comb
 * positions, the LFO phase and the suppressor's block counters. process therefore has to be fed a
 * single continuous stream, in order.
 */
package app.audio;

/**
 * Per-sample processing for one source: an optional 90 Hz high-pass into a
 * noise gate, a 150 Hz low shelf, a 1.2 kHz peaking band and a 5 kHz high
 * shelf, an optional 2.8 kHz presence boost into a compressor, one of five
 * effects blended by {@link #mix}, a smoothed output gain and an optional
 * feedback suppressor that notches out sustained tones. Settings are taken
 * over live by {@link #applySettings}.
 */
public final class AudioChain {
    private static final float HEARING_BOOST_DB = 7f;
    private static final float HEARING_PRESENCE_Q = 1f;

    /**
     * Sample rate in Hz; every filter frequency and time constant below is computed from it.
     */
    public final int sr;

    /**
     * True when noise suppression or hearing is set; process then runs the 90 Hz high-pass and the
     * noise gate.
     */
    public boolean active;
    public boolean hearing;
    public boolean enabled = true;

    public final Biquad highPass = new Biquad();
    public final LevelDetector gate;
    public final Biquad lowShelf = new Biquad();
    public final Biquad midBand = new Biquad();
    public final Biquad highShelf = new Biquad();
    public final Biquad presenceFilter = new Biquad();
    public final LevelDetector compressor;

    public final DelayLine pitchShifter;
    public final DelayLine2 echoLine;
    public final ReverbBuffers combBank;
    public final Lfo lfo;

    /**
     * Holds the suppressor's block statistics, up to four notch filters with their frequencies and
     * set times, and the dip gain.
     */
    public final LevelMeter feedbackGuard;

    /**
     * 1 and 2 use the pitch shifter, 3 is ring modulation, 4 is echo and 5 is reverb; any other
     * value leaves the signal unchanged.
     */
    public int mode;
    public float mix = 0.8f;
    /**
     * smoothedGain moves toward targetGain a little on every sample, so a gain change from
     * applySettings ramps in and does not jump.
     */
    public float targetGain = 1f;
    public float smoothedGain = 1f;

    public AudioChain(int sr) {
        this.sr = sr;

        gate = new LevelDetector(sr, 1);
        compressor = new LevelDetector(sr, 0);
        pitchShifter = new DelayLine(sr);
        echoLine = new DelayLine2(sr);
        combBank = new ReverbBuffers(sr);
        lfo = new Lfo(sr);
        feedbackGuard = new LevelMeter(sr);
    }

    public final void applySettings(ChainSettings c) {
        // Hearing mode forces the active path on, so the high-pass and gate run whenever the
        // presence boost and compressor do.
        active = c.noiseSuppression || c.hearing;
        hearing = c.hearing;

        // Turning the suppressor off clears its notches and gain.
        if (enabled && !c.enabled) {
            LevelMeter m = feedbackGuard;
            for (Biquad notch : m.notches) notch.bypass();
            java.util.Arrays.fill(m.notchFrequencies, 0.0F);
            m.gain = 1.0F;
            m.targetGain = 1.0F;
            m.stableBlocks = 0;
        }
        enabled = c.enabled;

        if (active) {
            // 90 Hz high-pass, Q 0.707
            double w = 565.4866776461628 / sr;
            double cos = Math.cos(w);
            double sin = Math.sin(w);
            // alpha = sin(w)/(2Q) with Q 0.707; the numerator terms (1+cos)/2, -(1+cos), (1+cos)/2
            // give the high-pass shape.
            double alpha = sin / (0.707 * 2);
            double onePlusCos = 1 + cos;
            double half = onePlusCos / 2;
            highPass.setCoefficients(half, -onePlusCos, half, 1 + alpha, -2 * cos, 1 - alpha);
        } else highPass.bypass();

        double bassGainDb = c.bassGainDb;
        // Gains under 0.05 dB in size bypass the shelf, so a flat setting costs nothing and adds
        // no rounding error.
        if (Math.abs(bassGainDb) < 0.05) {
            lowShelf.bypass();
        } else {
            // 150 Hz low shelf
            double a = Math.pow(10.0, bassGainDb / 40);
            // 942.478 is 2π·150.
            double w = 942.4777960769379 / sr;
            double cos = Math.cos(w);
            double sin = Math.sin(w);
            // This alpha equals sin(w)/√2, a shelf slope of 1; beta = 2·√A·alpha sets how steep
            // the change is.
            double alpha = Math.sqrt(2.0) * (sin / 2);
            double beta = Math.sqrt(a) * 2 * alpha;
            double aPlusOne = a + 1;
            double aMinusOne = a - 1;
            double aMinusOneCos = aMinusOne * cos;
            double lower = aPlusOne - aMinusOneCos;
            double aPlusOneCos = cos * aPlusOne;
            double upper = aPlusOne + aMinusOneCos;
            lowShelf.setCoefficients(
                    (lower + beta) * a, 2 * a * (aMinusOne - aPlusOneCos), a * (lower - beta),
                    upper + beta, (aMinusOne + aPlusOneCos) * -2, upper - beta
            );
        }

        midBand.setPeaking(sr, 1200.0, 0.8, c.midGainDb);

        double highGainDb = c.highGainDb;
        if (Math.abs(highGainDb) < 0.05) {
            highShelf.bypass();
        } else {
            // 5 kHz high shelf
            double a = Math.pow(10.0, highGainDb / 40);
            // 31415.93 is 2π·5000; the coefficients mirror the low shelf with the sign of the cos
            // terms swapped, so the gain applies above 5 kHz.
            double w = 31415.926535897932 / sr;
            double cos = Math.cos(w);
            double sin = Math.sin(w);
            double alpha = Math.sqrt(2.0) * (sin / 2);
            double beta = Math.sqrt(a) * 2 * alpha;
            double aPlusOne = a + 1;
            double aMinusOne = a - 1;
            double aMinusOneCos = aMinusOne * cos;
            double upper = aPlusOne + aMinusOneCos;
            double aPlusOneCos = cos * aPlusOne;
            double lower = aPlusOne - aMinusOneCos;
            highShelf.setCoefficients(
                    (upper + beta) * a, (aMinusOne + aPlusOneCos) * (-2 * a), (upper - beta) * a,
                    lower + beta, (aMinusOne - aPlusOneCos) * 2, lower - beta
            );
        }

        // Hearing adds a +7 dB, Q 1 boost at 2.8 kHz ahead of the compressor. Otherwise both are
        // skipped.
        if (hearing) {
            presenceFilter.setPeaking(sr, 2800.0, HEARING_PRESENCE_Q, HEARING_BOOST_DB);
        } else presenceFilter.bypass();

        mode = c.mode;
        mix = c.mix;
        targetGain = c.targetGain;
    }

    public final float process(float x) {
        float s = x;

        if (active) {
            s = highPass.process(s);

            // Noise gate: envelope, slowly adapting noise floor, smoothed gate gain.
            LevelDetector g = gate;
            float abs = Math.abs(s);
            float env = g.envelopeOrThreshold;
            // Fast attack coefficient while the level rises (3 ms), slow release while it falls
            // (100 ms), both from LevelDetector mode 1.
            float coef = abs > env ? g.attackOrEnvelope : g.releaseOrGain;
            env = (1 - coef) * abs + env * coef;
            g.envelopeOrThreshold = env;
            float floor = g.floorOrRatio;
            // The floor falls quickly (0.002 per sample) when the envelope drops below it and
            // rises slowly, on a 4 s time constant, otherwise; it follows the quiet level, not
            // speech.
            float rate = env < floor ? 0.002F : g.floorRiseOrAttack;
            floor = (env - floor) * rate + floor;
            g.floorOrRatio = floor;
            // The gate opens above 2.8 times the floor, and never below 0.0015; with the starting
            // floor 0.003 that is 0.0084. Closed means 0.12, about -18 dB, not silence.
            float open = env > Math.max(floor * 2.8F, 0.0015F) ? 1.0F : 0.12F;
            float gain = g.gainOrMakeupDb;
            // Opening follows a 4 ms time constant and closing a 180 ms one, so word onsets pass
            // quickly and tails fade out.
            gain = (open - gain) * (open > gain ? g.openRateOrRelease : g.closeRateOrSmoothing) + gain;
            g.gainOrMakeupDb = gain;
            s *= gain;
        }

        s = lowShelf.process(s);
        s = midBand.process(s);
        s = highShelf.process(s);

        if (hearing) {
            s = presenceFilter.process(s);

            // Compressor: threshold in dB, ratio and makeup gain, smoothed gain.
            LevelDetector l = compressor;
            float abs = Math.abs(s);
            float env = l.attackOrEnvelope;
            // Here the compressor's envelope uses a 5 ms attack and a 150 ms release.
            float coef = abs > env ? l.floorRiseOrAttack : l.openRateOrRelease;
            env = (1 - coef) * abs + env * coef;
            l.attackOrEnvelope = env;
            // Envelope level in dB minus the -34 dB threshold; the 1e-6 keeps log10 finite on
            // silence.
            float over = (float) Math.log10(env + 1e-06F) * 20.0F - l.envelopeOrThreshold;
            float reduction = over > 0.0F ? (1 - 1 / l.floorOrRatio) * -over : 0.0F;
            float makeup = l.gainOrMakeupDb;
            // With ratio 3 and 12 dB makeup, an envelope at -22 dB is 12 dB over, gives -8 dB and
            // a target of +4 dB (about 1.585). Below threshold the target is the full +12 dB
            // (about 3.98). The min keeps the target from ever going above the makeup.
            float target = (float) Math.pow(10.0F, Math.min(reduction + makeup, makeup) / 20.0F);
            float gain = l.releaseOrGain;
            // Moves 1 - e^(-1/(0.01·sr)) of the way to the target on each sample, about a 10 ms
            // time constant.
            gain = (target - gain) * l.closeRateOrSmoothing + gain;
            l.releaseOrGain = gain;
            s *= gain;
        }

        switch (mode) {
            // Modes 1 and 2 differ only in the second argument to pitchShifter.
            case 1:
                // With the default mix 0.8 this is 20% dry plus 80% shifted signal.
                float dry = s * (1f - mix);
                float wet = pitchShifter.process(s, 0.74f);
                s = dry + wet * mix;
                break;

            case 2:
                dry = s * (1f - mix);
                wet = pitchShifter.process(s, 1.42f);
                s = dry + wet * mix;
                break;

            case 3:
                // ring modulation at 75 Hz
                dry = s * (1f - mix);
                // 471.239 is 2π·75; the phase is wrapped by one turn so it stays within 0 to 2π.
                lfo.phase += 471.23889803846896 / lfo.sampleRate;
                if (lfo.phase > 6.283185307179586) lfo.phase -= 6.283185307179586;
                // The signal times a 75 Hz sine with a 1.6 boost; at mix 1 no dry signal is left.
                float mod = s * (float) Math.sin(lfo.phase) * 1.6f;
                s = dry + mod * mix;
                break;

            case 4:
                // feedback echo added on top of the signal
                float[] buffer = echoLine.buffer;
                int position = echoLine.position;
                // The buffer holds 0.32 s (15360 samples at 48 kHz), so the sample read here was
                // written that long ago.
                float delayed = buffer[position];
                // Feeding back 0.38 of the delayed sample makes each repeat 0.38 times the one
                // before: about 0.14 after two passes.
                buffer[position] = 0.38f * delayed + s;
                if ((echoLine.position = position + 1) >= buffer.length) echoLine.position = 0;
                // The dry signal stays at full level; mix only scales the echo.
                s += delayed * mix;
                break;

            case 5:
                // six damped combs into two all-passes
                dry = s * (1f - mix * 0.3f);
                float input = s * 0.12f;
                wet = 0f;
                for (int i = 0; i < 6; i++) {
                    float[] comb = (float[]) combBank.combs.get(i);
                    int pos = combBank.combPositions[i];
                    float out = comb[pos];
                    // A one-pole low-pass (0.25 old, 0.75 new) on each comb's output, so high
                    // frequencies die away faster; 0.84 sets how long the tail lasts.
                    float damped = combBank.combStates[i] = combBank.combStates[i] * 0.25f + 0.75f * out;
                    comb[pos] = damped * 0.84f + input;
                    if ((combBank.combPositions[i] = pos + 1) >= comb.length) combBank.combPositions[i] = 0;
                    // The six comb outputs are summed, then fed through the two all-passes in
                    // series.
                    wet += out;
                }
                for (int i = 0; i < 2; i++) {
                    float[] allpass = (float[]) combBank.allpasses.get(i);
                    int pos = combBank.allpassPositions[i];
                    float out = allpass[pos];
                    // All-pass output is the delayed sample minus the input; the input plus half
                    // the delayed sample is written back.
                    float next = -wet + out;
                    allpass[pos] = out * 0.5f + wet;
                    if ((combBank.allpassPositions[i] = pos + 1) >= allpass.length) combBank.allpassPositions[i] = 0;
                    wet = next;
                }
                s = wet * mix + dry;
        }

        // Moves 0.001 of the remaining distance each sample, a time constant of about 1000 samples
        // (about 21 ms at 48 kHz).
        smoothedGain = (targetGain - smoothedGain) * 0.001f + smoothedGain;
        s *= smoothedGain;

        if (enabled) {
            // Feedback suppressor: per block, a steady loud tone found from zero
            // crossings gets a notch and a short gain dip.
            LevelMeter m = feedbackGuard;
            // The existing notches filter the signal before it is measured, so a tone already
            // notched reads as quieter in later blocks.
            for (Biquad notch : m.notches) s = notch.process(s);
            m.sumSquares += (double) (s * s);
            float abs = Math.abs(s);
            if (abs > m.peak) m.peak = abs;
            float previous = m.previous;
            if (previous < 0.0F && s >= 0.0F) {
                // rising zero crossing at a fractional sample position
                float crossing = -previous / (s - previous + 1e-12F) + (m.blockCount - 1);
                if (m.crossings == 0) m.firstCrossing = crossing;
                m.lastCrossing = crossing;
                m.crossings++;
            }
            m.previous = s;
            int count = ++m.blockCount;
            int blockSize = m.blockSize;
            if (count >= blockSize) {
                float rms = (float) Math.sqrt(m.sumSquares / blockSize);
                float crest = m.peak / (1e-09F + rms);
                int crossings = m.crossings;
                float frequency = 0.0F;
                if (crossings >= 3 && m.lastCrossing > m.firstCrossing) {
                    // Cycles between the first and last crossing over their span in samples; 5
                    // crossings across 400 samples at 48 kHz give 4/400·48000 = 480 Hz.
                    frequency = (crossings - 1) / (m.lastCrossing - m.firstCrossing) * m.sampleRate;
                }
                // A steady sine has a crest factor near 1.41, while speech and noise run higher,
                // so a crest under 1.8 plus a real level marks a pure tone.
                boolean tonal = rms > 0.05F && crest < 1.8F && 120.0F <= frequency && frequency <= 9000.0F;
                int stable;
                // A block counts as stable when it is tonal and within 2% of the previous tonal
                // block; 480 Hz followed by 485 Hz counts, 500 Hz does not.
                if (tonal && m.lastFrequency > 0.0F
                        && Math.abs(frequency - m.lastFrequency) < m.lastFrequency * 0.02F) {
                    stable = m.stableBlocks + 1;
                } else stable = tonal ? 1 : 0;
                m.stableBlocks = stable;
                m.lastFrequency = tonal ? frequency : 0.0F;

                // Five stable blocks in a row mark the tone as feedback; stableBlocks is reset
                // below, so the next notch needs another five.
                if (stable >= 5) {
                    // a notch already near this frequency, else a free one, else the oldest
                    int slot = -1;
                    for (int i = 0; i < 4; i++) {
                        float notchFrequency = m.notchFrequencies[i];
                        if (notchFrequency > 0.0F
                                && Math.abs(notchFrequency - frequency) < m.notchFrequencies[i] * 0.04F) {
                            slot = i;
                            break;
                        }
                    }
                    if (slot == -1) for (int i = 0; i < 4; i++) {
                        if (m.notchFrequencies[i] == 0.0F) {
                            slot = i;
                            break;
                        }
                    }
                    if (slot == -1) {
                        slot = 0;
                        // When all four slots are in use, the notch with the smallest set time,
                        // the oldest, is replaced.
                        long oldest = m.notchTimes[0];
                        for (int i = 1; i < 4; i++) {
                            long time = m.notchTimes[i];
                            if (oldest > time) {
                                slot = i;
                                oldest = time;
                            }
                        }
                    }

                    // notch, Q 10
                    Biquad notch = m.notches[slot];
                    double w = frequency * 6.283185307179586 / m.sampleRate;
                    double cos = Math.cos(w);
                    // alpha = sin(w)/(2·10) for Q 10; numerator 1, -2cos, 1 puts the zero right on
                    // the detected frequency.
                    double alpha = Math.sin(w) / (2 * 10.0);
                    double b1 = -2 * cos;
                    notch.setCoefficients(1.0, b1, 1.0, 1 + alpha, b1, 1 - alpha);
                    m.notchFrequencies[slot] = frequency;
                    long now = m.notchTimes[slot] = m.sampleCount;
                    // Lowers the output toward 0.4 and holds it for 1.5 s while the notch takes
                    // hold.
                    m.targetGain = 0.4F;
                    m.holdUntil = now + (long) (m.sampleRate * 1.5);
                    m.detectedFrequency = frequency;
                    m.stableBlocks = 0;
                }

                // drop notches set more than 90 seconds ago
                for (int i = 0; i < 4; i++) {
                    // A notch is dropped 90 s after it was last set or refreshed.
                    if (m.notchFrequencies[i] > 0.0F && m.sampleCount - m.notchTimes[i] > m.sampleRate * 90L) {
                        m.notches[i].bypass();
                        m.notchFrequencies[i] = 0.0F;
                    }
                }

                m.blockCount = 0;
                m.sumSquares = 0.0;
                m.peak = 0.0F;
                m.crossings = 0;
                // -1 until the next block's first crossing, which crossings == 0 marks.
                m.firstCrossing = -1.0F;
                m.lastCrossing = -1.0F;
            }

            long sample = m.sampleCount;
            // After the hold the target goes back to 1.
            if (sample > m.holdUntil) m.targetGain = 1.0F;
            float gain = m.gain;
            float target = m.targetGain;
            // Gain falls fast toward a lower target (0.02 per sample) and recovers slowly (3e-5
            // per sample, about a 33000-sample time constant).
            m.gain = (target - gain) * (!(target < gain) ? 3e-05F : 0.02F) + gain;
            m.sampleCount = sample + 1L;
            s *= m.gain;
        }

        return s;
    }
}
