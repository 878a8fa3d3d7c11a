/*
 * Base for editors that show a blanco XML settings file as a form. The TextEditor document stays
 * the only store. loadFromTextEditor parses the document text into a DOM and hands it to the
 * subclass. saveToTextEditor asks the subclass for a DOM and writes it back as indented UTF-8
 * text, on each registered control's focus loss and before every save, and the document provider
 * then writes the file. Parse and write failures become warning dialogs, and the form keeps its
 * defaults.
 */
package blanco.plugin.soap.editors;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.editors.text.TextEditor;
import org.w3c.dom.Document;

/**
 * blanco 設定ファイル (XML) を、テキストビューの代わりにフォームで編集するエディタの基底クラス。
 * 
 * フォームの値はテキストエディタのドキュメントを経由してファイルに保存される。
 */
public abstract class AbstractBlancoSOAPEditor extends TextEditor {
    /** エディタがフォーカスを受けたときに入力を受け付けるコントロール。 */
    private Control focusControl = null;

    /**
     * ドキュメントの XML を DOM に読み込み、フォームに設定する。 空のドキュメントでは何もせず、フォームは既定値のまま。
     */
    protected void loadFromTextEditor() {
        final String text = getDocument().get();
        // Blank or whitespace-only text skips parsing, which would fail. A new, empty settings
        // file therefore opens silently with the form's defaults.
        if (text.trim().length() == 0) {
            return;
        }
        try {
            final DOMResult result = new DOMResult();
            // An identity Transformer from a StreamSource into a DOMResult parses the text, and
            // the DOM ends up in result.getNode().
            TransformerFactory.newInstance().newTransformer().transform(
                    new StreamSource(new StringReader(text)), result);
            loadFromTextEditorInternal(result);
        } catch (Exception ex) {
            MessageDialog.openWarning(getSite().getShell(), "設定ファイルの読み込み",
                    "設定ファイルを XML として読み込めませんでした。既定値を表示します。:" + ex.toString());
        }
    }

    /**
     * フォームの値を XML にしてドキュメントに書き戻す。 内容が変わったときにだけドキュメントを更新する。
     */
    protected void saveToTextEditor() {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(saveToTextEditorInternal()),
                    new StreamResult(writer));
            final IDocument document = getDocument();
            // The document is set only when the generated XML differs. A focus loss without edits
            // therefore leaves the document, and the editor's dirty state, untouched.
            if (!writer.toString().equals(document.get())) {
                document.set(writer.toString());
            }
        } catch (Exception ex) {
            MessageDialog.openWarning(getSite().getShell(), "設定ファイルの保存",
                    "設定ファイルへの書き込みに失敗しました。:" + ex.toString());
        }
    }

    /**
     * コントロールのフォーカスが外れたときにフォームの値をドキュメントに書き戻す。
     */
    protected void setFocusLostHandler(final Control control) {
        // Only the first control registered becomes the focus target, but every registered control
        // gets the save-on-focus-loss listener.
        if (focusControl == null) {
            focusControl = control;
        }
        control.addFocusListener(new FocusAdapter() {
            public void focusLost(final FocusEvent e) {
                saveToTextEditor();
            }
        });
    }

    /**
     * 保存の前にフォームの値をドキュメントに書き戻す。
     */
    public void doSave(final IProgressMonitor progressMonitor) {
        // The form must be written into the document first, because super.doSave saves the
        // document's current text.
        saveToTextEditor();
        super.doSave(progressMonitor);
    }

    /**
     * テキストビューアが無いため、フォーカスはフォームに設定する。
     */
    public void setFocus() {
        // The disposed check covers calls that arrive after the form's controls are gone.
        if (focusControl != null && !focusControl.isDisposed()) {
            focusControl.setFocus();
        }
    }

    /**
     * テキストビューアが無いため、状態は保存しない。
     */
    public void saveState(final IMemento memento) {
    }

    private IDocument getDocument() {
        return getDocumentProvider().getDocument(getEditorInput());
    }

    /**
     * DOM の値をフォームに設定する。
     */
    protected abstract void loadFromTextEditorInternal(DOMResult argResult);

    /**
     * フォームの値を DOM 文書にする。
     */
    protected abstract Document saveToTextEditorInternal();
}
