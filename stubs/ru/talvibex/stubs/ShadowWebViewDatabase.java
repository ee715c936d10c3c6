/*
 * Every Context gets the same instance, whose auth pairs sit in one static map keyed by host, a
 * newline and realm, so they outlive each test unless cleared.
 */
package ru.talvibex.stubs;

import android.content.Context;
import android.webkit.WebViewDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's WebViewDatabase keeps no HTTP auth pairs. This one keeps them per
 * host and realm while the process lives, as a phone's does on its disk.
 */
@Implements(WebViewDatabase.class)
public class ShadowWebViewDatabase {

    private static final Map<String, String[]> HTTP_AUTH = new ConcurrentHashMap<>();

    private static final WebViewDatabase DATABASE = new WebViewDatabase() {
        @Override
        public boolean hasUsernamePassword() {
            return false;
        }

        @Override
        public void clearUsernamePassword() {}

        @Override
        public boolean hasHttpAuthUsernamePassword() {
            return !HTTP_AUTH.isEmpty();
        }

        @Override
        public void clearHttpAuthUsernamePassword() {
            HTTP_AUTH.clear();
        }

        @Override
        public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            HTTP_AUTH.put(host + "\n" + realm, new String[] {username, password});
        }

        @Override
        public String[] getHttpAuthUsernamePassword(String host, String realm) {
            return HTTP_AUTH.get(host + "\n" + realm);
        }

        @Override
        public boolean hasFormData() {
            return false;
        }

        @Override
        public void clearFormData() {}
    };

    @Implementation
    protected static WebViewDatabase getInstance(Context context) {
        return DATABASE;
    }
}
