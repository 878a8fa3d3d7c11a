/*
 * Stand-in (stubs/) for the file utilities of an outside library that can't be had.
 */
package blanco.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class BlancoFileUtil {
    /**
     * Copies a file, making the target's missing folders and replacing an existing target.
     */
    public static void copy(final File source, final File target) throws IOException {
        target.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
