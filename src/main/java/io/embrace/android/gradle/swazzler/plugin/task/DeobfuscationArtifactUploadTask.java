package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Uploads the deobfuscation symbol mapping file so obfuscated stacktraces can be deobfuscated.
 *
 * @param <Variant>          ApplicationVariant
 * @param <AndroidExtension> AppExtension
 */
public class DeobfuscationArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "deobfuscationArtifactUploadTask";
    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onInit(Context context, AndroidExtension android, Variant variant) {
        // The upload URL is fixed once at init time, from the store base URL plus the PROGUARD
        // endpoint path, and onRun reuses it.
        this.urlSymbolUpload = getStoreBaseUrl(context) + EmbraceEndpoint.PROGUARD.getUrl();
        logger.debug(String.format("urlSymbolUpload=%s", urlSymbolUpload));
    }

    @Override
    public void onRun() {
        super.onRun();

        // run mapping.txt artifact upload
        try {
            logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.", appId, buildId));
            File mappingFile = findMappingFile();
            uploadMappingFile(mappingFile);
        } catch (Exception e) {
            SentryManager.getInstance().sendException(e);
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    /**
     * Returns the deobfuscation mapping file artifact.
     *
     * @return Mapping file or an error is raised if nothing found
     * @throws FileNotFoundException
     */
    File findMappingFile() throws FileNotFoundException {
        // A null result is treated as "file not at this path"; the two layouts are checked
        // independently.
        File mappingFilePre36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPre36());
        File mappingFilePost36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPost36());

        // if both deobfuscation mapping files exist, use the most recent one
        if (mappingFilePost36 != null && mappingFilePre36 != null) {

            // Both layouts can resolve to one file. For example, with no flavor and variant
            // "debug", both give build/outputs/mapping/debug/mapping.txt, so only distinct paths
            // are logged.
            if (!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())) {
                logger.info(String.format("Found multiple mapping artifacts for variant %s", variant.getName()));
            }

            // On equal modification times, including the same-file case, the pre-3.6 path wins.
            if (mappingFilePost36.lastModified() > mappingFilePre36.lastModified()) {
                logger.debug("Selected mappingFilePost36 as most recently modified");
                return mappingFilePost36;
            } else {
                logger.debug("Selected mappingFilePre36 as most recently modified");
                return mappingFilePre36;
            }

        }

        if (mappingFilePost36 != null) {
            return mappingFilePost36;
        } else if (mappingFilePre36 != null) {
            return mappingFilePre36;
        }

        // Reached only when neither layout has a mapping file.
        FileNotFoundException e = new FileNotFoundException(String.format("Could not find deobfuscation symbol mapping artifact for variant %s.", variant.getName()));
        SentryManager.getInstance().sendException(e);
        throw e;
    }

    /**
     * Uploads the deobfuscation mapping symbol file.
     */
    private void uploadMappingFile(File file) throws IOException {
        logger.info(String.format("Uploading deobfuscation symbol mapping file {%s}", file.getAbsolutePath()));
        RequestBody requestBody = prepareRequestBody(file, this.appId, this.apiToken, this.buildId);

        // execute request
        executeUpload(this.urlSymbolUpload, requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody responseBody) {
                logger.info(String.format("Deobfuscation symbols mapping file was successfully uploaded {variant=%s build_id=%s}", variant.getName(), buildId));
            }

            @Override
            public void onError(String message, int responseCode) {
                logger.warn(String.format("Failed to upload deobfuscation symbols mapping file {variant=%s build_id=%s}. status=%d error=%s", variant.getName(), buildId, responseCode, message));
            }
        });
    }

    /**
     * Provides the full path of the deobfuscation file using earlier gradle versions
     * (pre 3.6.0).
     * <p>
     * i.e /Users/user/myApp/app/build/outputs/mapping/mobileStaging/debug/mapping.txt
     *
     * @return Returns the path for the deobfuscation file
     */
    private String getDeobfuscationFilesPathPre36() {
        String flavorName = variant.getFlavorName();
        String buildTypeName = variant.getBuildType().getName();

        // A blank flavor drops the flavor folder. For example, flavor "mobileStaging" with build
        // type "debug" gives "mobileStaging/debug", and no flavor gives just "debug".
        String mappingFileFolder = StringUtils.isBlank(flavorName) ? buildTypeName : String.format("%s/%s", flavorName, buildTypeName);
        File buildDir = getProject().getBuildDir();
        return String.format("%s/outputs/mapping/%s/%s", buildDir, mappingFileFolder, FILE_NAME_MAPPING_TXT);
    }

    /**
     * Provides the full path of the deobfuscation file using gradle (post 3.6.0 versions)
     * <p>
     * i.e /Users/user/myApp/app/build/outputs/mapping/mobileStagingDebug/mapping.txt
     *
     * @return Returns the path for the deobfuscation file
     */
    private String getDeobfuscationFilesPathPost36() {
        String name = variant.getName();
        File buildDir = getProject().getBuildDir();

        // Uses the combined variant name, e.g. "mobileStagingDebug", as a single folder.
        return String.format("%s/outputs/mapping/%s/%s", buildDir, name, FILE_NAME_MAPPING_TXT);
    }

    /**
     * Prepares the request body for the proguard mapping file.
     *
     * @param file  File to be uploaded
     * @param appId Application ID
     * @return Instance of multipart request
     */
    MultipartBody prepareRequestBody(File file, String appId, String apiToken, String buildId) {
        // The file part is always named mapping.txt, whatever the local path, and is sent as plain
        // text.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("app", appId)
            .addFormDataPart("token", apiToken)
            .addFormDataPart("id", buildId)
            .addFormDataPart("file", FILE_NAME_MAPPING_TXT, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
            .build();
    }
}
