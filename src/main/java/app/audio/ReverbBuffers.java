package app.audio;

import java.util.ArrayList;

/** Comb and all-pass delay buffers, scaled from 44.1 kHz lengths to the given sample rate. */
public final class ReverbBuffers {
    public ReverbBuffers(int sampleRate) {
        int[] combLens = new int[]{1116, 1188, 1277, 1356, 1422, 1491};
        ArrayList combs = new ArrayList(combLens.length);
        for (int i = 0; i < combLens.length; i++) {
            int length = combLens[i];
            // Integer scaling with a minimum of 1: 1116 at 48000 gives 53568000 / 44100 = 1214.
            combs.add(new float[Math.max(1, length * sampleRate / 44100)]);
        }
        this.combs = combs;
        // One index and one filter state per comb, parallel to combs.
        this.combPositions = new int[combLens.length];
        this.combStates = new float[combLens.length];
        int[] allLens = new int[]{556, 441};
        ArrayList aps = new ArrayList(allLens.length);
        for (int i = 0; i < allLens.length; i++) {
            int length = allLens[i];
            aps.add(new float[Math.max(1, length * sampleRate / 44100)]);
        }
        this.allpasses = aps;
        this.allpassPositions = new int[allLens.length];
    }

    public final ArrayList combs;
    public final int[] combPositions;
    public final float[] combStates;
    public final ArrayList allpasses;
    public final int[] allpassPositions;
}
