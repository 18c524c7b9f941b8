/*
 * Runs a separate Gradle process on the example project for each test, with the store base URL
 * pointing at a MockWebServer. Each test then checks the task listing, the generated and merged
 * resource files, the recorded upload request or the console output. tearDown deletes both mapping
 * files after every test, so failsWithoutMapping never sees a mapping that another test wrote.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

/**
 * Runs Debian's Gradle on {@code example/}, which loads the plugin from the local Maven repository.
 */
public class ExampleBuildTest {

    private static final File EXAMPLE = new File("example");
    /**
     * The upload task finds a mapping at either path: warnsOnErrorStatus has only the other path
     * present and still gets an upload.
     */
    private static final File MAPPING_POST_36 = new File(EXAMPLE, "build/outputs/mapping/freeRelease/mapping.txt");
    private static final File MAPPING_PRE_36 = new File(EXAMPLE, "build/outputs/mapping/free/release/mapping.txt");

    private final MockWebServer server = new MockWebServer();
    private String output;

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        MAPPING_POST_36.delete();
        MAPPING_PRE_36.delete();
    }

    private void gradle(int exitCode, String... tasks) throws Exception {
        // --no-daemon gives each run a fresh JVM, and the -P value sends uploads to this test's
        // mock server.
        List<String> command = new ArrayList<>(Arrays.asList("gradle", "--no-daemon", "--stacktrace", "-p", EXAMPLE.getPath(),
            "-PembraceStoreBaseUrl=http://" + server.getHostName() + ":" + server.getPort()));
        command.addAll(Arrays.asList(tasks));
        // Merging stderr into stdout puts Gradle's failure messages in output. Reading all of the
        // output before waitFor keeps a full pipe from stalling the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, exitCode, process.waitFor());
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(EXAMPLE, path).toPath()), StandardCharsets.UTF_8);
    }

    private static String buildId(String xml) {
        // Captures the text of the emb_build_id resource, for example abc from
        // name="emb_build_id">abc<.
        Matcher matcher = Pattern.compile("name=\"emb_build_id\">([^<]+)<").matcher(xml);
        assertTrue(xml, matcher.find());
        return matcher.group(1);
    }

    private void writeMapping(File file) throws IOException {
        // The mapping folders may not exist yet, so they are created here.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "a.b.C -> x:\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void createsTasksPerVariantAndMergesBuildInfo() throws Exception {
        // One invocation lists the tasks and also generates and merges the resources, so every
        // file checked below comes from the same build and build ID.
        gradle(0, "tasks", "--all", "injectEmbraceResourcesFreeDebug", "injectEmbraceResourcesFreeRelease", "mergeFreeReleaseResources");
        assertTrue(output.contains("deobfuscationArtifactUploadTaskFreeRelease"));
        // There is no upload task for debug, because the plugin creates one only for minified
        // build types.
        assertFalse(output.contains("deobfuscationArtifactUploadTaskFreeDebug"));

        String release = read("build/generated/embrace/res/free/release/values/build_info.xml");
        String debug = read("build/generated/embrace/res/free/debug/values/build_info.xml");
        String buildId = buildId(release);
        // There is one UUID per plugin apply, so the variants share it even though their app IDs
        // differ.
        assertEquals(buildId, buildId(debug));
        assertTrue(debug.contains("\"emb_app_id\">fGhIj<"));
        String[] entries = {"\"emb_app_id\">aBcDe<", "\"emb_build_flavor\">free<", "\"emb_build_id\">" + buildId + "<",
            "\"emb_build_type\">release<", "\"emb_ndk_enabled\">true<", "\"emb_sdk_config\">eyJkZWJ1ZyI6ZmFsc2V9<"};
        String merged = read("build/intermediates/incremental/mergeFreeReleaseResources/merged.dir/values/values.xml");
        for (String entry : entries) {
            assertTrue(entry, release.contains(entry));
            // Finding the entries in the merged values shows that the generated folder was
            // registered with the variant.
            assertTrue(entry, merged.contains(entry));
        }
    }

    @Test
    public void uploadsMappingWithTheBuildId() throws Exception {
        server.enqueue(new MockResponse());
        writeMapping(MAPPING_POST_36);
        gradle(0, "injectEmbraceResourcesFreeRelease", "deobfuscationArtifactUploadTaskFreeRelease");

        // The Gradle run has already finished, so the upload is already recorded.
        RecordedRequest request = server.takeRequest();
        assertEquals("/v2/store/proguard", request.getPath());
        String body = request.getBody().readUtf8();
        String buildId = buildId(read("build/generated/embrace/res/free/release/values/build_info.xml"));
        for (String part : new String[] {"aBcDe", "0123456789abcdef", buildId, "a.b.C -> x:"}) {
            // Each value must open a multipart part's content, which follows the blank line that
            // ends the part's headers.
            assertTrue(part, body.contains("\r\n\r\n" + part));
        }
    }

    @Test
    public void failsWithoutMapping() throws Exception {
        // No mapping file exists, so the build must fail with exit code 1 and name the variant.
        gradle(1, "deobfuscationArtifactUploadTaskFreeRelease");
        assertTrue(output, output.contains("Could not find deobfuscation symbol mapping artifact for variant freeRelease."));
    }

    @Test
    public void warnsOnErrorStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("bad token"));
        writeMapping(MAPPING_PRE_36);
        // A 401 still lets the build succeed with exit code 0; the status and body appear only in
        // the log.
        gradle(0, "deobfuscationArtifactUploadTaskFreeRelease");
        assertTrue(output, output.contains("status=401 error=bad token"));
    }
}
