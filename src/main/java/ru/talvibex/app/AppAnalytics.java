/*
 * Lets page JavaScript turn AppMetrica reporting on or off and send events, keeping the choice in
 * private shared preferences. setEnabled saves the flag and switches SDK sending at once. track
 * and trackEvent check the same flag before each report, so events are dropped while it is off.
 * trackEvent keeps only whitelisted keys with simple values from the page's JSON.
 */
package ru.talvibex.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

import io.appmetrica.analytics.AppMetrica;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AppAnalytics {

    private static final String PREFS = "analytics";
    private static final String KEY_ENABLED = "enabled";

    /**
     * Only these keys are copied into trackEvent parameters; any other key is skipped silently.
     */
    private static final Set<String> PARAMETER_KEYS = new HashSet<>(Arrays.asList(
        "screen", "from", "zone", "action", "item", "character", "page_id", "category",
        "reason", "state", "count", "duration_ms", "success", "plan", "auto_renew",
        "source", "tool", "color_index", "brush_index"
    ));

    private final Context context;

    public AppAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isEnabled(Context context) {
        // Defaults to false, so nothing is reported until the page calls setEnabled(true).
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    @JavascriptInterface
    public boolean isEnabled() {
        return isEnabled(context);
    }

    @JavascriptInterface
    public void setEnabled(boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply();
        // Also switches SDK sending now. The persisted flag is what TalvibexApp reads on the
        // next launch.
        AppMetrica.setDataSendingEnabled(enabled);
    }

    @JavascriptInterface
    public void track(String eventName) {
        // Names must be 1 to 50 lowercase letters, digits or underscores; "Screen_Open" or "" is
        // dropped without error.
        if (eventName == null || !eventName.matches("[a-z0-9_]{1,50}")) return;
        if (!isEnabled()) return;
        AppMetrica.reportEvent(eventName);
    }

    @JavascriptInterface
    public void trackEvent(String eventName, String parametersJson) {
        if (eventName == null || !eventName.matches("[a-z0-9_]{1,50}")) return;
        if (!isEnabled()) return;
        if (parametersJson == null || parametersJson.length() > 2048) return;

        try {
            JSONObject params = new JSONObject(parametersJson);
            Map<String, Object> parameters = new HashMap<>();
            Iterator<String> keys = params.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if (!PARAMETER_KEYS.contains(key)) continue;

                Object value = params.get(key);
                // A string value must be 1 to 64 letters, digits, underscores or hyphens, so
                // "plan_a" passes and "plan a" is omitted; nested objects, arrays and JSON null
                // are never copied.
                boolean valid = value instanceof Boolean
                    || value instanceof Number
                    || (value instanceof String && ((String) value).matches("[a-zA-Z0-9_-]{1,64}"));

                if (valid) {
                    parameters.put(key, value);
                }
            }

            // The event is still sent with an empty map if no key survives; malformed JSON throws
            // and nothing is sent.
            AppMetrica.reportEvent(eventName, parameters);
        } catch (Exception ignored) {}
    }
}
