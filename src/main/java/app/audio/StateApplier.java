/*
 * Stores the theme flag on the activity, then reapplies the system bar styling, so that
 * applySystemBars reads the new value.
 */
package app.audio;

import com.ixrivio.khbros.micflow.MainActivity;

public final class StateApplier implements Runnable {
    public final MainActivity activity;
    public final boolean darkTheme;

    public StateApplier(MainActivity activity, boolean darkTheme) {
        this.activity = activity;
        this.darkTheme = darkTheme;
    }

    @Override
    public final void run() {
        activity.darkTheme = darkTheme;
        activity.applySystemBars();
    }
}
