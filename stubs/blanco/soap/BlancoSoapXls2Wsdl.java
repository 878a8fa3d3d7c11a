/*
 * Stand-in (stubs/) for the workbook-to-WSDL converter of an outside library that can't be had:
 * reads the 電文定義書 / 電文処理定義書 sheets of an .xls workbook and writes per telegram an XSD,
 * per telegram process a WSDL (document/literal) and the process definition XML under tmp.
 */
package blanco.soap;

import blanco.commons.util.BlancoXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * 電文定義書・電文処理定義書 (.xls) から XSD と WSDL を生成します。
 */
public class BlancoSoapXls2Wsdl {
    /** XML Schema の名前空間。 */
    private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    /** WSDL 1.1 の名前空間。 */
    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    /** WSDL 1.1 SOAP 1.1 バインディングの名前空間。 */
    private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    /** 電文定義書シート 1 枚分。 */
    private static class Telegram {
        String id;

        String namespace;

        String description;

        /** 項目ごとに {項目名, 型, 説明}。 */
        final List<String[]> fields = new ArrayList<String[]>();
    }

    /** 電文処理定義書シート 1 枚分。 */
    private static class TelegramProcess {
        String id;

        String namespace;

        String description;

        String input;

        String output;
    }

    /** セルの値を文字列として読むためのフォーマッタ。 */
    private final DataFormatter formatter = new DataFormatter();

    /**
     * ワークブックを読み込み、電文ごとに &lt;電文ID&gt;.xsd、電文処理ごとに &lt;電文処理ID&gt;.wsdl を
     * wsdlDir へ、電文処理定義を tmpDir/soap/telegramprocess/&lt;電文処理ID&gt;.xml へ出力します。
     * 
     * @param xls
     *            電文定義書・電文処理定義書 (.xls)。
     * @param wsdlDir
     *            WSDL, XSD の出力先ディレクトリ。
     * @param tmpDir
     *            プロジェクトの tmp ディレクトリ。
     * @param generateXsdElementDeclaration
     *            true なら XSD に電文の要素宣言も出力します。
     * @throws IllegalArgumentException
     *             ワークブックが読めない場合、または入力・出力電文IDの電文定義書が無い場合。
     */
    public void process(final File xls, final File wsdlDir, final File tmpDir,
            final boolean generateXsdElementDeclaration) throws Exception {
        final Map<String, Telegram> telegrams = new LinkedHashMap<String, Telegram>();
        final List<TelegramProcess> processes = new ArrayList<TelegramProcess>();

        final HSSFWorkbook workbook;
        try (InputStream inStream = new FileInputStream(xls)) {
            workbook = new HSSFWorkbook(inStream);
        } catch (IOException ex) {
            throw new IllegalArgumentException("ワークブック[" + xls.getName() + "]を読み込めません: " + ex, ex);
        }
        try {
            for (Sheet sheet : workbook) {
                final String kind = text(sheet, 0, 0);
                if (text(sheet, 2, 1).length() == 0) {
                    // IDが空のシートは読み飛ばします。
                    continue;
                }
                if (kind.equals("電文定義書")) {
                    final Telegram telegram = new Telegram();
                    telegram.id = text(sheet, 2, 1);
                    telegram.namespace = text(sheet, 3, 1);
                    telegram.description = text(sheet, 4, 1);
                    for (int row = 7; text(sheet, row, 1).length() > 0; row++) {
                        telegram.fields.add(new String[] { text(sheet, row, 1),
                                text(sheet, row, 2), text(sheet, row, 3) });
                    }
                    telegrams.put(telegram.id, telegram);
                } else if (kind.equals("電文処理定義書")) {
                    final TelegramProcess telegramProcess = new TelegramProcess();
                    telegramProcess.id = text(sheet, 2, 1);
                    telegramProcess.namespace = text(sheet, 3, 1);
                    telegramProcess.description = text(sheet, 4, 1);
                    telegramProcess.input = text(sheet, 5, 1);
                    telegramProcess.output = text(sheet, 6, 1);
                    processes.add(telegramProcess);
                }
            }
        } finally {
            workbook.close();
        }

        for (TelegramProcess telegramProcess : processes) {
            for (String telegramId : new String[] { telegramProcess.input,
                    telegramProcess.output }) {
                if (!telegrams.containsKey(telegramId)) {
                    throw new IllegalArgumentException("ワークブック[" + xls.getName()
                            + "]の電文処理[" + telegramProcess.id + "]が参照する電文ID["
                            + telegramId + "]の電文定義書がありません。");
                }
            }
        }

        for (Telegram telegram : telegrams.values()) {
            final Document document = BlancoXmlUtil.newDocument();
            final Element schema = appendSchema(document, document, telegram.namespace);
            appendComplexType(schema, telegram);
            if (generateXsdElementDeclaration) {
                appendElementDeclaration(schema, telegram);
            }
            write(document, new File(wsdlDir, telegram.id + ".xsd"));
        }

        for (TelegramProcess telegramProcess : processes) {
            write(createWsdl(telegramProcess, telegrams),
                    new File(wsdlDir, telegramProcess.id + ".wsdl"));

            final Document document = BlancoXmlUtil.newDocument();
            final Element element = document.createElement("telegramprocess");
            element.setAttribute("id", telegramProcess.id);
            element.setAttribute("namespace", telegramProcess.namespace);
            element.setAttribute("description", telegramProcess.description);
            element.setAttribute("input", telegramProcess.input);
            element.setAttribute("output", telegramProcess.output);
            document.appendChild(element);
            write(document, new File(tmpDir, "soap/telegramprocess/" + telegramProcess.id
                    + ".xml"));
        }
    }

