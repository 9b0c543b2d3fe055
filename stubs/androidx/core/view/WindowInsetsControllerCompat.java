// Stand-in for androidx.core.view.WindowInsetsControllerCompat: only the members this app calls (SDK 30+).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Sets or clears one light-bar appearance bit through the window's platform insets controller.
 */
public final class WindowInsetsControllerCompat {
    private final WindowInsetsController controller;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.controller = window.getInsetsController();
    }

    public void setAppearanceLightStatusBars(boolean isLight) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(isLight ? flag : 0, flag);
    }

    public void setAppearanceLightNavigationBars(boolean isLight) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(isLight ? flag : 0, flag);
    }
}
