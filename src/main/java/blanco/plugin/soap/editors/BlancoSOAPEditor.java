/*
 * Builds a two-column SWT form for blancoSOAP settings in an Eclipse editor and wires its buttons
 * to two kinds of work. One button creates a meta spreadsheet from a plugin template. Four buttons
 * run generators: WSDL/XSD from the meta directory, and Java, TERASOLUNA Java and C# sources from
 * the WSDL directory. The widget fields are the shared state: createPartControl assigns them, the
 * listeners read them at click time, and the load and save methods copy them to and from a
 * blanco/target/blancosoap DOM element. Every generator button first passes checkInputField, and
 * the load and save methods need createPartControl to have run, since they dereference those
 * fields.
 */
package blanco.plugin.soap.editors;

import blanco.commons.util.BlancoNameUtil;
import blanco.commons.util.BlancoXmlUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.actions.BlancoSOAPGenerateAction;
import blanco.plugin.soap.actions.BlancoXsd2CsSourceGenerateAction;
import blanco.plugin.soap.actions.BlancoXsd2JavaSourceGenerateAction;
import blanco.plugin.soap.actions.BlancoXsd2TerasolunaSourceGenerateAction;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.dom.DOMResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * blancoSOAP 設定ファイルを設定するエディタクラス。
 * 
 * @version 1.0.9
 */
public class BlancoSOAPEditor extends AbstractBlancoSOAPEditor {
    /** このエディタのコンポジットコンテナ。 */
    private Composite top = null;

    /** meta ディレクトリ配下の電文処理定義書・電文定義書を示す文字列。 */
    public static final String BLANCO_META_FILE_TELEGRAM = "電文処理定義書・電文定義書";

    /** blancoSOAP タイトルラベル。 */
    private Label labelBlancoSOAPTitle = null;

    /** blancoSOAP 設定ID。 */
    private Label labelBlancoSOAPSettingId = null;

    /** blancoSOAP 設定ID テキスト入力フィールド。 */
    private Text textBlancoSOAPSettingId = null;

    /** 電文処理定義書・電文定義書ディレクトリ設定。 */
    private Combo comboMetaWsdlDir = null;

    /** 電文処理定義書・電文定義書ひな形ファイル作成ボタン。 */
    private Button buttonCreateMetaWsdlFile = null;

    /** WSDL, XSD 出力ボタン。 */
    private Button buttonExecuteWsdl = null;

    /** WSDL, XSD 出力。 XSD に要素宣言を設定する。 */
    private Button checkBoxGenerateXsdElementDeclaration = null;

    /** WSDL 出力先ディレクトリ設定。 */
    private Combo comboBlancoWsdlDir = null;

    /** XSD2Java ソースコード生成ボタン。 */
    private Button buttonExecuteXsd2JavaSource = null;

    /** XSD2Java (TERASOLUNA 版) ソースコード生成ボタン。 */
    private Button buttonExecuteXsd2TerasolunaSource = null;

    /** Microsoft .NET SDK 用 wsdl 起動オプション。 */
    private Button checkBoxGenerateDotNetWsdlExe = null;

    /** Microsoft .NET SDK 用ディレクトリ。 */
    private Combo comboDotNetSdkDir = null;

    /** WSDL, XSD から C#.NET ソースコードを生成するボタン。 */
    private Button buttonExecuteXsd2CsSource = null;

    /**
     * コンストラクタ。
     */
    public BlancoSOAPEditor() {
    }

