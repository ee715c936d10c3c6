/*
 * Fakes an installed WebView package, then drives the manifest's launcher activity through setup
 * and gives it window focus. start only prints what came up.
 */
package ru.talvibex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: starts the app in Robolectric as a launcher would. The manifest's Application is
 * running; the launcher activity is resolved from the manifest and resumed. {@link #start()} is the
 * README's start command; the tests launch the app through {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Robolectric reports no installed WebView, which Capacitor's bridge requires.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        WebView webView = ((BridgeActivity) activity).getBridge().getWebView();
        System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started, "
            + activity.getClass().getName() + " resumed, showing " + shadowOf(webView).getLastLoadedUrl());
    }
}
