/*
 * Stand-in (stubs/) for the file-to-stream helper of an outside library that can't be had:
 * opens the given files as streams (a null file gives a null stream), hands them to process()
 * and closes them again.
 */
package blanco.commons.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs process() over streams of an input and an output file.
 */
public abstract class File2StreamWrapper {
    private final File fileIn;

    private final File fileOut;

    /**
     * @param fileIn
     *            the file to read, or null.
     * @param fileOut
     *            the file to write, or null; missing parent folders are made.
     */
    public File2StreamWrapper(final File fileIn, final File fileOut) {
        this.fileIn = fileIn;
        this.fileOut = fileOut;
    }

    /**
     * Does the work over the opened streams.
     */
    protected abstract void process(InputStream inStream, OutputStream outStream)
            throws Exception;

    /**
     * Opens the streams, calls process() and closes the streams, also when process() fails.
     */
    public void run() throws Exception {
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            if (fileIn != null) {
                inStream = new BufferedInputStream(new FileInputStream(fileIn));
            }
            if (fileOut != null) {
                if (fileOut.getAbsoluteFile().getParentFile() != null) {
                    fileOut.getAbsoluteFile().getParentFile().mkdirs();
                }
                outStream = new BufferedOutputStream(new FileOutputStream(fileOut));
            }
            process(inStream, outStream);
            if (outStream != null) {
                outStream.flush();
            }
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }
}
