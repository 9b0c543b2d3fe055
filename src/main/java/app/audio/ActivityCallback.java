/*
 * Handles the results of the activity's launched requests, with one instance per result kind
 * picked by the constructor's kind value. A microphone-permission result is reported to the web
 * page. It starts the microphone if a start was waiting on it, then asks for notification
 * permission, so the two prompts run one after the other. A notification result reports the
 * current state, and a picked music Uri loads that track into the shared music engine. Any other
 * kind copies the recording named by activity.pendingName to a chosen document Uri, and JSON
 * errors leave as unchecked exceptions.
 */
package app.audio;

import android.database.Cursor;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.ixrivio.khbros.micflow.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityCallback implements ActivityResultCallback {
    static final int KIND_PERM = 0;
    static final int KIND_NOTIF = 1;
    static final int KIND_MUSIC = 2;
    static final int KIND_SAVED = 3;

    public final int kind;

    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object it) {
        try {
            switch (kind) {
                case KIND_PERM -> {
                    boolean granted = (Boolean) it;
                    JSONObject data = new JSONObject().put("type", "perm").put("mic", granted);
                    activity.postToWeb(data);
                    // The pending flag is cleared before startMic, so a later grant does not start
                    // the microphone a second time.
                    if (granted && activity.recordPermissionPending) {
                        activity.recordPermissionPending = false;
                        activity.startMic();
                    }
                    // Runs on both grant and denial, so the notification prompt always follows the
                    // microphone prompt.
                    activity.requestNotificationPermission();
                }
                case KIND_NOTIF -> activity.postToWeb(activity.stateJson());
                case KIND_MUSIC -> {
                    Uri uri = (Uri) it;
                    if (uri != null) {
                        String title = "Song";
                        try (Cursor cursor = activity.getContentResolver()
                                .query(uri, new String[]{"_display_name"}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                // Drops the last extension, so "take two.mp3" becomes "take two"
                                // and a name with no dot is kept whole; a failed or empty query
                                // leaves the default title "Song".
                                title = StringsKt.substringBeforeLast(cursor.getString(0), ".", cursor.getString(0));
                            }
                        } catch (Exception ignored) {
                        }
                        AudioEngine music = AudioHub.requireMusic();
                        int rate = AudioHub.sampleRate;
                        music.uri = uri;
                        music.title = title;
                        // The engine fields are reset before startDecoding, so the new track
                        // starts at 0.0 seconds, neither active nor ended, and decodes at the
                        // hub's current sample rate.
                        music.durationSeconds = 0.0;
                        music.active = false;
                        music.ended = false;
                        music.startDecoding(0.0, rate);
                        JSONObject data = activity.stateJson().put("event", "music");
                        activity.postToWeb(data);
                    }
                }
                // Covers KIND_SAVED and any other kind value, and reads the pendingName that
                // ActivityTask stored before it launched the save picker. A null Uri, from a
                // cancelled picker, or a missing source file posts no message.
                default -> {
                    Uri uri = (Uri) it;
                    if (uri != null) {
                        File source = MainActivity.recordingFile(activity.pendingName);
                        if (source != null) {
                            boolean ok = false;
                            try {
                                try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                                    if (output != null) {
                                        try (FileInputStream input = new FileInputStream(source)) {
                                            byte[] buffer = new byte[8192];
                                            int read;
                                            // Copies in 8192-byte chunks until read returns -1. ok
                                            // turns true only if the whole copy and both closes
                                            // finish without an exception, and a missing output
                                            // stream counts as a failure.
                                            while ((read = input.read(buffer)) >= 0) {
                                                output.write(buffer, 0, read);
                                            }
                                        }
                                    } else throw new FileNotFoundException("no output stream");
                                }
                                ok = true;
                            } catch (Exception ignored) {
                            }
                            JSONObject data = new JSONObject().put("type", "saved").put("ok", ok);
                            activity.postToWeb(data);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // sneakyThrow never returns; its RuntimeException return type only lets the call sit
            // after throw.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