    /** 電文処理 1 件の WSDL 文書を組み立てます。 */
    private static Document createWsdl(final TelegramProcess telegramProcess,
            final Map<String, Telegram> telegrams) throws Exception {
        final String id = telegramProcess.id;
        final Document document = BlancoXmlUtil.newDocument();
        final Element definitions = document.createElementNS(WSDL, "wsdl:definitions");
        document.appendChild(definitions);
        definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsdl", WSDL);
        definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:soap", SOAP);
        definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD);
        definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns",
                telegramProcess.namespace);
        definitions.setAttribute("name", id);
        definitions.setAttribute("targetNamespace", telegramProcess.namespace);

        // 電文の名前空間ごとに接頭辞と xsd:schema を一つずつ用意し、電文の型と要素を入れます。
        final Element types = append(definitions, WSDL, "wsdl:types");
        final Map<String, Telegram> used = new LinkedHashMap<String, Telegram>();
        used.put(telegramProcess.input, telegrams.get(telegramProcess.input));
        used.put(telegramProcess.output, telegrams.get(telegramProcess.output));
        final Map<String, String> prefixes = new LinkedHashMap<String, String>();
        final Map<String, Element> schemas = new LinkedHashMap<String, Element>();
        for (Telegram telegram : used.values()) {
            if (!schemas.containsKey(telegram.namespace)) {
                final String prefix = "ns" + (prefixes.size() + 1);
                prefixes.put(telegram.namespace, prefix);
                definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                        "xmlns:" + prefix, telegram.namespace);
                schemas.put(telegram.namespace,
                        appendSchema(document, types, telegram.namespace));
            }
            appendComplexType(schemas.get(telegram.namespace), telegram);
            appendElementDeclaration(schemas.get(telegram.namespace), telegram);
        }

        final String[][] messages = { { id + "Request", telegramProcess.input },
                { id + "Response", telegramProcess.output } };
        for (String[] message : messages) {
            final Element elementMessage = append(definitions, WSDL, "wsdl:message");
            elementMessage.setAttribute("name", message[0]);
            final Element part = append(elementMessage, WSDL, "wsdl:part");
            part.setAttribute("name", "parameters");
            part.setAttribute("element", prefixes.get(telegrams.get(message[1]).namespace) + ":"
                    + message[1]);
        }

        final Element portType = append(definitions, WSDL, "wsdl:portType");
        portType.setAttribute("name", id + "PortType");
        final Element operation = append(portType, WSDL, "wsdl:operation");
        operation.setAttribute("name", id);
        if (telegramProcess.description.length() > 0) {
            append(operation, WSDL, "wsdl:documentation").setTextContent(
                    telegramProcess.description);
        }
        append(operation, WSDL, "wsdl:input").setAttribute("message", "tns:" + messages[0][0]);
        append(operation, WSDL, "wsdl:output").setAttribute("message", "tns:" + messages[1][0]);

        final Element binding = append(definitions, WSDL, "wsdl:binding");
        binding.setAttribute("name", id + "Binding");
        binding.setAttribute("type", "tns:" + id + "PortType");
        final Element soapBinding = append(binding, SOAP, "soap:binding");
        soapBinding.setAttribute("style", "document");
        soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        final Element bindingOperation = append(binding, WSDL, "wsdl:operation");
        bindingOperation.setAttribute("name", id);
        append(bindingOperation, SOAP, "soap:operation").setAttribute("soapAction",
                telegramProcess.namespace + "/" + id);
        append(append(bindingOperation, WSDL, "wsdl:input"), SOAP, "soap:body").setAttribute(
                "use", "literal");
        append(append(bindingOperation, WSDL, "wsdl:output"), SOAP, "soap:body").setAttribute(
                "use", "literal");

        final Element service = append(definitions, WSDL, "wsdl:service");
        service.setAttribute("name", id + "Service");
        final Element port = append(service, WSDL, "wsdl:port");
        port.setAttribute("name", id + "Port");
        port.setAttribute("binding", "tns:" + id + "Binding");
        append(port, SOAP, "soap:address").setAttribute("location",
                "http://localhost/" + id + "Service.asmx");
        return document;
    }

    /** xsd:schema を parent の下に追加します。tns は namespace を指します。 */
    private static Element appendSchema(final Document document,
            final Node parent, final String namespace) {
        final Element schema = document.createElementNS(XSD, "xsd:schema");
        parent.appendChild(schema);
        schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD);
        schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns", namespace);
        schema.setAttribute("targetNamespace", namespace);
        schema.setAttribute("elementFormDefault", "qualified");
        return schema;
    }

    /** 電文の xsd:complexType を追加します。 */
    private static void appendComplexType(final Element schema, final Telegram telegram) {
        final Element complexType = append(schema, XSD, "xsd:complexType");
        complexType.setAttribute("name", telegram.id);
        appendDocumentation(complexType, telegram.description);
        final Element sequence = append(complexType, XSD, "xsd:sequence");
        for (String[] field : telegram.fields) {
            final Element element = append(sequence, XSD, "xsd:element");
            element.setAttribute("name", field[0]);
            element.setAttribute("type", "xsd:" + field[1]);
            appendDocumentation(element, field[2]);
        }
    }

    /** 電文の要素宣言 (電文IDの名前で complexType 型) を追加します。 */
    private static void appendElementDeclaration(final Element schema, final Telegram telegram) {
        final Element element = append(schema, XSD, "xsd:element");
        element.setAttribute("name", telegram.id);
        element.setAttribute("type", "tns:" + telegram.id);
    }

    /** 説明があれば xsd:annotation/xsd:documentation を追加します。 */
    private static void appendDocumentation(final Element parent, final String description) {
        if (description.length() > 0) {
            append(append(parent, XSD, "xsd:annotation"), XSD, "xsd:documentation")
                    .setTextContent(description);
        }
    }

    /** 子要素を追加して返します。 */
    private static Element append(final Element parent, final String namespace,
            final String qualifiedName) {
        final Element child = parent.getOwnerDocument().createElementNS(namespace,
                qualifiedName);
        parent.appendChild(child);
        return child;
    }

    /** セルの値を前後の空白を除いた文字列で返します。セルが無ければ空文字列。 */
    private String text(final Sheet sheet, final int rowIndex, final int columnIndex) {
        final Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return "";
        }
        return formatter.formatCellValue(row.getCell(columnIndex)).trim();
    }

    /**
     * 文書を UTF-8 でインデントして書き出します。名前空間宣言は重複していてもそのまま残すので、WSDL 内の各
     * xsd:schema も単独で読めます。
     */
    private static void write(final Document document, final File file) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        final DOMImplementationLS implementation = (DOMImplementationLS) document
                .getImplementation();
        final LSSerializer serializer = implementation.createLSSerializer();
        serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        serializer.setNewLine("\n");
        try (OutputStream outStream = new FileOutputStream(file)) {
            outStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    .getBytes(StandardCharsets.UTF_8));
            final LSOutput output = implementation.createLSOutput();
            output.setEncoding("UTF-8");
            output.setByteStream(outStream);
            serializer.write(document, output);
        }
    }
}
