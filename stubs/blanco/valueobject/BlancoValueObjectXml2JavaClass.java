/*
 * Stand-in (stubs/) for the value-object class generator of an outside library that can't be
 * had: turns a .blancovalueobject XML definition into a Java class with fields, getters and
 * setters.
 */
package blanco.valueobject;

import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 値オブジェクト定義から Java クラスを生成します。
 */
public class BlancoValueObjectXml2JavaClass {
    /**
     * Reads {@code <valueobject package name description><field name type description/>...}
     * and writes blancoDir/main/&lt;package path&gt;/&lt;name&gt;.java: a class with a private
     * field, a setter and a getter per field, Javadoc from the descriptions.
     *
     * @param blancoValueObject
     *            the definition file.
     * @param blancoDir
     *            the output root.
     * @throws IOException
     *             when the class can't be written.
     */
    public void process(final File blancoValueObject, final File blancoDir) throws IOException {
        final Element root = ComplexTypeStructure.load(blancoValueObject);
        final String javaPackage = root.getAttribute("package");
        final String name = root.getAttribute("name");
        final StringBuilder source = new StringBuilder();
        if (javaPackage.length() > 0) {
            source.append("package ").append(javaPackage).append(";\n\n");
        }
        javadoc(source, "", root.getAttribute("description"), name, null);
        source.append("public class ").append(name).append(" {\n");
        final NodeList fields = root.getElementsByTagName("field");
        for (int index = 0; index < fields.getLength(); index++) {
            final Element field = (Element) fields.item(index);
            final String fieldName = field.getAttribute("name");
            final String type = field.getAttribute("type");
            final String description = field.getAttribute("description");
            final String property = Character.toUpperCase(fieldName.charAt(0))
                    + fieldName.substring(1);
            javadoc(source, "    ", description, "フィールド[" + fieldName + "]", null);
            source.append("    private ").append(type).append(' ').append(fieldName)
                    .append(";\n\n");
            javadoc(source, "    ", description, "フィールド[" + fieldName + "]の値を設定します。",
                    "@param arg" + property + " 設定する値");
            source.append("    public void set").append(property).append("(final ").append(type)
                    .append(" arg").append(property).append(") {\n        this.").append(fieldName)
                    .append(" = arg").append(property).append(";\n    }\n\n");
            javadoc(source, "    ", description, "フィールド[" + fieldName + "]の値を取得します。",
                    "@return フィールドの値");
            source.append("    public ").append(type).append(" get").append(property)
                    .append("() {\n        return ").append(fieldName).append(";\n    }\n\n");
        }
        source.setLength(source.length() - (fields.getLength() > 0 ? 1 : 0));
        source.append("}\n");
        final File target = new File(blancoDir, "main/" + javaPackage.replace('.', '/') + "/"
                + name + ".java");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), source.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Appends a Javadoc comment: the description (else the fallback) and an optional tag. */
    private static void javadoc(final StringBuilder source, final String indent,
            final String description, final String fallback, final String tag) {
        final String text = (description.length() > 0 ? description : fallback)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("*/", "*&#47;");
        source.append(indent).append("/**\n");
        for (String line : text.split("\r?\n")) {
            source.append(indent).append(" * ").append(line.trim()).append('\n');
        }
        if (tag != null) {
            source.append(indent).append(" *\n").append(indent).append(" * ").append(tag)
                    .append('\n');
        }
        source.append(indent).append(" */\n");
    }
}
