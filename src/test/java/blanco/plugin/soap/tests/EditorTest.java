/*
 * Checks the settings form. Attributes of the settings file appear in the combos and checkboxes,
 * and edits are written back on focus loss and save. Missing attributes or an empty file keep the
 * form defaults. A new meta file is copied from the template, and an empty meta directory name is
 * refused before anything is created.
 */
package blanco.plugin.soap.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.junit.Test;

import blanco.plugin.soap.BlancoSOAPPlugin;

/** The settings form, and a new meta file from the template. */
public class EditorTest extends EditorTestSupport {
    @Test
    public void settingsLoadIntoFormAndSaveBackToFile() throws Exception {
        open("<blanco><target><blancosoap metawsdldir=\"meta/wsdl2\" blancowsdldir=\"out.wsdl\""
                + " dotnetsdkdir=\"/opt/sdk\" generatexsdelementdeclaration=\"true\""
                + " generatedotnetwsdlexe=\"false\"/></target></blanco>");
        assertEquals("meta/wsdl2", combo(0).getText());
        assertEquals("out.wsdl", combo(1).getText());
        assertEquals("/opt/sdk", combo(2).getText());
        assertTrue(button("要素宣言を生成", 0).getSelection());
        assertFalse(button("wsdl.exeを起動", 0).getSelection());

        // type sends FocusOut, so the editor writes the form into the document. That makes the
        // editor dirty, and doSave then writes the file.
        type(combo(1), "gen.wsdl");
        assertTrue(editor.isDirty());
        editor.doSave(null);
        final String saved = read("blancosoap.blancofw");
        assertTrue(saved, saved.contains("blancowsdldir=\"gen.wsdl\""));
        // Attributes that were not edited must survive the round trip through the DOM.
        assertTrue(saved, saved.contains("metawsdldir=\"meta/wsdl2\""));
        assertTrue(saved, saved.contains("generatexsdelementdeclaration=\"true\""));
    }

    @Test
    public void missingSettingsKeepTheFormDefaults() throws Exception {
        open("<blanco><target><blancosoap metawsdldir=\"meta/x\"/></target></blanco>");
        assertEquals("meta/x", combo(0).getText());
        assertEquals("blanco.wsdl", combo(1).getText());
        // The next open creates a new project, so the empty-file case does not see the earlier
        // settings.
        close();
        open("");
        assertEquals("meta/soap/wsdl", combo(0).getText());
        assertEquals("blanco.wsdl", combo(1).getText());
    }

    @Test
    public void newMetaFileIsCopiedFromTheTemplate() throws Exception {
        open("");
        // The input dialog for the new file name is answered with this text when the button below
        // opens it.
        inputAnswer = "order.xls";
        click(button("電文処理定義書・電文定義書 新規作成", 0));
        final File created = file("meta/soap/wsdl/order.xls");
        assertTrue(created.isFile());
        // The new file must be a byte-for-byte copy of the template in the plug-in root.
        assertArrayEquals(Files.readAllBytes(new File(BlancoSOAPPlugin.getPluginRoot().getPath(),
                "meta/template/blancoWsdlTemplate.xls").toPath()), Files.readAllBytes(created.toPath()));
        assertTrue(dialogs.toString(), dialogs.get(0).startsWith("メタディレクトリの作成"));
        assertTrue(dialogs.toString(), dialogs.get(1).contains("[order.xls]"));
    }

    @Test
    public void emptyMetaDirIsRefusedBeforeAnythingIsMade() throws Exception {
        open("");
        combo(0).setText("");
        click(button("電文処理定義書・電文定義書 新規作成", 0));
        assertTrue(dialogs.toString(), dialogs.get(0).contains("メタディレクトリ名を指定してください"));

        click(button("電文定義書・電文処理定義書からWSDLおよびXSDを生成", 0));
        assertTrue(dialogs.toString(), dialogs.get(1).startsWith("必須項目への入力が足りません"));
        // The empty field is highlighted yellow, and the missing meta folder shows that neither
        // button created anything.
        assertEquals(combo(0).getDisplay().getSystemColor(SWT.COLOR_YELLOW), combo(0).getBackground());
        assertFalse(file("meta").exists());
    }
}
