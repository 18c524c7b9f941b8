/*
 * Keeps the cause, so a stack trace shows the original exception under the task's message.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.GradleException;

/**
 * A task failure that stops the build with its message.
 */
public class TaskException extends GradleException {

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
