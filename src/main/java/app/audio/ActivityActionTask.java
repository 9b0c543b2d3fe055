/*
 * Wraps a MainActivity and a numeric action code so that one activity call can be posted as a
 * Runnable. run() dispatches on the code: 0 stops playback, 1 enables events, 3 finishes the
 * activity, 5 opens the audio document picker, and 2, 4, 6 and any other code start the
 * microphone.
 */
package app.audio;

import com.ixrivio.khbros.micflow.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one MainActivity action, chosen by {@code action}, when posted to the UI thread.
 */
public final class ActivityActionTask implements Runnable {
    /**
     * Selects the branch in run(). It is fixed at construction, so each task makes exactly one
     * activity call.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.stopPlayback();
                return;
            }
            case 1:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Turns on the flag that AudioDeviceListener checks before it posts device changes
                // to the web page.
                activity.eventsEnabled = true;
                return;
            case 2: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startMic();
                return;
            }
            case 3:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.finish();
                return;
            case 4: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startMic();
                return;
            }
            case 5:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Launch failures are caught and dropped, so the picker simply does not appear and
                // nothing is reported.
                try {
                    activity.documentLauncher.launch(new String[]{"audio/*"});
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 6: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startMic();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startMic();
                return;
            }
        }
    }
}
