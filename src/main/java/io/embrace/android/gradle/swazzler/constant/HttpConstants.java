/*
 * Shares one plain-text OkHttp media type; the private constructor blocks instances.
 */
package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

public final class HttpConstants {

    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    private HttpConstants() {
    }
}
