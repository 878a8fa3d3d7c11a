package blanco.plugin.soap.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WSDL/XSDからJavaソースコードを生成 (TERASOLUNA Rich版), on the generated WSDL/XSD. */
public class TerasolunaSourceTest extends EditorTestSupport {
    @Test
    public void wsdlGivesBLogicControllerMappingsAndNamespaces() throws Exception {
        open("");
        generateOrderWsdl();
        click(button("WSDL/XSDからJavaソースコードを生成", 1));
        assertEquals("[]", dialogs.toString());
        final String main = "blanco/main/com/example/order/";
        assertTrue(read(main + "OrderRequest.xml").contains("<class name=\"com.example.order.OrderRequest\">"));
        assertTrue(read(main + "OrderResponse.xsd").contains("name=\"accepted\""));
        final String blogic = read(main + "PlaceOrderBLogic.java");
        assertTrue(blogic, blogic.contains(
                "com.example.order.OrderResponse placeOrder(com.example.order.OrderRequest"));
        assertTrue(blogic, blogic.contains("注文する"));
        assertTrue(read(main + "PlaceOrderController.java").contains("PlaceOrderBLogic"));
        assertTrue(read("blanco/main/namespaces.properties").contains(
                "http\\://example.com/order=com.example.order"));
        assertEquals(0, javac("blanco/main"));
    }
}
