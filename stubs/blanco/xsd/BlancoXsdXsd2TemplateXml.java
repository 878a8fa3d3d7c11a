/*
 * Stand-in (stubs/) for the XSD to sample XML generator of an outside library that can't be had:
 * writes a sample instance document of one complexType of an XSD.
 */
package blanco.xsd;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import blanco.xsd.parser.ComplexTypeStructure;

/**
 * XSD からサンプルの XML インスタンスを生成します。
 */
public class BlancoXsdXsd2TemplateXml {
    /**
     * Writes a sample document: the root element rootName in the type's namespace, one child
     * element per field (in the namespace of the type declaring it) with a sample value fitting its
     * type (strings: the field name, numbers: 1, boolean: true, date: 2000-01-01, dateTime:
     * 2000-01-01T00:00:00), complex types nested recursively.
     *
     * @param rootName
     *            the root element's name.
     * @param typeName
     *            the complexType to sample; when none is named so, the first one.
     * @param xsd
     *            the XSD file.
     * @param out
     *            the file written.
     * @throws IOException
     *             when the file can't be written.
     */
    public void process(final String rootName, final String typeName, final File xsd,
            final File out) throws IOException {
        final List<ComplexTypeStructure> types = ComplexTypeStructure.parse(xsd);
        final ComplexTypeStructure type = XsdSupport.find(types, typeName, xsd.toString());
        final Document document = XsdSupport.newDocument();
        append(document, document, types, type, type.getNamespace(), rootName,
                new HashSet<ComplexTypeStructure>());
        XsdSupport.write(document, out);
    }

    /** Appends the element of a complex type and its fields; a type already open is left empty. */
    private static void append(final Document document, final Node parent,
            final List<ComplexTypeStructure> types, final ComplexTypeStructure type,
            final String namespace, final String name, final Set<ComplexTypeStructure> open) {
        final Element element = element(document, parent, namespace, name);
        if (!open.add(type)) {
            return;
        }
        for (ComplexTypeStructure.Field field : type.getFields()) {
            final ComplexTypeStructure fieldType = XsdSupport.typeOf(types, field);
            if (fieldType != null) {
                append(document, element, types, fieldType, type.getNamespace(), field.getName(),
                        open);
            } else {
                element(document, element, type.getNamespace(), field.getName()).setTextContent(
                        XsdSupport.sample(field));
            }
        }
        open.remove(type);
    }

    /** Appends an element, declaring its namespace as default where it differs from its parent. */
    private static Element element(final Document document, final Node parent,
            final String namespace, final String name) {
        final Element element = document.createElementNS(
                namespace.length() == 0 ? null : namespace, name);
        final String parentNamespace = parent.getNamespaceURI() == null ? ""
                : parent.getNamespaceURI();
        if (parent == document || !parentNamespace.equals(namespace)) {
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", namespace);
        }
        parent.appendChild(element);
        return element;
    }
}
