/*
 * admitFrame is fed one timestamp per call and tracks the largest gap between consecutive calls
 * over roughly the last two windows. An extra allowance, releaseGain, grows when level rises and
 * decays in steps after a hold. A frame passes when frameWorstMicros fits the budget plus that
 * allowance.
 */
package app.audio;

public final class SidechainDucker {
    public SidechainDucker(int sampleRate, int windowTicks, boolean outIsFloat) {
        this.sampleRate = sampleRate;
        this.windowTicks = windowTicks;
        this.lastTime = -1;
        this.lastLevel = -1;
        this.frameBytes = sampleRate * (outIsFloat ? 4L : 2L);
    }

    public final boolean admitFrame(long now, long frameWorstMicros, int level) {
        // The first call has no previous time, so its gap counts as 0.
        long gap = this.lastTime >= 0 ? (now - this.lastTime) : 0;
        if (gap > this.peakGap) this.peakGap = gap;
        if (gap > this.currentPeakGap) this.currentPeakGap = gap;
        this.lastTime = now;
        if (now >= this.nextResetTime) {
            // Every 2·windowTicks, peakGap falls back to the largest gap seen since the previous
            // reset. With windowTicks 10, that happens every 20 time units.
            this.peakGap = this.currentPeakGap;
            this.currentPeakGap = 0;
            this.nextResetTime = now + 2L * this.windowTicks;
        }
        if (this.lastLevel >= 0 && level > this.lastLevel) {
            // The allowance rises by sampleRate up to a cap. At 48000 Hz the cap is 384000.
            this.releaseGain = Math.min(this.releaseGain + this.sampleRate, 8L * this.sampleRate);
            this.holdUntil = now + 30L * this.windowTicks;
        }
        this.lastLevel = level;
        // After the hold expires, the allowance drops by sampleRate once per 30·windowTicks, so it
        // stays a non-negative multiple of sampleRate.
        if (this.releaseGain > 0 && now > this.holdUntil) {
            this.releaseGain -= this.sampleRate;
            this.holdUntil = now + this.windowTicks * 30L;
        }
        // For example, at 48000 Hz with float output, frameBytes is 192000. With peakGap 5000 the
        // gap term is 53000, so the budget is 192000.
        long gapBudget = Math.max(this.frameBytes, this.peakGap + this.sampleRate);
        return frameWorstMicros <= gapBudget + this.releaseGain;
    }

    public final int sampleRate;
    public final int windowTicks;
    public final long frameBytes;
    public long lastTime;
    public long currentPeakGap;
    public long nextResetTime;
    public long peakGap;
    public long releaseGain;
    public int lastLevel;
    public long holdUntil;
}
