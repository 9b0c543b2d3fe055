/*
 * Runs one activity action per instance, chosen by kind, with arg as its only parameter. That
 * parameter is JavaScript for the web view, a recording name to stop, share, save or preview, a
 * permission key, or a link key. Saving here only records the name and opens the picker, and
 * ActivityCallback does the copy when the picker returns. A preview attempt always ends by posting
 * a "preview" message with the name now playing, and JSON errors leave as unchecked exceptions.
 */
package app.audio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.ixrivio.khbros.micflow.MainActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    static final int KIND_EVAL_JS = 0;
    static final int KIND_STOP_PREVIEW = 1;
    static final int KIND_SHARE_RECORDING = 2;
    static final int KIND_SAVE_RECORDING = 3;
    static final int KIND_REQUEST_PERM = 4;
    static final int KIND_OPEN_LINK = 5;

    public final int kind;

    public final MainActivity activity;

    public final String arg;

    public ActivityTask(MainActivity activity, String arg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg = arg;
    }

    /**
     * Same as the other constructor with arg and activity swapped; both set the same three fields.
     */
    public ActivityTask(String arg, MainActivity activity, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case KIND_EVAL_JS:
                    if (!activity.isDestroyed()) {
                        activity.webView.evaluateJavascript(arg, null);
                    }
                    return;
                case KIND_STOP_PREVIEW:
                    // Stops only when arg names the preview now playing, so a stop meant for an
                    // earlier preview leaves a newer one running.
                    if (arg.equals(activity.previewing)) {
                        activity.stopPlayback();
                    }
                    return;
                case KIND_SHARE_RECORDING: {
                    File file = MainActivity.recordingFile(arg);
                    if (file != null) {
                        // The authority is the package name plus ".files". The read-grant flag
                        // lets the app that receives the share open this content Uri, and a
                        // failure to start the chooser is ignored.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        Intent intent = new Intent("android.intent.action.SEND").setType("audio/mp4")
                                .putExtra("android.intent.extra.STREAM", uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            activity.startActivity(Intent.createChooser(intent, null));
                        } catch (Exception ignored) {
                        }
                    }
                    return;
                }
                case KIND_SAVE_RECORDING:
                    // pendingName must be set before the launch because ActivityCallback's save
                    // result reads it to find the source file.
                    activity.pendingName = arg;
                    try {
                        activity.contentLauncher.launch(arg);
                    } catch (Exception ignored) {
                    }
                    return;
                case KIND_REQUEST_PERM:
                    if (arg.equals("mic")) {
                        activity.recordAudioLauncher.launch("android.permission.RECORD_AUDIO");
                    } else if (arg.equals("notif") && Build.VERSION.SDK_INT >= 33) {
                        activity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    }
                    return;
                case KIND_OPEN_LINK:
                    try {
                        // Only "site" and "appinfo" are handled; any other key and any failure to
                        // start an activity do nothing.
                        if (arg.equals("site")) {
                            activity.startActivity(new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://developer.example")));
                        } else if (arg.equals("appinfo")) {
                            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + activity.getPackageName())));
                        }
                    } catch (Exception ignored) {
                    }
                    return;
                default: {
                    // Play a recording as a preview.
                    activity.stopPlayback();
                    File file = MainActivity.recordingFile(arg);
                    if (file != null) {
                        try {
                            MediaPlayer player = new MediaPlayer();
                            // Stored first, so a failed setup's stopPlayback releases it.
                            activity.player = player;
                            player.setDataSource(file.getPath());
                            player.prepare();
                            player.start();
                            player.setOnCompletionListener(new PreviewCompletionListener(activity));
                            // previewing is set only after prepare and start succeed, so on
                            // failure the message reports whatever stopPlayback left there.
                            activity.previewing = arg;
                        } catch (Exception e) {
                            activity.stopPlayback();
                        }
                    }
                    JSONObject msg = new JSONObject().put("type", "preview").put("name", activity.previewing);
                    activity.postToWeb(msg);
                    return;
                }
            }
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
