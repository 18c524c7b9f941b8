/*
 * Looks up a variant's settings by the variant's name in the container that the plugin registers
 * as the embrace extension; VariantConfiguration holds the values a build script sets under one
 * name.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;

import java.io.Serializable;

import org.gradle.api.NamedDomainObjectContainer;

/**
 * The configuration of each variant, given by variant name in the build script's {@code embrace}
 * block.
 */
public class EmbraceVariantsConfig {

    private final NamedDomainObjectContainer<VariantConfiguration> variants;

    public EmbraceVariantsConfig(NamedDomainObjectContainer<VariantConfiguration> variants) {
        this.variants = variants;
    }

    /**
     * getByName throws when the script has no block named after the variant, for example
     * freeRelease, so any task that reads its configuration fails for a variant without one.
     */
    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        return variants.getByName(variant.getName());
    }

    /**
     * The configuration of one variant.
     */
    public static class VariantConfiguration implements Serializable {

        private final String name;
        private String appId;
        private String apiToken;
        private boolean ndkEnabled;
        private String sdkConfig;

        /**
         * Gradle's container calls this with the block's name; appId, apiToken and sdkConfig stay
         * null, and ndkEnabled false, until the script sets them.
         */
        public VariantConfiguration(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public void setApiToken(String apiToken) {
            this.apiToken = apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public void setNdkEnabled(boolean ndkEnabled) {
            this.ndkEnabled = ndkEnabled;
        }

        public String getSdkConfig() {
            return sdkConfig;
        }

        public void setSdkConfig(String sdkConfig) {
            this.sdkConfig = sdkConfig;
        }
    }
}
