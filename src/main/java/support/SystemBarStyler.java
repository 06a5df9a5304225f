/*
 * Sets the status and navigation bars to one parsed colour and picks dark or light bar icons
 * through the insets controller. Two variants also draw under the bars or hide the status bar.
 */
package support;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

// Colours the status and navigation bars with the theme colour ("#rrggbb") for each style of the activity.
public class SystemBarStyler
{
    public static void applyEdgeToEdge(Activity activity, String color) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        // false here asks for light icons, suited to a dark bar colour.
        style(activity, color, false);
    }

    public static void applyOpaque(Activity activity, String color) {
        style(activity, color, false);
    }

    public static void applyHiddenStatusLight(Activity activity, String color) {
        // style returns the window's controller, so the status bar can be hidden with it after
        // dark icons are chosen.
        style(activity, color, true).hide(WindowInsetsCompat.Type.statusBars());
    }

    public static void applyDarkStatus(Activity activity, String color) {
        style(activity, color, false);
    }

    public static void applyLightStatus(Activity activity, String color) {
        style(activity, color, true);
    }

    public static int bannerColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading #.
        return Color.parseColor(color);
    }

    private static WindowInsetsControllerCompat style(Activity activity, String color, boolean lightBars) {
        Window window = activity.getWindow();
        window.setStatusBarColor(bannerColor(color));
        window.setNavigationBarColor(bannerColor(color));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightBars);
        controller.setAppearanceLightNavigationBars(lightBars);
        return controller;
    }
}
