/*
 * Runs the app inside Robolectric and drives it from a text script, one command per line, with a
 * fixed gamepad and remote plugged in before start. Each line is either a device action (keys,
 * stick axes, pause and resume, picking a song, a capture request, granting permissions) or a call
 * on the bridge, found by reflection on WebAppBridge. After every line the main looper is drained
 * so posted UI work runs, then report prints only what changed since the last line.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import com.bravimex.camera.xray.pics.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

// The start: Robolectric is the app's host here. Starts the app from the launcher intent, then reads
// lines from standard input and plays the page and the device (README), printing what the app sends back.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class AppHost
{
    /**
     * Runs the single test through JUnit so the Robolectric runner sets up the environment. It
     * then prints each failure's stack trace and exits with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<WebAppActivity> app;
    private WebAppActivity activity;
    /**
     * Index of the next entry of PageCalls.sent still to print, so each sent call appears once.
     */
    private int sentShown = 0;
    /**
     * The last started-activity and permission records seen. They are compared by identity, so the
     * same pending record is not reported again.
     */
    private Object seenStart;
    private Object seenPermission;
    private int gamepad;
    private int remote;
    /**
     * Shared by every stick command, so each command changes one axis and keeps the others at
     * their last values.
     */
    private final MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The devices must exist before start, since the activity looks for them while resuming.
        gamepad = PageCalls.plugIn(true);
        remote = PageCalls.plugIn(false);
        app = PageCalls.start(PageCalls.launcher());
        activity = app.get();
        System.out.println("page loaded: " + shadowOf(PageCalls.webView(activity)).getLastLoadedUrl());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line = in.readLine(); line != null; line = in.readLine()) {
            if(line.isBlank())
                continue;
            System.out.println("> " + line);
            try {
                play(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Runs the work the bridge posted with runOnUiThread, so report sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    private void play(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        ShadowActivity shadow = shadowOf(activity);
        switch(words[0]) {
            case "key":
                int code = Integer.parseInt(words[1]);
                // No third word means the virtual keyboard, id -1. "gamepad" picks the gamepad and
                // any other word picks the remote, so "key 23 tv" is a remote press.
                int device = words.length < 3 ? -1 : words[2].equals("gamepad") ? gamepad : remote;
                activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_DOWN, code, device));
                activity.dispatchKeyEvent(PageCalls.key(KeyEvent.ACTION_UP, code, device));
                break;
            case "stick":
                // "stick RTRIGGER 0.9" sets AXIS_RTRIGGER to 0.9 in the shared coordinates.
                axes.setAxisValue(MotionEvent.axisFromString("AXIS_" + words[1]), Float.parseFloat(words[2]));
                activity.dispatchGenericMotionEvent(PageCalls.stick(gamepad, axes));
                break;
            case "pause":
                app.pause();
                break;
            case "resume":
                app.resume();
                break;
            case "pick":
                Uri song = Uri.parse(words[1]);
                DataSource source = DataSource.toDataSource(activity, song);
                // The shadow player and metadata retriever only know media registered for that
                // source, here 180000 ms long with the given title, so opening the song and
                // reading its title succeed.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, words.length > 2 ? words[2] : "");
                // Takes the picker the page opened and answers it with the song. With no pending
                // picker this fails, and the loop prints the error.
                Intent picker = shadow.getNextStartedActivityForResult().intent;
                shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(song));
                break;
            case "capture":
                // "camera" asks for video capture, any other word for audio.
                String resource = words[1].equals("camera") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : PermissionRequest.RESOURCE_AUDIO_CAPTURE;
                shadowOf(PageCalls.webView(activity)).getWebChromeClient().onPermissionRequest(new PageCalls.Capture(resource));
                break;
            case "grant":
                PageCalls.grant(activity);
                break;
            default:
                callBridge(line);
        }
    }

    // NAME ARGS...: the page's call of the `Android` interface; the last argument takes the rest of the line.
    private void callBridge(String line) throws Exception {
        String name = line.split("\\s+")[0];
        for(Method method : WebAppBridge.class.getMethods()) {
            if(!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class))
                continue;
            Class<?>[] types = method.getParameterTypes();
            // A limit one past the parameter count lets the last argument take the rest:
            // "sendStoreReport a b c d" gives "a", "b" and "c d".
            String[] words = line.split("\\s+", types.length + 1);
            Object[] args = new Object[types.length];
            for(int i = 0; i < types.length; i++) {
                // A missing argument becomes "null", which gives null for a String, false for a
                // boolean, and a NumberFormatException for an int.
                String word = i + 1 < words.length ? words[i + 1] : "null";
                if(types[i] == int.class)
                    args[i] = Integer.parseInt(word);
                else if(types[i] == boolean.class)
                    args[i] = Boolean.parseBoolean(word);
                else
                    args[i] = word.equals("null") ? null : word;
            }
            Object answer = method.invoke(PageCalls.bridge(activity), args);
            if(method.getReturnType() != void.class)
                System.out.println("answer: " + answer);
            return;
        }
        System.out.println("no such call: " + name);
    }

    private void report() {
        while(sentShown < PageCalls.sent.size())
            System.out.println("to page: " + PageCalls.sent.get(sentShown++));
        ShadowActivity shadow = shadowOf(activity);
        // Peeks without consuming, so a later pick or grant can still answer the started activity.
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if(started != null && started != seenStart)
            System.out.println("opens: " + started.intent);
        seenStart = started;
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if(asked != null && asked != seenPermission)
            System.out.println("asks permission " + asked.requestCode + ": " + Arrays.toString(asked.requestedPermissions));
        seenPermission = asked;
        if(activity.isFinishing())
            System.out.println("finished: result " + shadow.getResultCode() + ", " + shadow.getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        boolean shown = activity.findViewById(R.id.rlSplashScreen).getVisibility() == View.VISIBLE;
        System.out.println("splash: " + (shown ? "shown, " + ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText() : "hidden"));
    }
}
