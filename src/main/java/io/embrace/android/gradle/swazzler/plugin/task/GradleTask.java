/*
 * Gives variant tasks a two-phase life. init, called at configuration, stores the shared context
 * and variant and calls the subclass's onInit. Gradle's task action later calls onRun, which
 * relies on those fields.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * A task that works on one variant of an Android project.
 *
 * @param <Variant>          ApplicationVariant
 * @param <AndroidExtension> AppExtension
 */
public abstract class GradleTask<Variant, AndroidExtension> extends DefaultTask {

    protected Context context;
    protected Variant variant;

    /**
     * Sets the task up for a given {@code android} and {@code variant}.
     */
    public abstract void onInit(Context context, AndroidExtension android, Variant variant) throws Exception;

    /**
     * Does the task's work.
     */
    public abstract void onRun();

    /**
     * Initializes the task for a given {@code android} and {@code variant}.
     */
    public void init(Context context, AndroidExtension android, Variant variant) {
        // These are set before onInit, so subclass setup can already use context and variant.
        this.context = context;
        this.variant = variant;
        try {
            onInit(context, android, variant);
        } catch (Exception e) {
            // Any setup failure, checked or not, becomes a TaskException naming this task; since
            // the plugin calls init while configuring, this fails configuration.
            throw new TaskException(String.format("Failed initializing task %s.", getName()), e);
        }
    }

    @TaskAction
    public void run() {
        onRun();
    }
}
