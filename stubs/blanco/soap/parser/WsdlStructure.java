/*
 * Stand-in (stubs/) for the WSDL reader of an outside library that can't be had: reads a WSDL 1.1
 * file (types, operations with their input/output types and soapAction, services) with the JDK DOM.
 */
package blanco.soap.parser;

import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A WSDL 1.1 document: its target namespace, the complexTypes of its schemas, its operations and
 * its services.
 */
public class WsdlStructure {
    /** WSDL 1.1 namespace. */
    public static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    private final File file;

    private String targetNamespace = "";

    private String documentation = "";

    private final List<ComplexTypeStructure> types = new ArrayList<ComplexTypeStructure>();

    private final Map<String, String[]> elements = new HashMap<String, String[]>();

    private final Set<String> schemaNamespaces = new LinkedHashSet<String>();

    private final List<Operation> operations = new ArrayList<Operation>();

    private final List<Service> services = new ArrayList<Service>();

    /** One operation of a portType. */
    public static class Operation {
        private String name;

        private String documentation;

        private String soapAction = "";

        private String[] inputElement;

        private String[] outputElement;

        private ComplexTypeStructure input;

        private ComplexTypeStructure output;

        /** The operation name. */
        public String getName() {
            return name;
        }

        /** The text of wsdl:documentation, or "". */
        public String getDocumentation() {
            return documentation;
        }

        /** soapAction of the binding's soap:operation, or "". */
        public String getSoapAction() {
            return soapAction;
        }

        /** The input type, or null when the operation has no input. */
        public ComplexTypeStructure getInput() {
            return input;
        }

        /** The output type, or null when the operation has no output. */
        public ComplexTypeStructure getOutput() {
            return output;
        }

        /** {namespace, local name} of the input's body element, or null. */
        public String[] getInputElement() {
            return inputElement;
        }

        /** {namespace, local name} of the output's body element, or null. */
        public String[] getOutputElement() {
            return outputElement;
        }
    }

    /** One wsdl:service with its first SOAP port. */
    public static class Service {
        private String name;

        private String location = "";

        private String bindingName = "";

        private final List<Operation> operations = new ArrayList<Operation>();

        /** The service name. */
        public String getName() {
            return name;
        }

        /** soap:address location of the port, or "". */
        public String getLocation() {
            return location;
        }

        /** Local name of the port's binding, or "". */
        public String getBindingName() {
            return bindingName;
        }

        /** The operations of the port's binding. */
        public List<Operation> getOperations() {
            return operations;
        }
    }

    private WsdlStructure(final File file) {
        this.file = file;
    }

    /**
     * Reads a WSDL file.
     * 
     * @param wsdl
     *            the WSDL 1.1 file.
     * @return its structure.
     * @throws IllegalArgumentException
     *             when the file can't be read, is not WSDL 1.1 or names a message or type it does
     *             not hold.
     */
    public static WsdlStructure parse(final File wsdl) {
        final Element definitions = ComplexTypeStructure.load(wsdl);
        if (!WSDL.equals(definitions.getNamespaceURI())
                || !"definitions".equals(definitions.getLocalName())) {
            throw new IllegalArgumentException("WSDL [" + wsdl + "] は WSDL 1.1 の definitions ではありません。");
        }
        final WsdlStructure result = new WsdlStructure(wsdl);
        result.read(definitions);
        return result;
    }

