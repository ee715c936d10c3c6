/*
 * Drives the launched app through Robolectric. Before each test, AppMetrica's static methods are
 * wrapped so the real code still runs but calls can be verified, the app is started through
 * Host.launch, and the shared auth store is emptied. The auth tests send challenges straight to
 * the WebView client's onReceivedHttpAuthRequest with a mocked handler, then read any dialog it
 * shows. The recovery tests call the ConnectionRecovery bridge by reflection and poll for the
 * script it evaluates, with BetaServer on loopback port 443 playing the site. The analytics tests
 * check consent, name filtering and parameter filtering through the verified AppMetrica calls.
 */
package ru.talvibex.app;

import static androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT;
import static androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvibex.stubs.BetaServer;
import ru.talvibex.stubs.Host;

/** The six jobs, through the app as its manifest starts it and the bridges that MainActivity hands the page. */
@RunWith(RobolectricTestRunner.class)
public class TalvibexAppTest {

    private static final String HOST = "talvibex.ru";
    /**
     * BetaServer sends this realm in WWW-Authenticate, so a pair stored under HOST and REALM is
     * the one the recovery test expects the check to send.
     */
    private static final String REALM = "Talvibex beta";

    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh handler, and
     * counts such as times(2) cover only that test's challenges.
     */
    private final HttpAuthHandler handler = mock(HttpAuthHandler.class);
    private MockedStatic<AppMetrica> appMetrica;
    private ActivityController<?> controller;
    private MainActivity activity;
    private WebView webView;
    private AppAnalytics analytics;
    private WebViewDatabase database;

    @Before
    public void launch() throws Exception {
        // CALLS_REAL_METHODS keeps AppMetrica's real behaviour and only records the calls, so the
        // tests can verify activate, reportEvent and setDataSendingEnabled.
        appMetrica = mockStatic(AppMetrica.class, CALLS_REAL_METHODS);
        controller = Host.launch();
        activity = (MainActivity) controller.get();
        webView = activity.getBridge().getWebView();
        // This is the same object the page calls, taken from the interfaces registered on the
        // WebView, so the tests call it directly as the page would.
        analytics = (AppAnalytics) shadowOf(webView).getJavascriptInterface("AppAnalytics");
        database = WebViewDatabase.getInstance(activity);
        // The shadow database keeps pairs in a static map for the whole JVM, so without this a
        // pair stored in one test would still be there in the next.
        database.clearHttpAuthUsernamePassword();
    }

    @After
    public void close() {
        // A static mock stays registered on its thread until it is closed, and leaving it open
        // would make the next test's mockStatic of AppMetrica fail.
        appMetrica.close();
    }

