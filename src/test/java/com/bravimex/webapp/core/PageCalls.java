package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bravimex.camera.xray.pics.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// For the tests and the start: records what the activity sends to the page (each javascript: URL
// and evaluated script), and starts the app from the launcher intent as Android does.
@Implements(WebView.class)
public class PageCalls extends ShadowWebView
{
    public static final List<String> sent = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        sent.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        sent.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // Starts the app with the intent and lets the start page load, 100 ms after onCreate.
    @SuppressWarnings("unchecked")
    public static ActivityController<WebAppActivity> start(Intent intent) throws ClassNotFoundException {
        sent.clear();
        Class<WebAppActivity> activity = (Class<WebAppActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<WebAppActivity> app = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return app;
    }

    public static WebView webView(WebAppActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    public static WebAppBridge bridge(WebAppActivity activity) {
        return (WebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }
}
