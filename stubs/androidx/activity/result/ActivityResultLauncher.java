// Stand-in for androidx.activity.result.ActivityResultLauncher: only the members this app calls.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
