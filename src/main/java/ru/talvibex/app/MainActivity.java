/*
 * Runs the Capacitor web app full screen, gives the page the connection-recovery and analytics
 * bridges, and answers HTTP Basic challenges for the beta realm on the app server. Saved
 * credentials are sent automatically unless the last attempt was rejected, in which case a dialog
 * asks for new ones and stores them. While the page shows the error URL it can call
 * ConnectionRecovery.check to probe the server off the UI thread and get the status back through
 * window.connectionResult.
 */
package ru.talvibex.app;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private static final String BETA_REALM = "Talvibex beta";
    /**
     * Set by compareAndSet before a probe starts and cleared in the probe thread's finally block,
     * so at most one probe runs at a time.
     */
    private final AtomicBoolean checkingConnection = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemBars();
        getBridge().getWebView().addJavascriptInterface(new ConnectionRecovery(), "ConnectionRecovery");
        getBridge().getWebView().addJavascriptInterface(new AppAnalytics(this), "AppAnalytics");

        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedHttpAuthRequest(
                WebView view,
                HttpAuthHandler handler,
                String host,
                String realm
            ) {
                // Challenges from any other host, a non-https server URL or another realm are
                // cancelled without prompting, so saved credentials are not offered to them.
                if (!isAppHost(host) || !BETA_REALM.equals(realm)) {
                    handler.cancel();
                    return;
                }

                String[] savedCredentials = storedCredentials(host, realm);
                // The WebView reports false here when it judged earlier credentials unusable.
                boolean previousCredentialsFailed = !handler.useHttpAuthUsernamePassword();

                // A saved pair is reused silently only if it has both parts and was not just
                // rejected; otherwise the user is asked, which stops a rejected password from
                // being resent in a loop.
                if (savedCredentials != null && savedCredentials.length == 2 && !previousCredentialsFailed) {
                    handler.proceed(savedCredentials[0], savedCredentials[1]);
                    return;
                }

                showBetaLogin(handler, host, realm, savedCredentials, previousCredentialsFailed);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can reappear, for example after a dialog, so they are hidden again whenever the
        // window regains focus.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private boolean isAppHost(String host) {
        try {
            URL url = new URL(getBridge().getServerUrl());
            // A malformed or missing server URL lands in the catch and counts as no match.
            return "https".equals(url.getProtocol()) && url.getHost().equalsIgnoreCase(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    private String[] storedCredentials(String host, String realm) {
        // API 26 and later keep HTTP auth data in WebViewDatabase; earlier releases use the
        // WebView methods; storeCredentials uses the same split, so a pair saved there is found
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebViewDatabase.getInstance(this).getHttpAuthUsernamePassword(host, realm);
        }

        return getBridge().getWebView().getHttpAuthUsernamePassword(host, realm);
    }

    private void storeCredentials(String host, String realm, String username, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewDatabase.getInstance(this)
                .setHttpAuthUsernamePassword(host, realm, username, password);
            return;
        }

        getBridge().getWebView().setHttpAuthUsernamePassword(host, realm, username, password);
    }

    private void showBetaLogin(
        HttpAuthHandler handler,
        String host,
        String realm,
        String[] savedCredentials,
        boolean previousCredentialsFailed
    ) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels: at density 2.0 the side padding is 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, 0, padding, 0);

        EditText loginInput = new EditText(this);
        loginInput.setHint("Логин");
        loginInput.setSingleLine(true);
        loginInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Only the login is prefilled; the password field always starts empty.
        if (savedCredentials != null && savedCredentials.length > 0) {
            loginInput.setText(savedCredentials[0]);
        }

        EditText passwordInput = new EditText(this);
        passwordInput.setHint("Пароль");
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        form.addView(loginInput);
        form.addView(passwordInput);

        // Each way out of the dialog settles the challenge: the positive button proceeds, the
        // negative button or a back/outside cancel calls cancel.
        new AlertDialog.Builder(this)
            .setTitle("Вход в бета-версию")
            .setMessage(previousCredentialsFailed
                ? "Данные не подошли. Проверьте логин и пароль."
                : "Введите данные доступа. Они сохранятся на этом телефоне.")
            .setView(form)
            .setPositiveButton("Войти", (dialogInterface, button) -> {
                // The login is trimmed but the password is kept as typed. The pair is saved before
                // the server answers; if it is rejected, the next challenge sees the failure and
                // shows the dialog with the error message.
                String login = loginInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                storeCredentials(host, realm, login, password);
                handler.proceed(login, password);
            })
            .setNegativeButton("Отмена", (dialogInterface, button) -> handler.cancel())
            .setOnCancelListener(dialogInterface -> handler.cancel())
            .show();
    }

    /**
     * JavascriptInterface calls arrive off the UI thread, so check moves to it before touching the
     * WebView.
     */
    private class ConnectionRecovery {
        @JavascriptInterface
        public void check() {
            runOnUiThread(() -> {
                String currentUrl = getBridge().getWebView().getUrl();
                // Does nothing unless the error page is showing, and the compareAndSet skips the
                // call while another probe is in flight.
                if (!getBridge().getErrorUrl().equals(currentUrl)) return;
                if (!checkingConnection.compareAndSet(false, true)) return;

                String serverUrl = getBridge().getServerUrl();
                String[] credentials = null;
                try {
                    // A bad server URL leaves credentials null, and the probe is sent without
                    // Authorization.
                    credentials = storedCredentials(new URL(serverUrl).getHost(), BETA_REALM);
                } catch (Exception ignored) {}

                final String[] finalCredentials = credentials;
                new Thread(() -> {
                    // Stays 0 if the connection fails or times out, so the page then gets
                    // connectionResult(0) instead of an HTTP status.
                    int resultCode = 0;
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("X-Requested-With", getPackageName());
                        if (finalCredentials != null && finalCredentials.length == 2) {
                            // Basic auth value: "user:pass" as UTF-8 in Base64 without line
                            // breaks; "a:b" becomes "YTpi".
                            String raw = finalCredentials[0] + ":" + finalCredentials[1];
                            String encoded = Base64.encodeToString(
                                raw.getBytes(StandardCharsets.UTF_8),
                                Base64.NO_WRAP
                            );
                            connection.setRequestProperty("Authorization", "Basic " + encoded);
                        }
                        resultCode = connection.getResponseCode();
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) connection.disconnect();
                        checkingConnection.set(false);
                    }

                    int result = resultCode;
                    runOnUiThread(() -> {
                        // The result is dropped if the activity was destroyed or the page left the
                        // error URL during the probe.
                        if (isDestroyed()) return;
                        if (!getBridge().getErrorUrl().equals(getBridge().getWebView().getUrl())) return;
                        getBridge().getWebView().evaluateJavascript(
                            "window.connectionResult(" + result + ")", null
                        );
                    });
                }, "talvibex-reconnect").start();
            });
        }
    }
}
