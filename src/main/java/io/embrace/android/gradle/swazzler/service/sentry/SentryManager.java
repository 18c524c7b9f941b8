/*
 * Holds one Sentry setup. The instance is built when the class is first initialized, so
 * Sentry.init runs once, and sendException passes each exception to Sentry's capture.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.sentry.Sentry;

/**
 * Reports the plugin's failures to Sentry. The DSN comes from Sentry's external configuration,
 * such as the {@code SENTRY_DSN} environment variable; without one, reporting is off.
 */
public final class SentryManager {

    private static final SentryManager instance = new SentryManager();

    private SentryManager() {
        Sentry.init(options -> {
            options.setDsn("");
            options.setEnableExternalConfiguration(true);
        });
    }

    public static SentryManager getInstance() {
        return instance;
    }

    public void sendException(Exception exception) {
        Sentry.captureException(exception);
    }
}
