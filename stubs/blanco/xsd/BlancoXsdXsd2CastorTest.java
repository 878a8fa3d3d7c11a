/*
 * Stand-in (stubs/) for the Castor test generator of an outside library that can't be had: writes
 * a JUnit 4 test that unmarshals the sample XML of a complexType with Castor and checks its
 * values.
 */
package blanco.xsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import blanco.xsd.parser.ComplexTypeStructure;

/**
 * サンプル XML と XSD から Castor のアンマーシャルテストを生成します。
 */
public class BlancoXsdXsd2CastorTest {
    /**
     * Writes blancoDir/test/&lt;package path&gt;/&lt;TypeName&gt;CastorTest.java: the sample
     * embedded as a string, unmarshalled with the mapping resource "&lt;TypeName&gt;.xml" beside the class,
     * and one assertion per field (nested types recursively, the first item of arrays) against
     * the sample's value.
     *
     * @param templateXml
     *            the sample document; its root element's name selects the complexType (else
     *            the first one).
     * @param xsd
     *            the XSD file.
     * @param blancoDir
     *            the output root.
     * @throws IOException
     *             when a file can't be read or written.
     */
    public void process(final File templateXml, final File xsd, final String blancoDir)
            throws IOException {
        final List<ComplexTypeStructure> types = ComplexTypeStructure.parse(xsd);
        final String sample = new String(Files.readAllBytes(templateXml.toPath()),
                StandardCharsets.UTF_8);
        final Element root;
        try (InputStream inStream = new FileInputStream(templateXml)) {
            root = XsdSupport.parse(inStream, templateXml.toString()).getDocumentElement();
        }
        final ComplexTypeStructure type = XsdSupport.find(types, root.getLocalName(),
                xsd.toString());
        final String name = type.getName();
        final StringBuilder source = new StringBuilder();
        if (type.getPackage().length() > 0) {
            source.append("package ").append(type.getPackage()).append(";\n\n");
        }
        source.append("import static org.junit.Assert.*;\n\nimport java.io.StringReader;\n\n")
                .append("import org.exolab.castor.mapping.Mapping;\n")
                .append("import org.exolab.castor.xml.Unmarshaller;\nimport org.junit.Test;\n\n")
                .append("/**\n * ").append(name).append(" を Castor でアンマーシャルするテスト。\n */\n")
                .append("public class ").append(name).append("CastorTest {\n")
                .append("    /** サンプル XML。 */\n    private static final String SAMPLE = \"\"");
        for (String line : sample.split("\r?\n")) {
            source.append("\n            + \"").append(literal(line)).append("\\n\"");
        }
        source.append(";\n\n    /**\n     * サンプル XML をアンマーシャルし、各フィールドの値を検査します。\n     */\n")
                .append("    @Test\n    public void testUnmarshal() throws Exception {\n")
                .append("        final Mapping mapping = new Mapping();\n")
                .append("        mapping.loadMapping(").append(name).append("CastorTest.class")
                .append(".getResource(\"").append(name).append(".xml\"));\n")
                .append("        final ").append(name).append(" result = (").append(name)
                .append(") new Unmarshaller(mapping)\n")
                .append("                .unmarshal(new StringReader(SAMPLE));\n");
        assertFields(source, types, type, root, "result");
        source.append("    }\n}\n");
        final File target = new File(blancoDir, "test/" + type.getPackage().replace('.', '/')
                + "/" + name + "CastorTest.java");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), source.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Appends the assertions of the fields of a type against the child elements of element. */
    private static void assertFields(final StringBuilder source,
            final List<ComplexTypeStructure> types, final ComplexTypeStructure type,
            final Element element, final String expression) {
        for (ComplexTypeStructure.Field field : type.getFields()) {
            final Element child = child(element, field.getName());
            if (child == null) {
                continue;
            }
            final String javaName = XsdSupport.javaName(field.getName());
            String actual = expression + ".get" + Character.toUpperCase(javaName.charAt(0))
                    + javaName.substring(1) + "()";
            String javaType = field.getTypeOfJava();
            if (field.isArray()) {
                actual += "[0]";
                javaType = javaType.substring(0, javaType.length() - 2);
            }
            final ComplexTypeStructure fieldType = XsdSupport.typeOf(types, field);
            if (fieldType != null) {
                assertFields(source, types, fieldType, child, actual);
                continue;
            }
            final String value = literal(child.getTextContent());
            source.append("        ");
            if (javaType.equals("java.lang.String")) {
                source.append("assertEquals(\"").append(value).append("\", ").append(actual);
            } else if (javaType.matches("int|long|short|byte")) {
                source.append("assertEquals(Long.parseLong(\"").append(value).append("\"), ")
                        .append(actual);
            } else if (javaType.matches("float|double")) {
                source.append("assertEquals(Double.parseDouble(\"").append(value)
                        .append("\"), ").append(actual).append(", 0.0");
            } else if (javaType.equals("boolean")) {
                source.append("assertEquals(Boolean.valueOf(\"").append(value).append("\"), ")
                        .append(actual);
            } else if (javaType.startsWith("java.math.")) {
                source.append("assertEquals(new ").append(javaType).append("(\"").append(value)
                        .append("\"), ").append(actual);
            } else if (javaType.equals("java.util.Date")) {
                source.append("assertEquals(javax.xml.datatype.DatatypeFactory.newInstance()")
                        .append(".newXMLGregorianCalendar(\"").append(value)
                        .append("\").toGregorianCalendar().getTime(), ").append(actual);
            } else if (javaType.equals("byte[]")) {
                final byte[] bytes = field.getType().equals("hexBinary")
                        ? HexFormat.of().parseHex(child.getTextContent().trim())
                        : Base64.getDecoder().decode(child.getTextContent().trim());
                source.append("assertArrayEquals(new byte[] {");
                for (int index = 0; index < bytes.length; index++) {
                    source.append(index == 0 ? "" : ", ").append(bytes[index]);
                }
                source.append("}, ").append(actual);
            } else {
                source.append("assertNotNull(").append(actual);
            }
            source.append(");\n");
        }
    }

    /** The first child element of that local name, or null. */
    private static Element child(final Element parent, final String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The text escaped for a Java string literal. */
    private static String literal(final String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t")
                .replace("\r", "\\r").replace("\n", "\\n");
    }
}