    /**
     * エディタのコントロールを作成する。
     * 
     * @param parent
     *            親コンテナ。
     */
    public void createPartControl(final Composite parent) {
        // The editor draws directly into the parent it is given rather than into a child
        // composite, so the size and layout below change the container passed in, and every later
        // widget is a direct child of it.
        this.top = parent;

        top.setSize(new Point(1000, 400));
        // With two columns, children fill cells left to right and wrap after every second one. For
        // example, the blank label and the title form row one, the next two blank labels form an
        // empty row two, and the 設定ID label and its text field form row three. Each blank Label in
        // this method is a spacer that keeps a label-control pair aligned, so adding or removing
        // one shifts every later widget into the other column.
        final GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        top.setLayout(layout);

        new Label(top, SWT.NONE).setText("");

        this.labelBlancoSOAPTitle = new Label(
                top, SWT.NONE);
        labelBlancoSOAPTitle.setText("blancoSOAP 設定ファイル エディタ (1.0.9)");

        new Label(top, SWT.NONE).setText("");

        new Label(top, SWT.NONE).setText("");
        this.labelBlancoSOAPSettingId = new Label(
                top, SWT.NONE);
        labelBlancoSOAPSettingId.setText("設定ID");
        this.textBlancoSOAPSettingId = new Text(
                top, SWT.BORDER);
        // The setting ID is fixed and read-only. saveToTextEditorInternal does not write it and no
        // focus-lost handler is attached to it, so it is for display only.
        textBlancoSOAPSettingId.setText("blancoSOAP");
        textBlancoSOAPSettingId.setEditable(false);

        new Label(top, SWT.NONE).setText("");

        new Label(top, SWT.NONE).setText("");

        new Label(top, SWT.NONE).setText("");

        new Label(top, SWT.NONE).setText("電文処理定義・電文定義セクション");
        final Label labelMetaWsdlDir = new Label(top,
                SWT.NONE);
        labelMetaWsdlDir.setText("メタディレクトリ");
        // Without SWT.READ_ONLY the combo is editable, so the selected default 'meta/soap/wsdl'
        // can be replaced by any typed path. The handlers resolve that path against the project of
        // the edited file.
        this.comboMetaWsdlDir = new Combo(top, SWT.NONE);
        comboMetaWsdlDir.add("meta/soap/wsdl");
        comboMetaWsdlDir.select(0);

        new Label(top, SWT.NONE).setText("");

        this.buttonCreateMetaWsdlFile = new Button(
                top, SWT.NONE);
        // The button text is the shared constant followed by ' 新規作成', and the same constant
        // prefixes the titles of the dialogs this handler opens.
        buttonCreateMetaWsdlFile.setText(BLANCO_META_FILE_TELEGRAM
                + " 新規作成");
        buttonCreateMetaWsdlFile
                .addSelectionListener(new SelectionAdapter() {
                    // Works in three stages, and a failure at any stage ends the handler. First it
                    // checks that the meta directory name is non-empty, then it makes sure that
                    // folder exists, then it asks for a file name and copies the template into the
                    // folder.
                    public void widgetSelected(final SelectionEvent e) {
                        // ダイアログを表示してメタファイル名を入力させる。
                        // 保存と検索のためメタディレクトリ名は必須項目。
                        saveToTextEditor();

                        // This handler tests the combo itself instead of calling checkInputField.
                        // The field is therefore not highlighted in yellow here; only the warning
                        // dialog appears.
                        if (comboMetaWsdlDir.getText().length() == 0) {
                            MessageDialog.openWarning(top.getShell(),
                                    BLANCO_META_FILE_TELEGRAM + " 新規作成",
                                    "メタディレクトリ名を指定してください。\n"
                                            + "※メタディレクトリ名の一般的な設定値は 'meta/soap/wsdl' です。");
                            return;
                        }

                        // The cast assumes the editor was opened on a workspace file. That file is
                        // used only to reach its project and the folders under it.
                        final IFileEditorInput input = (IFileEditorInput) getEditorInput();
                        try {
                            // メタディレクトリが存在しなければ作成する。
                            if (!BlancoSOAPPluginUtil.findFolder(
                                    input.getFile(), getProgressMonitor(),
                                    comboMetaWsdlDir.getText()).exists()) {
                                // The folder is created only when findFolder reports it missing,
                                // and the information dialog appears only on the click that
                                // actually creates it.
                                BlancoSOAPPluginUtil.createFolder(
                                        input.getFile(), getProgressMonitor(),
                                        comboMetaWsdlDir.getText());
                                MessageDialog
                                        .openInformation(
                                                top.getShell(),
                                                "メタディレクトリの作成",
                                                "メタディレクトリ ["
                                                        + comboMetaWsdlDir
                                                                .getText()
                                                        + "] を新規に作成しました。\n"
                                                        + "※初回にのみ必要な動作です。");
                            }

                            if (!BlancoSOAPPluginUtil.findFolder(
                                    input.getFile(), getProgressMonitor(),
                                    comboMetaWsdlDir.getText()).exists()) {
                                BlancoSOAPPluginUtil.createFolder(
                                        input.getFile(), getProgressMonitor(),
                                        comboMetaWsdlDir.getText());
                            }

                        } catch (CoreException e3) {
                            // A CoreException from findFolder or createFolder ends the handler
                            // before the name dialog opens, so no file is attempted in a folder
                            // that could not be made.
                            MessageDialog.openWarning(top.getShell(),
                                    BLANCO_META_FILE_TELEGRAM + " 新規作成",
                                    "メタディレクトリ作成に失敗しました。処理中断します。:"
                                            + e3.toString());
                            e3.printStackTrace();
                            return;
                        }

                        try {
                            // メタファイル名を設定させる。デフォルトでファイル名を設定しておく。
                            // プラグインのURLを取得しておく。
                            final URL localURL = BlancoSOAPPlugin
                                    .getPluginRoot();
                            // The dialog starts with the suggested name blancoWsdlMeta.xls. JFace
                            // runs the validator as the text changes and keeps OK disabled while
                            // it returns a non-null message, so any accepted value has passed all
                            // three checks.
                            final InputDialog inputDialog = new InputDialog(
                                    top.getShell(),
                                    BLANCO_META_FILE_TELEGRAM + " 新規作成",
                                    BLANCO_META_FILE_TELEGRAM + "(メタファイル)"
                                            + "をメタディレクトリ["
                                            + comboMetaWsdlDir.getText() + "]に作成します。"
                                            + BLANCO_META_FILE_TELEGRAM
                                            + "の新規ファイル名を入力してください。",
                                    "blancoWsdlMeta" + ".xls",
                                    new IInputValidator() {
                                        // 入力値が OK か判断する。
                                        // 詳細は IInputValidator のソース参照
                                        // 入力値がファイル名として有効な値か判定。
                                        // 拡張子、禁則文字がファイル名にふくまれていないか、既存ファイルが無いか。

                                        public String isValid(
                                                final String newText) {
                                            // The suffix test is case-sensitive: 'meta.xls'
                                            // passes, while 'meta.XLS' and 'meta.xlsx' are both
                                            // rejected with this message.
                                            if (!newText.endsWith(".xls")) {
                                                return "ファイル名は .xlsで終了するように指定してください。";
                                            }

                                            // BlancoNameUtil supplies both the test and the list
                                            // of characters shown in the message, so the text
                                            // stays in step with the check.
                                            if (!BlancoNameUtil
                                                    .isValidFileName(newText)) {
                                                return "ファイル名には "
                                                        + BlancoNameUtil
                                                                .invalidFileNameChar()
                                                        + " は利用しないでください。";
                                            }
                                            // The file is resolved the same way as the target file
                                            // after the dialog, from the project folder named by
                                            // the combo plus the typed name. A name that already
                                            // exists is therefore caught before OK can be pressed.
                                            final IFile newFileMeta = input
                                                    .getFile()
                                                    .getProject()
                                                    .getFolder(
                                                            comboMetaWsdlDir
                                                                    .getText())
                                                    .getFile(newText);
                                            if (newFileMeta.exists()) {
                                                return "指定のファイルは既に存在しています。別のファイル名を指定してください。";
                                            }
                                            return null; // OK
                                        }
                                    });
                            // Cancel ends the handler without creating a file, although the meta
                            // folder may already have been created above.
                            if (inputDialog.open() == InputDialog.CANCEL) {
                                // キャンセル処理
                                inputDialog.close();
                                return;
                            }
                            // getValue returns the text as it stood when OK was pressed, which the
                            // validator has already accepted.
                            final String newMetaFilename = inputDialog
                                    .getValue();
                            inputDialog.close();
                            // 電文処理定義書・電文定義書ファイルを生成する。
                            final InputStream inStream = new FileInputStream(
                                    localURL.getPath()
                                            + "/meta/template/blancoWsdlTemplate"
                                            + ".xls");

                            // The stream opened just above reads the template from the plugin
                            // root. For a root path of /p/plugin the template is
                            // /p/plugin/meta/template/blancoWsdlTemplate.xls, and if it is
                            // missing, FileNotFoundException, an IOException, goes to the last
                            // catch.
                            final IFile newFileMeta = input.getFile()
                                    .getProject().getFolder(
                                            comboMetaWsdlDir.getText()).getFile(
                                            newMetaFilename);
                            // The true argument is the force flag of IFile.create, and the
                            // template bytes become the new file's contents. A CoreException
                            // raised here goes to the first catch below.
                            newFileMeta.create(inStream, true,
                                    getProgressMonitor());
                            inStream.close();

                            // This dialog appears only after create returns normally. It names
                            // both the file and the folder so the user knows what to edit next.
                            MessageDialog.openInformation(top.getShell(),
                                    BLANCO_META_FILE_TELEGRAM + " 新規作成",
                                    BLANCO_META_FILE_TELEGRAM + "(メタファイル"
                                            + " [" + newMetaFilename
                                            + "] をメタディレクトリ["
                                            + comboMetaWsdlDir.getText() + "]"
                                            + "に新規作成しました。\n"
                                            + "このファイルを編集して、電文処理定義・電文定義"
                                            + " 関連情報を設定してください。");
                        } catch (CoreException e1) {
                            // A CoreException from create is shown in a dialog, as the
                            // IOException branch does.
                            MessageDialog.openWarning(top.getShell(),
                                    "メタファイル", "メタファイルの作成に失敗しました。:"
                                            + e1.toString());
                            e1.printStackTrace();
                            return;
                        } catch (IOException e2) {
                            // This branch covers opening the template stream and closing it.
                            // Nothing follows the catch, so reaching it also ends the handler.
                            MessageDialog.openWarning(top.getShell(),
                                    "メタファイル", "メタファイルのコピーに失敗しました。:"
                                            + e2.toString());
                            e2.printStackTrace();
                        }
                    }
                });

        new Label(top, SWT.NONE).setText("");
        this.buttonExecuteWsdl = new Button(top, SWT.NONE);
        buttonExecuteWsdl
                .setText("電文定義書・電文処理定義書からWSDLおよびXSDを生成");
        buttonExecuteWsdl.addSelectionListener(new SelectionAdapter() {
            // Generates WSDL and XSD from the meta directory. The button stays disabled while the
            // work runs, and the finally block re-enables it on every exit, including early
            // returns and exceptions.
            public void widgetSelected(final SelectionEvent e) {
                // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                if (checkInputField() == false) {
                    return;
                }

                try {
                    // The check is repeated after the button is disabled. A false result returns
                    // from inside the try, so the finally block still re-enables the button.
                    buttonExecuteWsdl.setEnabled(false);

                    // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                    if (checkInputField() == false) {
                        return;
                    }

                    final IFileEditorInput input = (IFileEditorInput) getEditorInput();

                    // メタディレクトリがあるかチェックする。
                    if (!input.getFile().getProject().getFolder(
                            comboMetaWsdlDir.getText()).exists()) {
                        // Unlike the create handler, this one never creates the meta directory; a
                        // missing folder only produces a warning and ends the run.
                        MessageDialog.openWarning(top.getShell(),
                                "ソースコード生成", "メタディレクトリ ("
                                        + comboMetaWsdlDir.getText()
                                        + ") が存在しません。処理を中断します。");
                        return;
                    }

                    // The meta directory, the WSDL directory and the element-declaration check box
                    // are all read at click time. Apart from the emptiness check and the existence
                    // check above, the combo texts are not validated here.
                    BlancoSOAPGenerateAction.processBlancoSOAP(input.getFile(),
                            top.getShell(), getProgressMonitor(),
                            comboMetaWsdlDir.getText(), comboBlancoWsdlDir
                                    .getText(),
                            checkBoxGenerateXsdElementDeclaration
                            .getSelection());

                    // 出力先ディレクトリをリフレッシュする。
                    BlancoSOAPPluginUtil.refreshFolder(
                            input.getFile(), getProgressMonitor(),
                            "blanco");
                    // Together with the call above, these refreshes cover the fixed 'blanco'
                    // folder, the WSDL directory from the combo, the fixed 'tmp' folder and
                    // finally the meta directory. They run only after processBlancoSOAP returns
                    // without throwing.
                    BlancoSOAPPluginUtil.refreshFolder(
                            input.getFile(), getProgressMonitor(),
                            comboBlancoWsdlDir.getText());
                    BlancoSOAPPluginUtil.refreshFolder(
                            input.getFile(), getProgressMonitor(),
                            "tmp");
                    // 電文処理定義書・電文定義書(metadir) ディレクトリをリフレッシュする。
                    BlancoSOAPPluginUtil.refreshFolder(
                            input.getFile(), getProgressMonitor(),
                            comboMetaWsdlDir.getText());

                } catch (final Exception ex) {
                    // Any exception from the existence check, the generator or a refresh lands
                    // here. The trace is printed to the console and also rendered into a string,
                    // so the error dialog shows the exception text followed by the full trace.
                    ex.printStackTrace();
                    final StringWriter writer = new StringWriter();
                    ex.printStackTrace(new PrintWriter(writer));
                    writer.flush();

                    MessageDialog
                            .openError(
                                    top.getShell(),
                                    "ソースコード生成",
                                    "回復不能なエラーが発生."
                                            + ":"
                                            + ex.toString()
                                            + ": "
                                            + writer.toString());
                } finally {
                    buttonExecuteWsdl.setEnabled(true);
                }
            }
        });

        new Label(top, SWT.NONE).setText("");
        // The group fills the right cell of its row and holds one check box in a FillLayout. The
        // WSDL button reads that check box, and it is saved as generatexsdelementdeclaration.
        final Group group = new Group(top, SWT.NONE);
        group.setLayout(new FillLayout());
        group.setText("XSD (XML Schema) 生成オプション");
        this.checkBoxGenerateXsdElementDeclaration = new Button(group,
                SWT.CHECK);
        checkBoxGenerateXsdElementDeclaration.setText("要素宣言を生成");
        // False is the value that remains when the settings have no generatexsdelementdeclaration
        // attribute, because loading leaves the check box unchanged in that case.
        checkBoxGenerateXsdElementDeclaration.setSelection(false);

        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("WSDL/XSDセクション");
        new Label(top, SWT.NONE).setText("メタディレクトリ");
        // This combo is passed as the output directory to processBlancoSOAP. It is also the folder
        // the three source generators require to exist and read from.
        this.comboBlancoWsdlDir = new Combo(top, SWT.NONE);
        comboBlancoWsdlDir.add("blanco.wsdl");
        comboBlancoWsdlDir.select(0);

        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("ソースコード生成セクション (Java版)");
        new Label(top, SWT.NONE).setText("");

        this.buttonExecuteXsd2JavaSource = new Button(top, SWT.NONE);
        this.buttonExecuteXsd2JavaSource.setText("WSDL/XSDからJavaソースコードを生成");
        this.buttonExecuteXsd2JavaSource
                .addSelectionListener(new SelectionAdapter() {
                    // Same shape as the WSDL handler, except that the folder required to exist is
                    // the WSDL directory. checkInputField still demands a non-empty meta directory
                    // first.
                    public void widgetSelected(final SelectionEvent e) {
                        // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                        if (checkInputField() == false) {
                            return;
                        }

                        try {
                            buttonExecuteXsd2JavaSource.setEnabled(false);

                            // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                            if (checkInputField() == false) {
                                return;
                            }

                            final IFileEditorInput input = (IFileEditorInput) getEditorInput();

                            if (!input.getFile().getProject().getFolder(
                                    comboBlancoWsdlDir.getText()).exists()) {
                                MessageDialog.openWarning(top.getShell(),
                                        "ソースコード生成", "WSDLメタディレクトリ ("
                                                + comboBlancoWsdlDir.getText()
                                                + ") が存在しません。処理を中断します。");
                                return;
                            }

                            // Only the WSDL directory is passed. The refreshes after it cover
                            // 'blanco', 'tmp' and the WSDL directory, but not the meta directory.
                            BlancoXsd2JavaSourceGenerateAction.process(input
                                    .getFile(), top.getShell(),
                                    getProgressMonitor(),
                                    comboBlancoWsdlDir.getText());

                            // 出力先ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "blanco");
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "tmp");
                            // WSDL ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    comboBlancoWsdlDir.getText());

                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            final StringWriter writer = new StringWriter();
                            ex.printStackTrace(new PrintWriter(writer));
                            writer.flush();

                            MessageDialog
                                    .openError(
                                            top.getShell(),
                                            "ソースコード生成",
                                            "回復不能なエラーが発生."
                                                    + ":"
                                                    + ex.toString()
                                                    + ": "
                                                    + writer.toString());
                        } finally {
                            buttonExecuteXsd2JavaSource.setEnabled(true);
                        }
                    }
                });

        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE)
                .setText("ソースコード生成セクション (TERASOLUNA Rich版)");
        new Label(top, SWT.NONE).setText("");

        this.buttonExecuteXsd2TerasolunaSource = new Button(top,
                SWT.NONE);
        this.buttonExecuteXsd2TerasolunaSource
                .setText("WSDL/XSDからJavaソースコードを生成");
        this.buttonExecuteXsd2TerasolunaSource
                .addSelectionListener(new SelectionAdapter() {
                    // Matches the Java handler step for step; only the generator it calls and the
                    // button it disables and re-enables differ.
                    public void widgetSelected(final SelectionEvent e) {
                        // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                        if (checkInputField() == false) {
                            return;
                        }

                        try {
                            buttonExecuteXsd2TerasolunaSource.setEnabled(false);

                            // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                            if (checkInputField() == false) {
                                return;
                            }

                            final IFileEditorInput input = (IFileEditorInput) getEditorInput();

                            if (!input.getFile().getProject().getFolder(
                                    comboBlancoWsdlDir.getText()).exists()) {
                                MessageDialog.openWarning(top.getShell(),
                                        "ソースコード生成", "WSDLメタディレクトリ ("
                                                + comboBlancoWsdlDir.getText()
                                                + ") が存在しません。処理を中断します。");
                                return;
                            }

                            BlancoXsd2TerasolunaSourceGenerateAction.process(
                                    input.getFile(), top.getShell(),
                                    getProgressMonitor(),
                                    comboBlancoWsdlDir.getText());

                            // 出力先ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "blanco");
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "tmp");
                            // WSDL ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    comboBlancoWsdlDir.getText());

                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            final StringWriter writer = new StringWriter();
                            ex.printStackTrace(new PrintWriter(writer));
                            writer.flush();

                            MessageDialog
                                    .openError(
                                            top.getShell(),
                                            "ソースコード生成",
                                            "回復不能なエラーが発生."
                                                    + ":"
                                                    + ex.toString()
                                                    + ": "
                                                    + writer.toString());
                        } finally {
                            buttonExecuteXsd2TerasolunaSource.setEnabled(true);
                        }
                    }
                });

        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE).setText(
                "ソースコード生成セクション (C#.NET版)");
        new Label(top, SWT.NONE).setText("");
        final Group dotNetGroup = new Group(top, SWT.NONE);
        dotNetGroup.setLayout(new FillLayout());
        dotNetGroup.setText(".NET Framework SDK 実行オプション");
        // Both listener methods apply the same rule, so the SDK combo is enabled exactly while
        // this box is checked, whether the change came from a click or a default selection.
        this.checkBoxGenerateDotNetWsdlExe = new Button(dotNetGroup,
                SWT.CHECK);
        checkBoxGenerateDotNetWsdlExe.setText("wsdl.exeを起動");
        checkBoxGenerateDotNetWsdlExe.setSelection(false);
        checkBoxGenerateDotNetWsdlExe
                .addSelectionListener(new SelectionListener() {

                    public void widgetSelected(final SelectionEvent e) {
                        // comboDotNetSdkDir is assigned further down in this method. That order
                        // works because the listener only runs when the user changes the box,
                        // which happens after createPartControl has returned.
                        comboDotNetSdkDir
                                .setEnabled(checkBoxGenerateDotNetWsdlExe
                                        .getSelection());
                    }

                    public void widgetDefaultSelected(final SelectionEvent e) {
                        comboDotNetSdkDir
                                .setEnabled(checkBoxGenerateDotNetWsdlExe
                                        .getSelection());
                    }
                });

        new Label(top, SWT.NONE).setText("SDK ディレクトリ");
        this.comboDotNetSdkDir = new Combo(top, SWT.NONE);
        // The SDK path is a selectable suggestion that the user can overwrite. The combo starts
        // disabled to match the unchecked box, but its text is still saved and passed to the C#
        // generator.
        comboDotNetSdkDir.add("C:\\Program Files\\Microsoft.NET\\SDK\\v1.1");
        comboDotNetSdkDir.select(0);
        comboDotNetSdkDir.setEnabled(false);

        new Label(top, SWT.NONE).setText("");

        this.buttonExecuteXsd2CsSource = new Button(top, SWT.NONE);
        this.buttonExecuteXsd2CsSource
                .setText("WSDL/XSDからC#.NETソースコードを生成");
        this.buttonExecuteXsd2CsSource
                .addSelectionListener(new SelectionAdapter() {
                    // Follows the Java handler's steps, but it also forwards the wsdl.exe check
                    // box and the SDK directory text, and it refreshes 'blanco.cs' in place of
                    // 'blanco'.
                    public void widgetSelected(final SelectionEvent e) {
                        // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                        if (checkInputField() == false) {
                            return;
                        }

                        try {
                            buttonExecuteXsd2CsSource.setEnabled(false);

                            // ファイルチェック、ディレクトリチェックが必要な項目があれば行う。
                            if (checkInputField() == false) {
                                return;
                            }

                            final IFileEditorInput input = (IFileEditorInput) getEditorInput();

                            if (!input.getFile().getProject().getFolder(
                                    comboBlancoWsdlDir.getText()).exists()) {
                                MessageDialog.openWarning(top.getShell(),
                                        "ソースコード生成", "WSDLメタディレクトリ ("
                                                + comboBlancoWsdlDir.getText()
                                                + ") が存在しません。処理を中断します。");
                                return;
                            }

                            // The SDK directory text is passed even when the check box is off; the
                            // generator receives the flag next to it.
                            BlancoXsd2CsSourceGenerateAction.process(input
                                    .getFile(), top.getShell(),
                                    getProgressMonitor(),
                                    comboBlancoWsdlDir.getText(),
                                    checkBoxGenerateDotNetWsdlExe
                                            .getSelection(), comboDotNetSdkDir
                                            .getText());

                            // 出力先ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "blanco.cs");
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    "tmp");
                            // WSDL ディレクトリをリフレッシュする。
                            BlancoSOAPPluginUtil.refreshFolder(
                                    input.getFile(), getProgressMonitor(),
                                    comboBlancoWsdlDir.getText());

                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            final StringWriter writer = new StringWriter();
                            ex.printStackTrace(new PrintWriter(writer));
                            writer.flush();

                            MessageDialog
                                    .openError(
                                            top.getShell(),
                                            "ソースコード生成",
                                            "回復不能なエラーが発生."
                                                    + ":"
                                                    + ex.toString()
                                                    + ": "
                                                    + writer.toString());
                        } finally {
                            buttonExecuteXsd2CsSource.setEnabled(true);
                        }
                    }
                });

        // 注意書き
        new Label(top, SWT.NONE).setText("");
        // The two notes take the right-hand cells of the last two rows, each paired with a blank
        // spacer on the left.
        new Label(top, SWT.NONE)
                .setText("※各々の設定値は blancosoap.blancofwファイルに平文で格納されます。");
        new Label(top, SWT.NONE).setText("");
        new Label(top, SWT.NONE)
                .setText("※メタディレクトリは通常変更せずに利用します。");

        // 読み込み処理
        loadFromTextEditor();

        // フォーカス喪失ハンドラを設定する。
        setFocusLostHandler(comboMetaWsdlDir);
        // The settings are loaded only after every control field exists. Together with the meta
        // directory combo above, these handlers cover exactly the five controls that
        // saveToTextEditorInternal writes.
        setFocusLostHandler(checkBoxGenerateXsdElementDeclaration);

        setFocusLostHandler(comboBlancoWsdlDir);

        setFocusLostHandler(checkBoxGenerateDotNetWsdlExe);
        setFocusLostHandler(comboDotNetSdkDir);
    }

    /**
     * 
     * XMLDOMのデータをコントロールに設定する。
     * 
     * @param argResult
     *            XML DOM Node
     */
    protected void loadFromTextEditorInternal(final DOMResult argResult) {
        // Only a Document result is read; any other kind of node leaves every control unchanged.
        final Node rootNode = argResult.getNode();
        if (rootNode instanceof Document) {
            final Document rootDocument = (Document) rootNode;

            // When the element is absent, the early return keeps the defaults from
            // createPartControl. For example, settings without it leave 'meta/soap/wsdl',
            // 'blanco.wsdl' and both unchecked boxes in place.
            final Element elementBlancoSoap = BlancoXmlUtil.getElement(
                    rootDocument, "blanco/target/blancosoap");
            if (elementBlancoSoap == null) {
                // 何もしない。
                return;
            }
            // Each attribute is applied only when present, so a missing one keeps the current
            // control value. A present but empty metawsdldir does blank the combo, and
            // checkInputField then rejects it.
            if (elementBlancoSoap.hasAttribute("metawsdldir")) {
                comboMetaWsdlDir.setText(elementBlancoSoap
                        .getAttribute("metawsdldir"));
            }
            if (elementBlancoSoap.hasAttribute("blancowsdldir")) {
                comboBlancoWsdlDir.setText(elementBlancoSoap
                        .getAttribute("blancowsdldir"));
            }
            if (elementBlancoSoap.hasAttribute("dotnetsdkdir")) {
                comboDotNetSdkDir.setText(elementBlancoSoap
                        .getAttribute("dotnetsdkdir"));
            }
            // Booleans are case-sensitive string matches. 'true' selects the box, while 'TRUE',
            // 'yes' or an empty value clears it, which agrees with the literal 'true' and 'false'
            // that the save method writes.
            if (elementBlancoSoap.hasAttribute("generatexsdelementdeclaration")) {
                checkBoxGenerateXsdElementDeclaration
                        .setSelection(elementBlancoSoap.getAttribute(
                                "generatexsdelementdeclaration").equals("true"));
            }
            if (elementBlancoSoap.hasAttribute("generatedotnetwsdlexe")) {
                checkBoxGenerateDotNetWsdlExe.setSelection(elementBlancoSoap
                        .getAttribute("generatedotnetwsdlexe").equals("true"));
            }
        }
    }

    /**
     * コントロールの値をXMLDOM文書に設定する。
     * 
     * @return XML DOM Document 文書。
     */
    protected Document saveToTextEditorInternal() {
        // A new document is built on each call, so the returned tree holds only the
        // blanco/target/blancosoap chain and the five attributes set below.
        final Document document = BlancoXmlUtil.newDocument();

        final Element blanco = document.createElement("blanco");
        document.appendChild(blanco);

        final Element target = document.createElement("target");
        blanco.appendChild(target);

        final Element blancosoap = document.createElement("blancosoap");
        target.appendChild(blancosoap);

        // All five attributes are always written, even as empty strings, so the next load finds
        // each one present. An empty combo is saved as, for example, metawsdldir="".
        blancosoap.setAttribute("metawsdldir", comboMetaWsdlDir.getText());
        blancosoap.setAttribute("blancowsdldir", comboBlancoWsdlDir.getText());
        blancosoap.setAttribute("dotnetsdkdir", comboDotNetSdkDir.getText());

        // The check boxes are written as the literal strings 'true' or 'false', the only forms
        // that loadFromTextEditorInternal recognises as selected or not.
        blancosoap.setAttribute("generatexsdelementdeclaration",
                checkBoxGenerateXsdElementDeclaration.getSelection() ? "true"
                        : "false");
        blancosoap.setAttribute("generatedotnetwsdlexe",
                checkBoxGenerateDotNetWsdlExe.getSelection() ? "true" : "false");

        // The result has the shape <blanco><target><blancosoap .../></target></blanco>, the same
        // path the load method looks up.
        return document;
    }

    /**
     * メタディレクトリ入力欄に値が設定されたかチェックする。
     * 
     * @return 妥当な値が入力された場合には true。 不当な値が入力された場合には false。
     */
    private final boolean checkInputField() {
        // Only the meta directory combo is validated. Every generator button, including those that
        // read only the WSDL directory, is therefore blocked while it is empty.
        boolean isError = false;
        // Only an empty string fails. A value of spaces or a path that does not exist passes, and
        // the handlers' folder existence checks deal with it later.
        if (comboMetaWsdlDir.getText().length() == 0) {
            // A failing field turns yellow and a passing one is reset to the info background, so
            // the highlight clears on the next successful check.
            comboMetaWsdlDir.setBackground(top.getDisplay()
                    .getSystemColor(SWT.COLOR_YELLOW));
            isError = true;
        } else {
            comboMetaWsdlDir.setBackground(top.getDisplay().getSystemColor(
                    SWT.COLOR_INFO_BACKGROUND));
        }

        // The warning opens after the colours are set, so the highlighted field is already visible
        // while the dialog is shown.
        if (isError) {
            MessageDialog.openWarning(top.getShell(), "必須項目への入力が足りません",
                    "必須項目への入力が足りません。\n"
                            + "ハイライト表示されている必須項目に値を入力してください");
        }
        // Returns the inverse of the error flag: true means the caller may continue.
        return !isError;
    }
}
