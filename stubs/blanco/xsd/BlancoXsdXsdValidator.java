/*
 * Stand-in (stubs/) for the XSD validator of an outside library that can't be had: checks with
 * the JDK's javax.xml.validation that a file is a valid XML Schema.
 */
package blanco.xsd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XML Schema の妥当性を検査します。
 */
public class BlancoXsdXsdValidator {
    /**
     * Compiles the XSD read from the stream as an XML Schema. Relative schemaLocations can't be
     * followed from a stream.
     *
     * @param inStream
     *            the XSD.
     * @param fileName
     *            the file's name for messages.
     * @throws IllegalArgumentException
     *             when the XSD is malformed or not a valid XML Schema; the message names the file.
     * @throws IOException
     *             when the stream can't be read.
     */
    public void process(final InputStream inStream, final String fileName) throws IOException {
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                    new StreamSource(inStream));
        } catch (SAXException ex) {
            throw new IllegalArgumentException("XSD [" + fileName
                    + "] は妥当な XML Schema ではありません: " + ex.getMessage(), ex);
        }
    }
}