    @Test
    public void launchShowsTheServerFullScreenWithBothBridges() {
        assertEquals("https://talvibex.ru", shadowOf(webView).getLastLoadedUrl());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), webView);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Resetting the behaviour and then toggling focus shows that the activity sets
        // swipe-to-show again whenever focus returns, not only once at start.
        bars.setSystemBarsBehavior(BEHAVIOR_DEFAULT);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ConnectionRecovery"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AppAnalytics"));
    }

    /**
     * savedPairUsable is what the handler reports from useHttpAuthUsernamePassword. The method
     * returns the latest dialog shown during this test, or null if none was shown.
     */
    private AlertDialog challenge(String host, String realm, boolean savedPairUsable) {
        when(handler.useHttpAuthUsernamePassword()).thenReturn(savedPairUsable);
        webView.getWebViewClient().onReceivedHttpAuthRequest(webView, handler, host, realm);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the handler calls and the
        // stored pair can be checked straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void challengesFromAnotherHostOrRealmAreCancelled() {
        // A usable pair is stored for the foreign host, and it is still cancelled, so a saved pair
        // alone is not enough.
        database.setHttpAuthUsernamePassword("example.com", REALM, "tester", "secret");
        challenge("example.com", REALM, true);
        // Here the host is right and only the realm differs.
        challenge(HOST, "Other realm", true);
        verify(handler, times(2)).cancel();
        verify(handler, never()).proceed(any(), any());
    }

    @Test
    public void savedPairIsSentSilently() {
        database.setHttpAuthUsernamePassword(HOST, REALM, "tester", "secret");
        // A null dialog means the stored pair went out with no prompt.
        assertNull(challenge(HOST, REALM, true));
        verify(handler).proceed("tester", "secret");
    }

    @Test
    public void rejectedPairAsksAgainAndSignInStoresTheNewPair() {
        database.setHttpAuthUsernamePassword(HOST, REALM, "tester", "wrong");
        // The handler reports the saved pair as unusable, so the dialog shows the rejection
        // message, fills in the stored login and leaves the password empty.
        AlertDialog dialog = challenge(HOST, REALM, false);
        assertEquals("Данные не подошли. Проверьте логин и пароль.", shadowOf(dialog).getMessage());
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        EditText login = (EditText) form.getChildAt(0);
        EditText password = (EditText) form.getChildAt(1);
        assertEquals("tester", login.getText().toString());
        assertEquals("", password.getText().toString());

        login.setText(" tester2 ");
        password.setText(" new secret ");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Worked example: " tester2 " is trimmed to "tester2", but " new secret " keeps its
        // spaces, both when sent and when stored over the wrong pair.
        verify(handler).proceed("tester2", " new secret ");
        assertArrayEquals(new String[] {"tester2", " new secret "}, database.getHttpAuthUsernamePassword(HOST, REALM));
    }

    @Test
    public void cancelInTheLoginDialogCancelsTheChallenge() {
        // The store was emptied in launch, so even with usable=true a dialog appears, and its
        // negative button cancels the challenge.
        click(challenge(HOST, REALM, true), AlertDialog.BUTTON_NEGATIVE);
        verify(handler).cancel();
        verify(handler, never()).proceed(any(), any());
    }

    /** Calls check() as the page does and returns the script that reached the page, if any. */
    private String check() throws Exception {
        // Pending main-thread work is run before the snapshot, so only a script caused by this
        // check counts as new.
        shadowOf(Looper.getMainLooper()).idle();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        Object recovery = shadowOf(webView).getJavascriptInterface("ConnectionRecovery");
        Method check = recovery.getClass().getMethod("check");
        // setAccessible lets the call through even if the bridge's own class is not public.
        check.setAccessible(true);
        check.invoke(recovery);
        // Polls up to 100 times at 50 ms, about 5 seconds. If nothing new arrives, it returns the
        // script that was there before the call.
        for (int i = 0; i < 100 && Objects.equals(before, shadowOf(webView).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void checkOnTheErrorPageHandsTheServerStatusToThePage() throws Exception {
        webView.loadUrl(activity.getBridge().getErrorUrl());
        // No server is listening yet, so the check reports 0.
        assertEquals("window.connectionResult(0)", check());
        try (BetaServer server = new BetaServer("tester", "secret")) {
            // The server is up but no pair is stored, so it answers 401. Storing the pair makes
            // the check send it and get 200, which shows the check reads WebViewDatabase.
            // try-with-resources stops the server and frees port 443.
            assertEquals("window.connectionResult(401)", check());
            database.setHttpAuthUsernamePassword(HOST, REALM, "tester", "secret");
            assertEquals("window.connectionResult(200)", check());
        }
    }

    @Test
    public void checkOffTheErrorPageDoesNothing() throws Exception {
        // The app still shows the server URL, so no result is handed to the page.
        assertFalse(check().contains("connectionResult"));
    }

    @Test
    public void startActivatesAppMetricaWithTheStoredConsent() {
        TalvibexApp app = (TalvibexApp) RuntimeEnvironment.getApplication();
        // No consent has been stored yet, so this first manual start activates with
        // dataSendingEnabled false.
        app.onCreate();
        assertFalse(analytics.isEnabled());
        analytics.setEnabled(true);
        assertTrue(analytics.isEnabled());
        // Turning consent on switches sending on at once, and the second onCreate then reads the
        // stored consent.
        appMetrica.verify(() -> AppMetrica.setDataSendingEnabled(true));
        app.onCreate();

        ArgumentCaptor<AppMetricaConfig> config = ArgumentCaptor.forClass(AppMetricaConfig.class);
        // The test expects exactly two activate calls, one for each onCreate here, and
        // config.getValue() is the config captured last, from the second.
        appMetrica.verify(() -> AppMetrica.activate(eq(app), config.capture()), times(2));
        AppMetricaConfig first = config.getAllValues().get(0);
        assertEquals(false, first.locationTracking);
        assertEquals(true, first.crashReporting);
        assertEquals(false, first.dataSendingEnabled);
        assertEquals(true, config.getValue().dataSendingEnabled);
    }

    @Test
    public void trackReportsValidNamesOnlyWithConsent() {
        // This call comes before consent, so it is dropped. "Open canvas" is refused for its name,
        // so reportEvent(anyString()), whose default is times(1), proves that only one of the
        // three calls was reported.
        analytics.track("open_canvas");
        analytics.setEnabled(true);
        analytics.track("Open canvas");
        analytics.track("open_canvas");
        appMetrica.verify(() -> AppMetrica.reportEvent(anyString()));
        appMetrica.verify(() -> AppMetrica.reportEvent("open_canvas"));
    }

    @Test
    public void trackEventKeepsListedKeysWithValidValues() {
        analytics.setEnabled(true);
        // Only screen, count and success survive: colour, item, zone and tool are all dropped,
        // whether for the key or the value. count arrives as the Integer 3, which the map
        // comparison needs.
        analytics.trackEvent("paint", "{\"screen\":\"canvas\",\"count\":3,\"success\":true,\"colour\":\"red\","
            + "\"item\":\"two words\",\"zone\":null,\"tool\":[1]}");
        // When every parameter is dropped, the event is still reported, with an empty map.
        analytics.trackEvent("paint_done", "{\"colour\":\"red\"}");

        Map<String, Object> kept = new HashMap<>();
        kept.put("screen", "canvas");
        kept.put("count", 3);
        kept.put("success", true);
        appMetrica.verify(() -> AppMetrica.reportEvent("paint", kept));
        appMetrica.verify(() -> AppMetrica.reportEvent("paint_done", new HashMap<String, Object>()));
    }

    @Test
    public void trackEventRejectsBadNamesLongInputAndMalformedJson() {
        analytics.setEnabled(true);
        // The name is refused for its capital letter.
        analytics.trackEvent("Paint", "{}");
        // The input is 2053 characters in all and is refused, even though screen is a kept key.
        analytics.trackEvent("paint", "{\"screen\":\"" + "a".repeat(2040) + "\"}");
        analytics.trackEvent("paint", "{\"screen\":");
        // Only the two-argument reportEvent is checked here.
        appMetrica.verify(() -> AppMetrica.reportEvent(anyString(), anyMap()), never());
    }
}
