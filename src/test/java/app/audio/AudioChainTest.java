package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;
import org.junit.Test;

/** Job 5 (issue 5): the chain's bands, gate, effects and feedback guard on a sine. */
public class AudioChainTest {
    static final int SR = 48000;

    static float[] run(AudioChain c, String json, int n, IntToDoubleFunction in) throws Exception {
        c.applySettings(new ChainSettings(new JSONObject(json)));
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = c.process((float) in.applyAsDouble(i));
        return out;
    }

    static float[] run(String json, int n, IntToDoubleFunction in) throws Exception {
        return run(new AudioChain(SR), json, n, in);
    }

    static IntToDoubleFunction sine(double f, double peak) {
        return i -> peak * Math.sin(2 * Math.PI * f * i / SR);
    }

    static double rms(float[] x, int from) {
        double s = 0;
        for (int i = from; i < x.length; i++) s += x[i] * x[i];
        return Math.sqrt(s / (x.length - from));
    }

    @Test
    public void eachBandBoostsItsTone() throws Exception {
        String[][] bands = {{"bass", "120"}, {"mid", "1200"}, {"treble", "8000"}};
        for (String[] b : bands) {
            IntToDoubleFunction tone = sine(Double.parseDouble(b[1]), .2);
            double flat = rms(run("{guard:false}", SR / 2, tone), SR / 4);
            double boosted = rms(run("{guard:false," + b[0] + ":9}", SR / 2, tone), SR / 4);
            assertTrue(b[0] + " " + boosted / flat, boosted > 1.6 * flat);
        }
    }

    @Test
    public void gateClosesOnFaintNoiseAfterLoud() throws Exception {
        Random r = new Random(1);
        float[] out = run("{clean:true,guard:false}", 2 * SR, i -> (r.nextDouble() - .5) * (i < SR ? .6 : .002));
        assertTrue(rms(out, SR + SR / 2) < .3 * .002 / Math.sqrt(12));
    }

    @Test
    public void everyEffectChangesTheSignal() throws Exception {
        float[] dry = run("{guard:false}", SR / 2, sine(440, .3));
        for (String fx : ChainSettings.EFFECTS.subList(1, 6)) {
            float[] wet = run("{guard:false,fx:" + fx + "}", SR / 2, sine(440, .3));
            double diff = 0;
            for (int i = 0; i < wet.length; i++) diff = Math.max(diff, Math.abs(wet[i] - dry[i]));
            assertTrue(fx, diff > .05);
        }
    }

    @Test
    public void guardNotchesASteadyTone() throws Exception {
        AudioChain c = new AudioChain(SR);
        float[] first = run(c, "{}", SR / 10, sine(1000, .5));
        run(c, "{}", SR * 4 / 10, sine(1000, .5));
        float[] late = run(c, "{}", SR / 10, sine(1000, .5));
        assertTrue(rms(late, 0) < .3 * rms(first, 0));
        assertEquals(1000, c.feedbackGuard.takeGuardLevel(), 20);
        // Issue 19: a rising crossing between two blocks (of 1920 samples) still counts as the first.
        for (int shift = 0; shift < 48; shift++) {
            final int s = shift;
            AudioChain each = new AudioChain(SR);
            run(each, "{}", SR / 5, i -> .5 * Math.sin(2 * Math.PI * 1000 * (i + s + .5) / SR));
            assertEquals("shift " + s, 1000, each.feedbackGuard.takeGuardLevel(), 10);
        }
    }
}
