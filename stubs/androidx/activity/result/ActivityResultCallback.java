// Stand-in for androidx.activity.result.ActivityResultCallback: only the members this app calls.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
