/*
 * Stand-in (stubs/) for the name utilities of an outside library that can't be had.
 */
package blanco.commons.util;

/**
 * File name helpers.
 */
public class BlancoNameUtil {
    /** Characters that may not stand in a file name. */
    private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";

    /**
     * The file name without its last extension: "Order.xsd" gives "Order".
     */
    public static String trimFileExtension(final String fileName) {
        if (fileName == null) {
            return null;
        }
        final int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * true when the name holds none of invalidFileNameChar().
     */
    public static boolean isValidFileName(final String fileName) {
        for (int index = 0; index < fileName.length(); index++) {
            if (INVALID_FILE_NAME_CHARS.indexOf(fileName.charAt(index)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The characters that may not stand in a file name, for messages.
     */
    public static String invalidFileNameChar() {
        return INVALID_FILE_NAME_CHARS;
    }
}
