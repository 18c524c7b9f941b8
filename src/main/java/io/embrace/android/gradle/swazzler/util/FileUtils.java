/*
 * isFile is false both for a missing path and for a directory, so either case gives null.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the file at {@code path}, or null where there is none.
     */
    public static File getFileAtPath(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
