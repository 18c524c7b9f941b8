/*
 * Each constant holds a request path; the build test checks that mapping uploads arrive at
 * PROGUARD's path.
 */
package io.embrace.android.gradle.swazzler.network;

/**
 * Paths on the symbol store.
 */
public enum EmbraceEndpoint {
    PROGUARD("/v2/store/proguard");

    private final String url;

    EmbraceEndpoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
