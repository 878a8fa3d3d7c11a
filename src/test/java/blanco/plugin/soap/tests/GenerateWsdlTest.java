/*
 * Runs the WSDL/XSD generation on the order workbook and checks the generated XSD, WSDL and
 * telegram process files, both without and with XSD element declarations. It also checks the
 * warnings when the meta directory is missing and when the process names an input telegram that
 * does not exist.
 */
package blanco.plugin.soap.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 電文定義書・電文処理定義書からWSDLおよびXSDを生成. */
public class GenerateWsdlTest extends EditorTestSupport {
    @Test
    public void workbookGivesWsdlAndXsdWithAndWithoutElementDeclarations() throws Exception {
        open("");
        generateOrderWsdl();
        final String request = read("blanco.wsdl/OrderRequest.xsd");
        assertTrue(request, request.contains("<xsd:complexType name=\"OrderRequest\">"));
        assertTrue(request, request.contains("<xsd:element name=\"quantity\" type=\"xsd:int\">"));
        assertTrue(request, request.contains("quantity の説明"));
        // Element declarations are off by default, so the XSD defines only the complex type, with
        // no top-level element of that name.
        assertFalse(request, request.contains("<xsd:element name=\"OrderRequest\""));
        assertTrue(read("blanco.wsdl/OrderResponse.xsd").contains(
                "<xsd:element name=\"accepted\" type=\"xsd:boolean\">"));
        final String wsdl = read("blanco.wsdl/PlaceOrder.wsdl");
        assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"PlaceOrder\">"));
        // (?s) lets . match line breaks. The request message must have a single part that
        // references the OrderRequest element.
        assertTrue(wsdl, wsdl.matches("(?s).*<wsdl:message name=\"PlaceOrderRequest\">\\s*"
                + "<wsdl:part element=\"ns1:OrderRequest\" name=\"parameters\"/>.*"));
        assertTrue(wsdl, wsdl.contains("<xsd:element name=\"orderId\" type=\"xsd:string\">"));
        assertTrue(read("tmp/soap/telegramprocess/PlaceOrder.xml").contains(
                "input=\"OrderRequest\""));

        button("要素宣言を生成", 0).setSelection(true);
        // With the checkbox set, the second run writes over the same files and adds the top-level
        // element.
        click(button("電文定義書・電文処理定義書からWSDLおよびXSDを生成", 0));
        assertTrue(read("blanco.wsdl/OrderRequest.xsd").contains(
                "<xsd:element name=\"OrderRequest\" type=\"tns:OrderRequest\"/>"));
    }

    @Test
    public void missingMetaDirOrTelegramStopsWithWarning() throws Exception {
        open("");
        click(button("電文定義書・電文処理定義書からWSDLおよびXSDを生成", 0));
        // open("") creates only the settings file, so the default meta directory does not exist
        // yet.
        assertTrue(dialogs.toString(), dialogs.get(0).contains("メタディレクトリ (meta/soap/wsdl) が存在しません"));

        writeOrderWorkbook("NoSuchTelegram");
        click(button("電文定義書・電文処理定義書からWSDLおよびXSDを生成", 0));
        // dialogs.get(1) is the warning from the second click. It carries the spreadsheet's name
        // and the converter's message naming the unknown telegram.
        assertTrue(dialogs.toString(), dialogs.get(1).contains("order.xls"));
        assertTrue(dialogs.toString(), dialogs.get(1).contains("NoSuchTelegram"));
        // The WSDL folder is created before conversion, so it exists, but the failure leaves it
        // empty.
        assertEquals(0, file("blanco.wsdl").list().length);
    }
}
