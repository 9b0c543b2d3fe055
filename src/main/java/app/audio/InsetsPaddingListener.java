/*
 * Pads the view by the combined bar and cutout insets, so its content stays clear of them.
 */
package app.audio;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // system bars | display cutout
        Insets bars = windowInsets.getInsets(7 | 128);

        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returning CONSUMED keeps the insets from reaching child views, so they are not padded a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }
}
