/*
 * Registers the embrace configuration container. Once the Android application plugin is present,
 * it creates a resource injection task for every application variant, and a mapping upload task
 * for minified build types. All tasks of the project share one Context and one build ID.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Applied beside the Android application plugin, creates the plugin's tasks for each variant.
 */
public class SwazzlerPlugin implements Plugin<Project> {

    @Override
    @SuppressWarnings("unchecked")
    public void apply(Project project) {
        // Each named block in the script becomes a VariantConfiguration built with that name.
        NamedDomainObjectContainer<VariantConfiguration> variants = project.container(VariantConfiguration.class, VariantConfiguration::new);
        project.getExtensions().add("embrace", variants);
        Context context = new Context(project, new EmbraceVariantsConfig(variants));
        // Generated once per apply, so every variant's resources and uploads carry the same ID;
        // the test checks that debug and release match.
        String buildId = UUID.randomUUID().toString();

        // Runs when the Android application plugin is applied, or at once if it already is, so
        // AppExtension can be found below.
        project.getPluginManager().withPlugin("com.android.application", plugin -> {
            AppExtension android = project.getExtensions().getByType(AppExtension.class);
            android.getApplicationVariants().all(variant -> {
                // Only the first letter is raised, so freeRelease gives the task name suffix
                // FreeRelease.
                String variantName = StringUtils.capitalize(variant.getName());

                ResourceInjectionTask<ApplicationVariant, AppExtension> injectionTask =
                    project.getTasks().create(ResourceInjectionTask.NAME + variantName, ResourceInjectionTask.class);
                injectionTask.init(context, android, variant);
                injectionTask.initializeBuildId(buildId);
                // Registering the generated folder puts the injected values into the variant's
                // resource merge.
                variant.registerGeneratedResFolders(injectionTask.generatedResFileCollection);

                if (variant.getBuildType().isMinifyEnabled()) {
                    DeobfuscationArtifactUploadTask<ApplicationVariant, AppExtension> uploadTask =
                        project.getTasks().create(DeobfuscationArtifactUploadTask.NAME + variantName, DeobfuscationArtifactUploadTask.class);
                    uploadTask.init(context, android, variant);
                    uploadTask.initializeBuildId(buildId);
                    // The upload then runs after assemble whenever assemble is part of the build.
                    variant.getAssemble().finalizedBy(uploadTask);
                }
            });
        });
    }
}
