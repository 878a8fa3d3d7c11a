/*
 * Stand-in (stubs/) for the XSD to Castor mapping generator of an outside library that can't be
 * had: writes a Castor XML mapping binding each complexType's class and fields to their elements.
 */
package blanco.xsd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import blanco.xsd.parser.ComplexTypeStructure;

/**
 * XSD から Castor マッピングファイルを生成します。
 */
public class BlancoXsdXsd2Castor {
    /** Castor type names of the Java types that Castor doesn't take by class name. */
    private static final Map<String, String> CASTOR_TYPES = new HashMap<String, String>();

    static {
        final String[] pairs = { "java.lang.String", "string", "int", "integer", "long", "long",
                "short", "short", "byte", "byte", "boolean", "boolean", "float", "float", "double",
                "double", "java.math.BigDecimal", "big-decimal", "java.math.BigInteger",
                "big-integer", "java.util.Date", "date", "byte[]", "bytes" };
        for (int index = 0; index < pairs.length; index += 2) {
            CASTOR_TYPES.put(pairs[index], pairs[index + 1]);
        }
    }

    /**
     * Writes the mapping of every complexType of the XSD:
     * {@code <mapping><class name="pkg.Type"><map-to xml=".." [ns-uri=".."]/><field name=".."
     * type=".." [collection="array"]><bind-xml name=".." node="element"/></field>...</class>...}.
     * The file's type maps to the root element named fileName, the others to their type name.
     * Relative schemaLocations can't be followed from a stream and are skipped.
     *
     * @param inStream
     *            the XSD.
     * @param fileName
     *            the XSD's name without extension.
     * @param outStream
     *            where the mapping is written.
     * @return the complexType named fileName, else the first one.
     * @throws IOException
     *             when the mapping can't be written.
     */
    public ComplexTypeStructure process(final InputStream inStream, final String fileName,
            final OutputStream outStream) throws IOException {
        final Element schema = XsdSupport.parse(inStream, fileName).getDocumentElement();
        final Set<File> seen = new HashSet<File>();
        for (Node node = schema.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).hasAttribute("schemaLocation")) {
                seen.add(new File((File) null, ((Element) node).getAttribute("schemaLocation"))
                        .getAbsoluteFile());
            }
        }
        final List<ComplexTypeStructure> types = new ArrayList<ComplexTypeStructure>();
        ComplexTypeStructure.readSchema(schema, null, types, new HashMap<String, String[]>(), seen);
        final ComplexTypeStructure result = XsdSupport.find(types, fileName, fileName);

        final Document document = XsdSupport.newDocument();
        final Element mapping = document.createElement("mapping");
        document.appendChild(mapping);
        for (ComplexTypeStructure type : types) {
            final Element classElement = document.createElement("class");
            mapping.appendChild(classElement);
            classElement.setAttribute("name", type.getTypeOfJava());
            final Element mapTo = document.createElement("map-to");
            classElement.appendChild(mapTo);
            mapTo.setAttribute("xml", type == result ? fileName : type.getName());
            if (type.getNamespace().length() > 0) {
                mapTo.setAttribute("ns-uri", type.getNamespace());
            }
            for (ComplexTypeStructure.Field field : type.getFields()) {
                final Element fieldElement = document.createElement("field");
                classElement.appendChild(fieldElement);
                fieldElement.setAttribute("name", XsdSupport.javaName(field.getName()));
                String javaType = field.getTypeOfJava();
                if (field.isArray()) {
                    javaType = javaType.substring(0, javaType.length() - 2);
                }
                fieldElement.setAttribute("type", CASTOR_TYPES.containsKey(javaType)
                        ? CASTOR_TYPES.get(javaType) : javaType);
                if (field.isArray()) {
                    fieldElement.setAttribute("collection", "array");
                }
                final Element bindXml = document.createElement("bind-xml");
                fieldElement.appendChild(bindXml);
                bindXml.setAttribute("name", field.getName());
                bindXml.setAttribute("node", "element");
            }
        }
        XsdSupport.write(document, outStream);
        return result;
    }
}
