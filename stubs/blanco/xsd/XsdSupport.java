/*
 * Stand-in (stubs/) helper for the XSD generators of an outside library that can't be had:
 * XML reading/writing, type lookup, Java names and sample values shared by the classes of this
 * package.
 */
package blanco.xsd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.lang.model.SourceVersion;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import blanco.xsd.parser.ComplexTypeStructure;

/**
 * Helpers shared by the generators of this package.
 */
final class XsdSupport {
    private XsdSupport() {
    }

    /** A new namespace-aware empty document. */
    static Document newDocument() {
        return parse(null, null);
    }

    /**
     * Parses XML namespace-aware (a null stream gives an empty document); bad XML names the
     * file.
     */
    static Document parse(final InputStream inStream, final String fileName) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return inStream == null ? factory.newDocumentBuilder().newDocument()
                    : factory.newDocumentBuilder().parse(inStream);
        } catch (Exception ex) {
            throw new IllegalArgumentException("ファイル[" + fileName + "]を読み込めません: " + ex, ex);
        }
    }

    /** Writes a document as indented UTF-8 XML; the stream is left open. */
    static void write(final Document document, final OutputStream outStream) throws IOException {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(new DOMSource(document), new StreamResult(outStream));
        } catch (javax.xml.transform.TransformerException ex) {
            throw new IOException(ex);
        }
    }

    /** Writes a document into a file, making its folders. */
    static void write(final Document document, final File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream outStream = new FileOutputStream(file)) {
            write(document, outStream);
        }
    }

    /** The complexType named so, else the first one; none at all names the file. */
    static ComplexTypeStructure find(final List<ComplexTypeStructure> types, final String name,
            final String fileName) {
        if (types.isEmpty()) {
            throw new IllegalArgumentException("XSD [" + fileName + "] に complexType がありません。");
        }
        for (ComplexTypeStructure type : types) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return types.get(0);
    }

    /** The complexType a field is typed by, or null for a built-in or unknown type. */
    static ComplexTypeStructure typeOf(final List<ComplexTypeStructure> types,
            final ComplexTypeStructure.Field field) {
        for (ComplexTypeStructure type : types) {
            if (type.getName().equals(field.getType())
                    && type.getNamespace().equals(field.getTypeNamespace())) {
                return type;
            }
        }
        return null;
    }

    /** The Java field name of an XML element name. */
    static String javaName(final String xmlName) {
        final StringBuilder result = new StringBuilder();
        for (char ch : xmlName.toCharArray()) {
            result.append(Character.isJavaIdentifierPart(ch) ? ch : '_');
        }
        if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
            result.insert(0, '_');
        }
        return SourceVersion.isKeyword(result) ? result + "_" : result.toString();
    }

    /** A sample value of a built-in typed field that is valid for its XSD type. */
    static String sample(final ComplexTypeStructure.Field field) {
        final String type = field.getType();
        if (!ComplexTypeStructure.XSD.equals(field.getTypeNamespace())) {
            return field.getName();
        } else if (type.equals("boolean")) {
            return "true";
        } else if (type.equals("date")) {
            return "2000-01-01";
        } else if (type.equals("dateTime")) {
            return "2000-01-01T00:00:00";
        } else if (type.equals("time")) {
            return "00:00:00";
        } else if (type.equals("negativeInteger")) {
            return "-1";
        } else if (type.equals("nonPositiveInteger")) {
            return "0";
        } else if (type.matches("(?i).*(int|integer|long|short|byte|decimal|float|double)")) {
            return "1";
        } else if (type.equals("base64Binary")) {
            return Base64.getEncoder().encodeToString(
                    field.getName().getBytes(StandardCharsets.UTF_8));
        } else if (type.equals("hexBinary")) {
            return HexFormat.of().withUpperCase().formatHex(
                    field.getName().getBytes(StandardCharsets.UTF_8));
        }
        return field.getName();
    }
}
