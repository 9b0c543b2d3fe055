// Stand-in for androidx.activity.result.contract.ActivityResultContracts: only the contracts this app uses.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ActivityResultContracts {
    private ActivityResultContracts() {
    }

    // The picked or created document, or null when cancelled.
    static Uri documentUri(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }

    public static class CreateDocument extends ActivityResultContract<String, Uri> {
        private final String mimeType;

        public CreateDocument(String mimeType) {
            this.mimeType = mimeType;
        }

        // The input is the suggested file name; OPENABLE so the Uri can be written to.
        @Override
        public Intent createIntent(Context context, String input) {
            return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_TITLE, input);
        }

        @Override
        public final Uri parseResult(int resultCode, Intent intent) {
            return documentUri(resultCode, intent);
        }
    }

    public static class OpenDocument extends ActivityResultContract<String[], Uri> {
        public OpenDocument() {
        }

        // Several mime types go in EXTRA_MIME_TYPES with the type left as "*/*".
        @Override
        public Intent createIntent(Context context, String[] input) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, input)
                    .setType("*/*");
        }

        @Override
        public final Uri parseResult(int resultCode, Intent intent) {
            return documentUri(resultCode, intent);
        }
    }

    // ComponentActivity asks with requestPermissions and hands the grant over itself,
    // so this contract never builds an intent.
    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {
        public RequestPermission() {
        }

        @Override
        public Intent createIntent(Context context, String input) {
            throw new UnsupportedOperationException("asked through requestPermissions");
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK;
        }
    }
}
