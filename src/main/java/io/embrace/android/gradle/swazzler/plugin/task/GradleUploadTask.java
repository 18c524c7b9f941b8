/*
 * Adds what uploads share to the variant task: the build ID given at configuration, the app ID and
 * API token read when the task runs, the store base URL from a Gradle property, and a synchronous
 * POST that reports its outcome to a callback.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A task that uploads a variant's build artifact to the symbol store.
 *
 * @param <Variant>          ApplicationVariant
 * @param <AndroidExtension> AppExtension
 */
public abstract class GradleUploadTask<Variant extends ApplicationVariant, AndroidExtension> extends GradleTask<Variant, AndroidExtension> {

    // the Gradle property that gives the symbol store base URL
    private static final String PROPERTY_STORE_BASE_URL = "embraceStoreBaseUrl";

    protected String appId;
    protected String apiToken;
    protected String buildId;
    protected String urlSymbolUpload;

    /**
     * Returns the symbol store base URL that the build gives in the Gradle property
     * {@code embraceStoreBaseUrl}.
     */
    protected String getStoreBaseUrl(Context context) {
        // findProperty gives null when the build sets no such property; a -P command-line value
        // arrives as a String.
        return (String) context.getProject().findProperty(PROPERTY_STORE_BASE_URL);
    }

    /**
     * Initializes the Build ID of this build.
     *
     * @param buildId The build ID
     */
    public void initializeBuildId(String buildId) {
        this.buildId = buildId;
    }

    @Override
    public void onRun() {
        // Read at execution rather than at init, so the script's embrace blocks are fully
        // evaluated; a subclass that overrides onRun gets these values only by calling this
        // method.
        EmbraceVariantsConfig.VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        this.appId = config.getAppId();
        this.apiToken = config.getApiToken();
    }

    /**
     * POSTs {@code body} to {@code url} and hands the answer to {@code response}.
     */
    protected void executeUpload(String url, RequestBody body, UploadResponse response) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        // A new client is built for each upload. Try-with-resources closes the response once the
        // callback returns, so the callback must read the body before then.
        try (Response result = new OkHttpClient().newCall(request).execute()) {
            // Codes 200 to 299 go to onResponse. Any other code goes to onError with the body
            // text, so a 401 with body bad token gives onError("bad token", 401).
            if (result.isSuccessful()) {
                response.onResponse(result.body());
            } else {
                response.onError(result.body().string(), result.code());
            }
        }
    }

    /**
     * Receives the answer of an upload.
     */
    public interface UploadResponse {

        void onResponse(ResponseBody responseBody);

        void onError(String message, int responseCode);
    }
}
