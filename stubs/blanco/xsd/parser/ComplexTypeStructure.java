/*
 * Stand-in (stubs/) for the XSD parser model of an outside library that can't be had: one named
 * complexType read from an XML Schema, with the one rule that maps a target namespace to a Java
 * package, shared by every generator of this plug-in.
 */
package blanco.xsd.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named complexType (or the anonymous type of a top-level element, under the element's name)
 * and its element fields.
 */
public class ComplexTypeStructure {
    /** XML Schema namespace. */
    public static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    private final String namespace;

    private final String name;

    private final String description;

    private final List<Field> fields = new ArrayList<Field>();

    /** One element of a complexType. */
    public static class Field {
        private final String name;

        private final String typeNamespace;

        private final String type;

        private final boolean array;

        private final String description;

        Field(final String name, final String typeNamespace, final String type,
                final boolean array, final String description) {
            this.name = name;
            this.typeNamespace = typeNamespace;
            this.type = type;
            this.array = array;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        /** Namespace of the field's type: XSD for built-in types. */
        public String getTypeNamespace() {
            return typeNamespace;
        }

        /** Local name of the field's type. */
        public String getType() {
            return type;
        }

        /** true when maxOccurs allows more than one. */
        public boolean isArray() {
            return array;
        }

        public String getDescription() {
            return description;
        }

        /** The Java type of the field, an array when it repeats. */
        public String getTypeOfJava() {
            String javaType = "java.lang.String";
            if (!XSD.equals(typeNamespace)) {
                javaType = toJavaClass(typeNamespace, type);
            } else if (type.equals("int") || type.equals("unsignedShort")) {
                javaType = "int";
            } else if (type.equals("long") || type.equals("unsignedInt")) {
                javaType = "long";
            } else if (type.equals("short") || type.equals("unsignedByte")) {
                javaType = "short";
            } else if (type.equals("byte")) {
                javaType = "byte";
            } else if (type.equals("boolean")) {
                javaType = "boolean";
            } else if (type.equals("float")) {
                javaType = "float";
            } else if (type.equals("double")) {
                javaType = "double";
            } else if (type.equals("decimal")) {
                javaType = "java.math.BigDecimal";
            } else if (type.toLowerCase(Locale.ENGLISH).endsWith("integer")) {
                javaType = "java.math.BigInteger";
            } else if (type.equals("dateTime") || type.equals("date") || type.equals("time")) {
                javaType = "java.util.Date";
            } else if (type.equals("base64Binary") || type.equals("hexBinary")) {
                javaType = "byte[]";
            }
            return array ? javaType + "[]" : javaType;
        }
    }

    ComplexTypeStructure(final String namespace, final String name,
            final Element complexType, final String description) {
        this.namespace = namespace;
        this.name = name;
        this.description = description;
        collectFields(complexType);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The Java package of this type. */
    public String getPackage() {
        return toJavaPackage(namespace);
    }

    /** The package-qualified Java class of this type. */
    public String getTypeOfJava() {
        return toJavaClass(namespace, name);
    }

    private void collectFields(final Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element) || !XSD.equals(node.getNamespaceURI())) {
                continue;
            }
            final Element child = (Element) node;
            if (child.getLocalName().equals("element")) {
                final boolean ref = child.getAttribute("name").length() == 0;
                final String[] typeName = resolve(child,
                        ref ? child.getAttribute("ref") : child.getAttribute("type"));
                final String maxOccurs = child.getAttribute("maxOccurs");
                fields.add(new Field(ref ? typeName[1] : child.getAttribute("name"),
                        typeName[0], typeName[1], maxOccurs.equals("unbounded")
                                || (maxOccurs.length() > 0 && Integer.parseInt(maxOccurs) > 1),
                        documentation(child)));
            } else if (!child.getLocalName().equals("annotation")
                    && !child.getLocalName().equals("attribute")) {
                // sequence, all, choice, complexContent, extension
                collectFields(child);
            }
        }
    }

    /**
     * Reads every complexType of an XSD file and of the schemas it imports or includes.
     */
    public static List<ComplexTypeStructure> parse(final File xsd) {
        final List<ComplexTypeStructure> types = new ArrayList<ComplexTypeStructure>();
        read(xsd, types, new HashMap<String, String[]>(), new HashSet<File>());
        return types;
    }

    /** Reads one XSD file into the given lists, once per file. */
    public static void read(final File xsd, final List<ComplexTypeStructure> types,
            final Map<String, String[]> elements, final Set<File> seen) {
        if (!seen.add(xsd.getAbsoluteFile())) {
            return;
        }
        readSchema(load(xsd), xsd.getParentFile(), types, elements, seen);
    }

    /**
     * The document element of an XML file, namespace aware; a file that can't be read throws
     * IllegalArgumentException naming it.
     */
    public static Element load(final File file) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception ex) {
            throw new IllegalArgumentException("ファイル[" + file + "]を読み込めません: " + ex, ex);
        }
    }

    /**
     * Reads an xsd:schema element: its complexTypes into types, its top-level elements into
     * elements ("{namespace}name" to {namespace, type name}); schemaLocations are followed from
     * dir.
     */
    public static void readSchema(final Element schema, final File dir,
            final List<ComplexTypeStructure> types, final Map<String, String[]> elements,
            final Set<File> seen) {
        final String tns = schema.getAttribute("targetNamespace");
        for (Node node = schema.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element) || !XSD.equals(node.getNamespaceURI())) {
                continue;
            }
            final Element child = (Element) node;
            final String kind = child.getLocalName();
            final String name = child.getAttribute("name");
            if ((kind.equals("import") || kind.equals("include"))
                    && child.getAttribute("schemaLocation").length() > 0) {
                read(new File(dir, child.getAttribute("schemaLocation")), types, elements, seen);
            } else if (kind.equals("complexType")) {
                types.add(new ComplexTypeStructure(tns, name, child, documentation(child)));
            } else if (kind.equals("element")) {
                if (child.getAttribute("type").length() > 0) {
                    elements.put("{" + tns + "}" + name, resolve(child, child.getAttribute("type")));
                    continue;
                }
                for (Node inner = child.getFirstChild(); inner != null; inner = inner.getNextSibling()) {
                    if ("complexType".equals(inner.getLocalName())) {
                        types.add(new ComplexTypeStructure(tns, name, (Element) inner,
                                documentation(child)));
                        elements.put("{" + tns + "}" + name, new String[] { tns, name });
                    }
                }
            }
        }
    }

    /** Resolves a prefixed name against the namespaces in scope: {namespace, local name}. */
    public static String[] resolve(final Element scope, final String qname) {
        if (qname.length() == 0) {
            return new String[] { XSD, "string" };
        }
        final int colon = qname.indexOf(':');
        final String uri = scope.lookupNamespaceURI(colon < 0 ? null : qname.substring(0, colon));
        return new String[] { uri == null ? "" : uri, qname.substring(colon + 1) };
    }

    /** The text of xsd:annotation/xsd:documentation, or "". */
    public static String documentation(final Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("annotation".equals(node.getLocalName())) {
                for (Node doc = node.getFirstChild(); doc != null; doc = doc.getNextSibling()) {
                    if ("documentation".equals(doc.getLocalName())) {
                        return doc.getTextContent().trim();
                    }
                }
            }
        }
        return "";
    }

    /** The package-qualified Java class of a named type. */
    public static String toJavaClass(final String namespace, final String name) {
        final String javaPackage = toJavaPackage(namespace);
        return javaPackage.length() == 0 ? name : javaPackage + "." + name;
    }

    /**
     * Maps a target namespace to a Java package: "http://www.example.com/order/v1" gives
     * "com.example.order.v1", "urn:example:order" gives "example.order".
     */
    public static String toJavaPackage(final String namespace) {
        String rest = namespace == null ? "" : namespace;
        final List<String> parts = new ArrayList<String>();
        final int colon = rest.indexOf(':');
        if (colon > 0 && rest.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            final boolean urn = rest.substring(0, colon).equalsIgnoreCase("urn");
            rest = rest.substring(colon + 1);
            if (urn) {
                rest = rest.replace(':', '/');
            } else {
                while (rest.startsWith("/")) {
                    rest = rest.substring(1);
                }
                final int slash = rest.indexOf('/');
                final String[] host = (slash < 0 ? rest : rest.substring(0, slash)).split("\\.");
                for (int index = host.length - 1; index >= 0; index--) {
                    if (index > 0 || !host[index].equalsIgnoreCase("www")) {
                        parts.add(host[index]);
                    }
                }
                rest = slash < 0 ? "" : rest.substring(slash);
            }
        }
        for (String segment : rest.split("[/:]")) {
            parts.add(segment);
        }
        final StringBuilder result = new StringBuilder();
        for (String part : parts) {
            String identifier = part.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
            if (identifier.length() == 0) {
                continue;
            }
            if (Character.isDigit(identifier.charAt(0))) {
                identifier = "_" + identifier;
            }
            result.append(result.length() == 0 ? "" : ".").append(identifier);
        }
        return result.toString();
    }
}
