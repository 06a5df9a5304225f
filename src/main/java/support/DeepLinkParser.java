/*
 * Splits the intent's data URI into host, last path segment and data query value, and picks up any
 * shared text, never leaving a string field null.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Reads a deep link or shortcut from the intent that opened the app: scheme://action/.../target?data=...
public class DeepLinkParser
{
    public static class Result {
        public boolean linked = false;
        public String action = "";
        public Uri uri;
        public String target = "";
        public boolean hasData = false;
        public String data = "";
        public String extra = "";
    }

    public static Result parse(Context context, Intent intent) {
        Result result = new Result();
        result.uri = intent.getData();
        if(result.uri != null) {
            result.linked = true;
            result.action = orEmpty(result.uri.getHost());
            result.target = orEmpty(result.uri.getLastPathSegment());
            result.data = orEmpty(result.uri.getQueryParameter("data"));
        }
        result.extra = orEmpty(intent.getStringExtra(Intent.EXTRA_TEXT));
        result.hasData = !result.data.isEmpty() || !result.extra.isEmpty();
        return result;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
