/*
 * Bundles the Gradle project with the per-variant configuration, so tasks get both through one
 * object; neither field changes after construction.
 */
package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;

import org.gradle.api.Project;

/**
 * What the plugin's tasks share: the project and the configuration of its variants.
 */
public class Context {

    private final Project project;
    private final EmbraceVariantsConfig embraceVariantsConfig;

    /**
     * The plugin builds one instance per applied project and passes that same instance to every
     * variant's tasks.
     */
    public Context(Project project, EmbraceVariantsConfig embraceVariantsConfig) {
        this.project = project;
        this.embraceVariantsConfig = embraceVariantsConfig;
    }

    public Project getProject() {
        return project;
    }

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }
}
