/*
 * Takes the system back press and forwards it to the web page as a JSON message of type "back",
 * sent through the activity.
 */
package app.audio;

import androidx.activity.OnBackPressedCallback;

import com.ixrivio.khbros.micflow.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListenerRegistry extends OnBackPressedCallback {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final MainActivity activity;
    public Function0 callback;
    public final boolean enabled;

    public ListenerRegistry(MainActivity mainActivity) {
        // true registers the callback as enabled from the start, so it receives back presses.
        super(true);
        this.activity = mainActivity;
        this.enabled = true;
    }

    /** The page closes what it has open, or calls MFA.quit() when nothing is. */
    @Override
    public final void handleOnBackPressed() {
        try {
            activity.postToWeb(new JSONObject().put("type", "back"));
        } catch (JSONException e) {
            // The message is built from constant strings; the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