    private void read(final Element definitions) {
        targetNamespace = definitions.getAttribute("targetNamespace");
        documentation = wsdlDocumentation(definitions);
        final Set<File> seen = new HashSet<File>();
        for (Element typesElement : children(definitions, WSDL, "types")) {
            for (Element schema : children(typesElement, ComplexTypeStructure.XSD, "schema")) {
                schemaNamespaces.add(schema.getAttribute("targetNamespace"));
                ComplexTypeStructure.readSchema(schema, file.getAbsoluteFile().getParentFile(),
                        types, elements, seen);
            }
        }
        for (ComplexTypeStructure type : types) {
            schemaNamespaces.add(type.getNamespace());
        }

        final Map<String, Element> messages = new HashMap<String, Element>();
        for (Element message : children(definitions, WSDL, "message")) {
            messages.put(message.getAttribute("name"), message);
        }
        final Map<String, List<Operation>> portTypes = new HashMap<String, List<Operation>>();
        for (Element portType : children(definitions, WSDL, "portType")) {
            final List<Operation> list = new ArrayList<Operation>();
            for (Element element : children(portType, WSDL, "operation")) {
                final Operation operation = new Operation();
                operation.name = element.getAttribute("name");
                operation.documentation = wsdlDocumentation(element);
                for (Element io : children(element, WSDL, "input")) {
                    operation.inputElement = new String[2];
                    operation.input = messageType(operation, io, messages, operation.inputElement);
                }
                for (Element io : children(element, WSDL, "output")) {
                    operation.outputElement = new String[2];
                    operation.output = messageType(operation, io, messages, operation.outputElement);
                }
                list.add(operation);
            }
            portTypes.put(portType.getAttribute("name"), list);
            operations.addAll(list);
        }

        final Map<String, List<Operation>> bindings = new HashMap<String, List<Operation>>();
        for (Element binding : children(definitions, WSDL, "binding")) {
            final List<Operation> list = portTypes.get(localName(binding.getAttribute("type")));
            if (list == null) {
                throw new IllegalArgumentException("WSDL [" + file + "]: binding ["
                        + binding.getAttribute("name") + "] の portType が見つかりません。");
            }
            bindings.put(binding.getAttribute("name"), list);
            for (Element element : children(binding, WSDL, "operation")) {
                for (Element soapOperation : children(element, SOAP, "operation")) {
                    for (Operation operation : list) {
                        if (operation.name.equals(element.getAttribute("name"))) {
                            operation.soapAction = soapOperation.getAttribute("soapAction");
                        }
                    }
                }
            }
        }

        for (Element element : children(definitions, WSDL, "service")) {
            final Service service = new Service();
            service.name = element.getAttribute("name");
            for (Element port : children(element, WSDL, "port")) {
                final List<Element> addresses = children(port, SOAP, "address");
                if (addresses.isEmpty() || service.bindingName.length() > 0) {
                    continue;
                }
                service.location = addresses.get(0).getAttribute("location");
                service.bindingName = localName(port.getAttribute("binding"));
                if (bindings.containsKey(service.bindingName)) {
                    service.operations.addAll(bindings.get(service.bindingName));
                }
            }
            services.add(service);
        }
    }

    /**
     * The type of the message named by a portType operation's input or output: the complexType of
     * the part's element, or the part's complexType. Fills bodyElement with the part's element.
     */
    private ComplexTypeStructure messageType(final Operation operation, final Element io,
            final Map<String, Element> messages, final String[] bodyElement) {
        final Element message = messages.get(localName(io.getAttribute("message")));
        if (message == null) {
            throw new IllegalArgumentException("WSDL [" + file + "]: operation [" + operation.name
                    + "] のメッセージ [" + io.getAttribute("message") + "] が見つかりません。");
        }
        for (Element part : children(message, WSDL, "part")) {
            String[] typeName;
            if (part.getAttribute("element").length() > 0) {
                final String[] element = ComplexTypeStructure.resolve(part, part.getAttribute("element"));
                bodyElement[0] = element[0];
                bodyElement[1] = element[1];
                typeName = elements.get("{" + element[0] + "}" + element[1]);
            } else {
                bodyElement[0] = "";
                bodyElement[1] = part.getAttribute("name");
                typeName = ComplexTypeStructure.resolve(part, part.getAttribute("type"));
            }
            if (typeName != null) {
                for (ComplexTypeStructure type : types) {
                    if (type.getNamespace().equals(typeName[0]) && type.getName().equals(typeName[1])) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("WSDL [" + file + "]: operation [" + operation.name
                    + "] のメッセージ [" + message.getAttribute("name") + "] の複合型が見つかりません。");
        }
        throw new IllegalArgumentException("WSDL [" + file + "]: メッセージ ["
                + message.getAttribute("name") + "] に part がありません。");
    }

    /** The WSDL file read. */
    public File getFile() {
        return file;
    }

    /** targetNamespace of the definitions. */
    public String getTargetNamespace() {
        return targetNamespace;
    }

    /** The text of the definitions' wsdl:documentation, or "". */
    public String getDocumentation() {
        return documentation;
    }

    /** Every complexType of the schemas in wsdl:types and of the XSDs they import or include. */
    public List<ComplexTypeStructure> getTypes() {
        return types;
    }

    /** The target namespaces of the schemas in wsdl:types and of their types, in order found. */
    public Set<String> getSchemaNamespaces() {
        return schemaNamespaces;
    }

    /** Every operation of every portType. */
    public List<Operation> getOperations() {
        return operations;
    }

    /** The services. */
    public List<Service> getServices() {
        return services;
    }

    private static List<Element> children(final Element parent, final String namespace,
            final String localName) {
        final List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && namespace.equals(node.getNamespaceURI())
                    && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String wsdlDocumentation(final Element element) {
        final List<Element> docs = children(element, WSDL, "documentation");
        return docs.isEmpty() ? "" : docs.get(0).getTextContent().trim();
    }

    private static String localName(final String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }
}
