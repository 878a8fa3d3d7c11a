/*
 * Stand-in (stubs/) for the XSD to value-object definition generator of an outside library that
 * can't be had: writes one .blancovalueobject XML definition per complexType of an XSD.
 */
package blanco.xsd;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import blanco.xsd.parser.ComplexTypeStructure;

/**
 * XSD から値オブジェクト定義を生成します。
 */
public class BlancoXsdXsd2ValueObject {
    /**
     * Writes tmpDir/&lt;TypeName&gt;.blancovalueobject for every complexType of the XSD (and the
     * schemas it imports):
     * {@code <valueobject package=".." name=".." description=".."><field name=".." type=".."
     * description=".."/>...</valueobject>}, type being the Java type.
     *
     * @param xsd
     *            the XSD file.
     * @param tmpDir
     *            the output folder.
     * @throws IOException
     *             when a file can't be written.
     */
    public void process(final File xsd, final File tmpDir) throws IOException {
        for (ComplexTypeStructure type : ComplexTypeStructure.parse(xsd)) {
            final Document document = XsdSupport.newDocument();
            final Element valueObject = document.createElement("valueobject");
            document.appendChild(valueObject);
            valueObject.setAttribute("package", type.getPackage());
            valueObject.setAttribute("name", type.getName());
            valueObject.setAttribute("description", type.getDescription());
            for (ComplexTypeStructure.Field field : type.getFields()) {
                final Element element = document.createElement("field");
                valueObject.appendChild(element);
                element.setAttribute("name", XsdSupport.javaName(field.getName()));
                element.setAttribute("type", field.getTypeOfJava());
                element.setAttribute("description", field.getDescription());
            }
            XsdSupport.write(document, new File(tmpDir, type.getName() + ".blancovalueobject"));
        }
    }
}
