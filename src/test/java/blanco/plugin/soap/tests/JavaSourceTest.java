package blanco.plugin.soap.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WSDL/XSDからJavaソースコードを生成 (Java版). */
public class JavaSourceTest extends EditorTestSupport {
    static final String ITEM_XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " targetNamespace=\"http://www.example.com/shop\"><xsd:complexType name=\"Item\">"
            + "<xsd:sequence><xsd:element name=\"name\" type=\"xsd:string\"/>"
            + "<xsd:element name=\"price\" type=\"xsd:decimal\"/></xsd:sequence>"
            + "</xsd:complexType></xsd:schema>";

    @Test
    public void xsdGivesValueObjectCastorMappingTemplateAndTest() throws Exception {
        open("");
        write("blanco.wsdl/Item.xsd", ITEM_XSD);
        click(button("WSDL/XSDからJavaソースコードを生成", 0));
        assertEquals("[]", dialogs.toString());
        final String item = read("blanco/main/com/example/shop/Item.java");
        assertTrue(item, item.contains("package com.example.shop;"));
        assertTrue(item, item.contains("private java.math.BigDecimal price;"));
        assertTrue(item, item.contains("getName()"));
        assertEquals(0, javac("blanco/main"));
        assertTrue(read("tmp/soap/xsd/Item.castorxml").contains("<class name=\"com.example.shop.Item\">"));
        assertTrue(read("tmp/soap/xsd/Item.templatexml").contains("<price>1</price>"));
        assertTrue(read("blanco/test/com/example/shop/ItemCastorTest.java").contains("Unmarshaller"));
    }

    @Test
    public void invalidXsdOrMissingWsdlDirStopsWithWarning() throws Exception {
        open("");
        click(button("WSDL/XSDからJavaソースコードを生成", 0));
        assertTrue(dialogs.toString(), dialogs.get(0).contains("WSDLメタディレクトリ (blanco.wsdl) が存在しません"));

        write("blanco.wsdl/Bad.xsd", ITEM_XSD.replace("xsd:decimal", "xsd:decimel"));
        click(button("WSDL/XSDからJavaソースコードを生成", 0));
        assertTrue(dialogs.toString(), dialogs.get(1).contains("ファイル[Bad.xsd]"));
        assertFalse(file("blanco/main/com").exists());
    }
}
