/*
 * When a recording preview plays to its end, stops the activity's playback and sends the web page
 * a "previewEnd" message; JSON errors leave as unchecked exceptions.
 */
package app.audio;

import android.media.MediaPlayer;

import com.ixrivio.khbros.micflow.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public PreviewCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Playback is stopped first, so the page hears of the end only after stopPlayback has
        // returned.
        activity.stopPlayback();
        try {
            JSONObject data = new JSONObject().put("type", "previewEnd");
            activity.postToWeb(data);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
