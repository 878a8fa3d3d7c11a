/*
 * Stand-in (stubs/) for the XML utilities of an outside library that can't be had.
 */
package blanco.commons.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public class BlancoXmlUtil {
    /**
     * The first element at a slash-separated path from the document element: for
     * "blanco/target/blancosoap" the document element must be "blanco". null when there is none.
     */
    public static Element getElement(final Document document, final String path) {
        final String[] names = path.split("/");
        Element current = document.getDocumentElement();
        if (current == null || !names[0].equals(current.getNodeName())) {
            return null;
        }
        for (int index = 1; index < names.length && current != null; index++) {
            Element found = null;
            for (Node node = current.getFirstChild(); node != null && found == null; node = node
                    .getNextSibling()) {
                if (node instanceof Element && names[index].equals(node.getNodeName())) {
                    found = (Element) node;
                }
            }
            current = found;
        }
        return current;
    }

    /**
     * A new empty document.
     */
    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
