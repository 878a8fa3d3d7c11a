/*
 * Stand-in (stubs/) for the namespaces.properties generator of an outside library that can't be
 * had: collects the target namespaces of WSDL files and writes namespace=package lines.
 */
package blanco.soap.terasoluna.rich;

import blanco.soap.parser.WsdlStructure;
import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * WSDL とそのスキーマの名前空間を集め、名前空間から Java パッケージへの対応を
 * java.util.Properties 形式で書き出します。
 */
public class TerasolunaBLogicWsdl2NamespacesProperties {
    /** 名前空間 URI からパッケージ名。 */
    private final Map<String, String> namespaces = new TreeMap<String, String>();

    /**
     * WSDL の targetNamespace と、その wsdl:types のスキーマ (import/include 先を含む) の
     * targetNamespace を記録します。
     * 
     * @param wsdl
     *            WSDL ファイル。
     * @throws IllegalArgumentException
     *             WSDL が読み込めない場合。
     */
    public void parse(final File wsdl) {
        final WsdlStructure structure = WsdlStructure.parse(wsdl);
        add(structure.getTargetNamespace());
        for (String namespace : structure.getSchemaNamespaces()) {
            add(namespace);
        }
    }

    private void add(final String namespace) {
        if (namespace != null && namespace.length() > 0) {
            namespaces.put(namespace, ComplexTypeStructure.toJavaPackage(namespace));
        }
    }

    /**
     * 記録したすべての名前空間を「名前空間=パッケージ」の行として、名前空間の順に書き出します
     * (java.util.Properties の形式、ISO-8859-1)。
     * 
     * @param outStream
     *            出力先。
     * @throws IOException
     *             書き込みに失敗した場合。
     */
    public void generate(final OutputStream outStream) throws IOException {
        final StringBuilder out = new StringBuilder();
        out.append("# namespace=package\n");
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            out.append(escape(entry.getKey())).append('=').append(escape(entry.getValue()))
                    .append('\n');
        }
        outStream.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
        outStream.flush();
    }

    /** Escapes a key or value as java.util.Properties.store does. */
    private static String escape(final String text) {
        final StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // Every space is escaped, in values too, whereas Properties.store escapes only a
            // leading space in a value; Properties.load reads both forms the same.
            if ("\\:= #!".indexOf(ch) >= 0) {
                result.append('\\').append(ch);
            } else if (ch == '\t') {
                result.append("\\t");
            } else if (ch == '\n') {
                result.append("\\n");
            } else if (ch == '\r') {
                result.append("\\r");
            } else if (ch == '\f') {
                result.append("\\f");
            } else if (ch < 0x20 || ch > 0x7e) {
                result.append(String.format("\\u%04X", (int) ch));
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }
}
