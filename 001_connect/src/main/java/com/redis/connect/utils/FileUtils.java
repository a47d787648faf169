/*
 * Builds and checks paths to ".properties" files, lists the plain files in a directory and trims
 * file extensions; the two validity checks return false on a null path instead of throwing.
 */
package com.redis.connect.utils;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum FileUtils {
    INSTANCE;

    public static final String FILE_TYPE_PROPERTIES = ".properties";

    /**
     * With path "conf" and fileName "job", this gives "conf/job.properties" where the separator is
     * "/".
     */
    public String createPropertyFileAbsolutePath(String path, String fileName) {
        return path + File.separator + fileName + FILE_TYPE_PROPERTIES;
    }

    /**
     * A null path makes the File constructor throw NullPointerException, which is caught here to
     * return false; the finally block only clears the local reference.
     */
    public boolean isValidDirectory(String path) {
        boolean isValid = false;
        File file = null;
        try {
            file = new File(path);
            isValid = file.isDirectory();
            return isValid;
        } catch (InvalidPathException | NullPointerException npe) {
            return false;
        } finally {
            file = null;
        }
    }

    public boolean isValidPropertiesFile(String path, String fileName) {
        boolean isValid = false;
        File file = null;
        try {
            file = new File(createPropertyFileAbsolutePath(path, fileName));
            isValid = file.isFile();
            return isValid;
        } catch (InvalidPathException | NullPointerException npe) {
            return false;
        } finally {
            file = null;
        }
    }

    /**
     * File.listFiles returns null when dir is not a readable directory, so requireNonNull throws
     * there; only entries that are not directories are kept, by name.
     */
    public List<String> listFiles(String dir) {
        return Stream.of(Objects.requireNonNull(new File(dir).listFiles()))
                .filter(file -> !file.isDirectory())
                .map(File::getName)
                .collect(Collectors.toList());
    }

    public String removeFileExtension(String filename, boolean removeAllExtensions) {
        if (filename == null || filename.isEmpty()) {
            return filename;
        }

        // The lookbehind skips a leading dot, so ".env" is unchanged; "a.tar.gz" becomes "a" when
        // all extensions are removed and "a.tar" otherwise.
        String extPattern = "(?<!^)[" + "." + "]" + (removeAllExtensions ? ".*" : "[^.]*$");
        return filename.replaceAll(extPattern, "");
    }
}
