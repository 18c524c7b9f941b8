package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.io.File;
import java.io.IOException;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;

/**
 * {@code ResourceInjectionTask} generates the build info XML file used by Embrace SDK.
 */
public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

    public static final String NAME = "injectEmbraceResources";
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);
    private static final String GENERATED_RESOURCE_PATH = "/generated/embrace/res";
    private File generatedBuildInfoDir;
    private String variantDir;
    private String buildId;
    public ConfigurableFileCollection generatedResFileCollection;

    /**
     * Initializes the task for a given {@code android} and {@code variant}.
     *
     * @param context    The gradle plugin context
     * @param android    The android extension
     * @param variant    The target application variant
     */
    @Override
    public void onInit(Context context, AndroidExtension android, Variant variant) throws Exception {
        // Each variant writes to its own subfolder, so variants never overwrite each other's build
        // info.
        this.variantDir = variant.getDirName();

        // Gives build/generated/embrace/res/<variantDir> under the project build directory.
        final String generatedResPath = getProject().getBuildDir().getPath() + GENERATED_RESOURCE_PATH;
        generatedBuildInfoDir = new File(generatedResPath, variantDir);

        logger.info("Build info dir generated in the following path: " + generatedBuildInfoDir.getAbsolutePath());

        // builtBy ties this file collection to this task, so anything consuming it depends on this
        // task running first.
        generatedResFileCollection = context.getProject().files(generatedBuildInfoDir)
            .builtBy(this);
    }

    @Override
    public void onRun() {
        // Only IOException is reported and wrapped; other exceptions propagate unchanged.
        try {
            // initialize the resource injector
            ResourceInjector injector = new ResourceInjector();

            // create/update build info file
            injector.writeBuildInfoFile(generatedBuildInfoDir, getConfigByVariant(), getBuildId(), getBuildType(), getFlavorName());

        } catch (IOException ex) {
            SentryManager.getInstance().sendException(ex);
            throw new TaskException("The build info file generation failed.", ex);
        }
    }

    /**
     * Declared as output so Gradle can treat the task as up to date when inputs are unchanged.
     */
    @OutputDirectory
    public File getBuildInfoOutputDir() {
        return generatedBuildInfoDir;
    }


    @Input
    public String getVariantDir() {
        return this.variantDir;
    }

    /**
     * A change in the variant's Embrace configuration counts as an input change and reruns the
     * task.
     */
    @Input
    EmbraceVariantsConfig.VariantConfiguration getConfigByVariant() {
        return context.getEmbraceVariantsConfig().getConfigurationByVariant(this.variant);
    }

    @Input
    String getBuildType() {
        return this.variant.getBuildType().getName();
    }

    @Input
    String getFlavorName() {
        return this.variant.getFlavorName();
    }

    /**
     * Returns the build ID.
     */
    @Input
    public String getBuildId() {
        return this.buildId;
    }

    /**
     * Initializes the Build ID of this build.
     *
     * @param buildId The build ID
     */
    public void initializeBuildId(String buildId) {
        this.buildId = buildId;
    }
}
