/*
 * Replaces WebView in Robolectric with a shadow that logs every loadUrl and evaluateJavascript
 * string into one static list and tracks pauseTimers and resumeTimers in a static flag. The static
 * helpers build input devices and events, start the activity, answer capture and permission
 * requests, and find the current WebView and its `Android` bridge. The list and the flag outlive a
 * single activity; start clears the list, and tests read slices of it.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bravimex.camera.xray.pics.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// For the tests and the start: records what the activity sends to the page (each javascript: URL
// and evaluated script), and starts the app from the launcher intent as Android does.
@Implements(WebView.class)
public class PageCalls extends ShadowWebView
{
    public static final List<String> sent = new ArrayList<>();
    public static boolean timersPaused = false;

    @Implementation
    protected void loadUrl(String url) {
        // Recorded before calling through, so getLastLoadedUrl on the shadow still works.
        sent.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        sent.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    // Plugs in an input device: a gamepad (gamepad and joystick sources) or a TV remote (a d-pad on a
    // non-alphabetic keyboard), as the activity looks for them when it resumes.
    public static int plugIn(boolean gamepad) {
        // Fixed ids, 1 for the gamepad and 2 for the remote. The tests see these as the second
        // argument of calls sent to the page, e.g. gamepadDown('a','2').
        int id = gamepad ? 1 : 2;
        InputDeviceBuilder device = InputDeviceBuilder.newBuilder().setId(id).setName(gamepad ? "gamepad" : "remote");
        if(gamepad)
            device.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        else
            device.setSources(InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device.build());
        return id;
    }

    // A key pressed or released on a device, or on the virtual keyboard with id -1.
    public static KeyEvent key(int action, int code, int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // The source is copied from the device so the activity can tell a gamepad from a remote.
        // An unknown id such as -1 falls back to keyboard.
        return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, device == null ? InputDevice.SOURCE_KEYBOARD : device.getSources());
    }

    // The gamepad's sticks and triggers at these axis values, as one joystick motion event.
    public static MotionEvent stick(int deviceId, MotionEvent.PointerCoords axes) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        // One pointer at ACTION_MOVE on the given device with the joystick source, carrying every
        // axis value set in axes.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{axes}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent Android would send from the launcher; null if the manifest declares no
        // launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // Starts the app with the intent and lets the start page load, 100 ms after onCreate.
    @SuppressWarnings("unchecked")
    public static ActivityController<WebAppActivity> start(Intent intent) throws ClassNotFoundException {
        sent.clear();
        // The activity class comes from the intent's component, so whatever class the launcher
        // names is started, not one fixed here.
        Class<WebAppActivity> activity = (Class<WebAppActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible.
        ActivityController<WebAppActivity> app = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return app;
    }

    // A page's capture request, as the WebView hands it to its WebChromeClient.
    public static class Capture extends PermissionRequest {
        private final String resource;
        public String[] granted;

        public Capture(String resource) {
            this.resource = resource;
        }

        /**
         * A fixed origin: the start page the activity loads.
         */
        public Uri getOrigin() {
            return Uri.parse("file:///android_asset/html5/index.html");
        }

        public String[] getResources() {
            return new String[]{resource};
        }

        /**
         * Keeps and prints what the activity granted, so a caller can check it.
         */
        public void grant(String[] resources) {
            granted = resources;
            System.out.println("capture granted: " + String.join(", ", resources));
        }

        public void deny() {
        }
    }

    // Grants the permissions last asked for, answering the request the way Android does.
    public static void grant(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        String[] names = shadow.getLastRequestedPermission().requestedPermissions;
        // Grants the permissions to the app, so later permission checks pass.
        shadowOf(activity.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Robolectric's requestPermissions starts an activity for result. Answering it with the
        // names and results in the extras reaches the activity as a permission result. This fails
        // if nothing was asked.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    public static WebView webView(WebAppActivity activity) {
        // The activity keeps its WebView as the first child of wvHolder, and replaces it there
        // after a crash.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    public static WebAppBridge bridge(WebAppActivity activity) {
        return (WebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }
}
