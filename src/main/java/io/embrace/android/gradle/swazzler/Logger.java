/*
 * Wraps Gradle's logger for a given class. Instances come only from newLogger, and each level
 * method forwards the message unchanged, so Gradle's log level decides what appears.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Writes the plugin's messages to Gradle's log.
 */
public class Logger {

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    public static Logger newLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }
}
