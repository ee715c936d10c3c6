/*
 * Activates AppMetrica when the process starts, with location tracking off and crash reporting on,
 * and data sending taken from the flag AppAnalytics saves, which is off by default.
 */
package ru.talvibex.app;

import android.app.Application;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public class TalvibexApp extends Application {

    static final String APPMETRICA_API_KEY = "00000000-0000-0000-0000-000000000000";

    @Override
    public void onCreate() {
        super.onCreate();

        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(APPMETRICA_API_KEY)
            .withLocationTracking(false)
            .withCrashReporting(true)
            .withDataSendingEnabled(AppAnalytics.isEnabled(this))
            .build();

        AppMetrica.activate(this, config);
    }
}
