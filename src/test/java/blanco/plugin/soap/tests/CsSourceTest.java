/*
 * Tests the editor's C#.NET generation on the WSDL/XSD produced from the order workbook. The first
 * test uses the editor's own generator: it checks the server, client and asmx output and compiles
 * both source trees with Mono's mcs. The second goes through wsdl.exe from a configured SDK
 * directory, and also checks the warning when that directory does not exist. Both need mcs and a
 * Mono install at /usr/lib/mono/4.5 on the test machine.
 */
package blanco.plugin.soap.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** WSDL/XSDからC#.NETソースコードを生成, on the generated WSDL/XSD. */
public class CsSourceTest extends EditorTestSupport {
    /**
     * Compiles every .cs file below path into tmp/<path>.dll, referencing the web services and XML
     * assemblies. It returns mcs's exit code, where 0 means success, and the compiler output is
     * printed only on failure.
     */
    private int mcs(final String path) throws Exception {
        final List<String> command = new ArrayList<String>(Arrays.asList("mcs", "-t:library",
                "-out:" + file("tmp/" + path + ".dll"), "-r:System.Web.Services", "-r:System.Xml"));
        command.addAll(files(path, ".cs"));
        return run(command);
    }

    @Test
    public void wsdlGivesServerClientTypesAndAsmx() throws Exception {
        open("");
        generateOrderWsdl();
        click(button("WSDL/XSDからC#.NETソースコードを生成", 0));
        // "[]" means no dialog opened during the click, which is how a successful run is
        // recognised.
        assertEquals("[]", dialogs.toString());
        final String server = read("blanco.cs/main/com/example/order/PlaceOrderService.cs");
        assertTrue(server, server.contains("[WebMethod"));
        assertTrue(server, server.contains("PlaceOrder("));
        assertTrue(read("blanco.cs.client/main/com/example/order/PlaceOrderService.cs")
                .contains("SoapHttpClientProtocol"));
        assertTrue(read("blanco.cs/main/com/example/order/OrderRequest.cs").contains("quantity"));
        assertTrue(read("blanco.asmx/PlaceOrderService.asmx").contains(
                "Class=\"com.example.order.PlaceOrderService\""));
        assertEquals(0, mcs("blanco.cs"));
        assertEquals(0, mcs("blanco.cs.client"));
    }

    @Test
    public void wsdlExeOfTheSdkDirWritesServerAndClient() throws Exception {
        open("");
        generateOrderWsdl();
        // Combo 2 is the .NET SDK directory field.
        combo(2).setText("/usr/lib/mono/4.5");
        button("wsdl.exeを起動", 0).setSelection(true);
        click(button("WSDL/XSDからC#.NETソースコードを生成", 0));
        assertEquals("[]", dialogs.toString());
        assertTrue(read("blanco.cs/PlaceOrder.cs").contains("System.Web.Services.WebService"));
        assertTrue(read("blanco.cs.client/PlaceOrder.cs").contains("SoapHttpClientProtocol"));

        combo(2).setText("/nonexistent/sdk");
        click(button("WSDL/XSDからC#.NETソースコードを生成", 0));
        // dialogs was empty before this click, so the warning about wsdl.exe is at index 0.
        assertTrue(dialogs.toString(), dialogs.get(0).contains("wsdl.exe"));
    }
}
