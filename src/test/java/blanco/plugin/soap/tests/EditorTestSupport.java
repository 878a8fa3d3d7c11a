/*
 * Base for the UI tests. open makes a new numbered project holding a settings file, opens it in
 * the editor, and takes a snapshot of every control in every shell. button and combo pick controls
 * from that snapshot by order. click presses a button while a repeating timer answers input
 * dialogs, and records and closes message dialogs. Other helpers read and write project files on
 * disk, fill the order workbook from the plug-in template, and run compilers. open must come
 * first, because the other helpers use project and the snapshot.
 */
package blanco.plugin.soap.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;

import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPEditor;

/**
 * Opens blancosoap.blancofw of a new project in the editor, and presses the editor's own
 * buttons, answering and recording the dialogs they open ("title: message").
 */
public abstract class EditorTestSupport {
    /**
     * A static counter gives each open its own project name (p1, p2, …) within one JVM, so no test
     * reuses a project.
     */
    private static int projects = 0;

    protected IProject project;

    protected BlancoSOAPEditor editor;

    protected final List<String> dialogs = new ArrayList<String>();

    /** The name typed into an input dialog. */
    protected String inputAnswer;

    private final List<Control> controls = new ArrayList<Control>();

    protected void open(final String settings) throws Exception {
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("p" + (++projects));
        project.create(null);
        project.open(null);
        final IFile file = project.getFile("blancosoap.blancofw");
        // The settings text is written as UTF-8. Passing "" gives an empty file, which the editor
        // treats as "use defaults".
        file.create(new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)), true,
                null);
        editor = (BlancoSOAPEditor) IDE.openEditor(page(), file);
        // The snapshot is rebuilt only here, so controls created later are invisible to button and
        // combo.
        controls.clear();
        for (Shell shell : Display.getCurrent().getShells()) {
            collect(shell, controls);
        }
    }

    @After
    public void close() {
        // false closes without saving. The projects stay in the workspace, and the counter keeps
        // new ones distinct.
        page().closeAllEditors(false);
    }

    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static void collect(final Control control, final List<Control> into) {
        into.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, into);
            }
        }
    }

    /** The nth (from 0) button of the editor whose text starts with the given text. */
    protected Button button(final String text, final int nth) {
        int found = 0;
        for (Control control : controls) {
            // The post-increment compares before counting, and only matching buttons are counted.
            // nth 0 returns the first match, and nth 1 the second.
            if (control instanceof Button && ((Button) control).getText().startsWith(text)
                    && found++ == nth) {
                return (Button) control;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The editor's combos: 0 meta dir, 1 WSDL dir, 2 .NET SDK dir. */
    protected Combo combo(final int nth) {
        int found = 0;
        for (Control control : controls) {
            // Combos are counted in the depth-first order that collect walks the shells. The
            // numbering in the comment above therefore depends on the form's layout order.
            if (control instanceof Combo && found++ == nth) {
                return (Combo) control;
            }
        }
        throw new AssertionError("no combo " + nth);
    }

    /** Sets a combo's text as typed, then leaves it (the editor writes the document). */
    protected void type(final Combo combo, final String text) {
        combo.setText(text);
        // setText fires no focus events, so FocusOut is sent directly to trigger the editor's
        // save-on-focus-loss listener.
        combo.notifyListeners(SWT.FocusOut, new Event());
    }

    /** Presses a button; dialogs opened meanwhile are answered and recorded. */
    protected void click(final Button button) {
        final Display display = Display.getCurrent();
        // A one-element array lets the anonymous timer read the flag that is set after the press
        // returns.
        final boolean[] done = new boolean[1];
        // The button's handler runs synchronously, and any modal dialog it opens runs a nested
        // event loop in which this timer still fires. The timer rearms itself every 50 ms, and its
        // first tick after done is set ends it.
        display.timerExec(50, new Runnable() {
            public void run() {
                if (done[0]) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    // JFace windows store themselves as their shell's data, which is how dialogs
                    // are told apart from the editor's shells.
                    if (shell.getData() instanceof InputDialog) {
                        final List<Control> inDialog = new ArrayList<Control>();
                        collect(shell, inDialog);
                        for (Control control : inDialog) {
                            if (control instanceof Text) {
                                ((Text) control).setText(inputAnswer);
                            }
                        }
                        // Every Text in the input dialog gets inputAnswer, and the default button
                        // (OK) is then pressed.
                        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    } else if (shell.getData() instanceof MessageDialog) {
                        final List<Control> inDialog = new ArrayList<Control>();
                        collect(shell, inDialog);
                        // The record is the shell title, a colon, and the text of every Label
                        // joined together, so tests can match on either the title or the message.
                        final StringBuilder message = new StringBuilder(shell.getText() + ":");
                        for (Control control : inDialog) {
                            if (control instanceof Label) {
                                message.append(((Label) control).getText());
                            }
                        }
                        dialogs.add(message.toString());
                        ((MessageDialog) shell.getData()).close();
                    }
                }
                // Rearming here keeps the dialog watcher running for as long as the press is still
                // in progress.
                display.timerExec(50, this);
            }
        });
        button.notifyListeners(SWT.Selection, new Event());
        done[0] = true;
    }

    /** A file of the project, on disk. */
    protected File file(final String path) {
        // The path is on disk under the project's location, not a workspace handle.
        return new File(project.getLocation().toFile(), path);
    }

    protected String read(final String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a file of the project on disk, as a user would outside Eclipse. */
    protected void write(final String path, final String content) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The refresh lets the workspace see the file, as a user's refresh would.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    /**
     * Fills a copy of the plug-in's template as a user would: telegrams OrderRequest and
     * OrderResponse, and the process PlaceOrder from the given input telegram to OrderResponse.
     */
    protected void writeOrderWorkbook(final String input) throws Exception {
        // try-with-resources closes both the template stream and the workbook, including when
        // filling the sheets fails.
        try (InputStream in = new FileInputStream(new File(BlancoSOAPPlugin.getPluginRoot()
                .getPath(), "meta/template/blancoWsdlTemplate.xls"));
                HSSFWorkbook book = new HSSFWorkbook(in)) {
            final Sheet process = book.getSheet("電文処理定義書");
            final String[] values = { "PlaceOrder", "http://example.com/order", "注文する", input,
                    "OrderResponse" };
            for (int index = 0; index < values.length; index++) {
                // The five values go into column 1 of zero-based rows 2 to 6 of the process sheet,
                // in the order shown. input is the fourth value, so it lands in row 5.
                process.getRow(2 + index).createCell(1).setCellValue(values[index]);
            }
            // The clone is made before the original sheet is filled, so the response telegram
            // starts from the empty template.
            final Sheet response = book.cloneSheet(book.getSheetIndex("電文定義書"));
            telegram(book.getSheet("電文定義書"), "OrderRequest", "itemName", "string", "quantity",
                    "int");
            telegram(response, "OrderResponse", "orderId", "string", "accepted", "boolean");
            file("meta/soap/wsdl").mkdirs();
            try (OutputStream out = new FileOutputStream(file("meta/soap/wsdl/order.xls"))) {
                book.write(out);
            }
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    private static void telegram(final Sheet sheet, final String... values) {
        // values holds the telegram name, then (field name, type) pairs. The name goes into row 2
        // and the namespace into row 3.
        sheet.getRow(2).createCell(1).setCellValue(values[0]);
        sheet.getRow(3).createCell(1).setCellValue("http://example.com/order");
        for (int index = 1; index < values.length; index += 2) {
            // Each pair gets its own row: index 1 (first pair) gives row 6 + 1 = 7, and index 3
            // gives row 8. Columns 1 to 3 receive the name, the type and "<name> の説明".
            final Row row = sheet.getRow(6 + (index + 1) / 2);
            row.createCell(1).setCellValue(values[index]);
            row.createCell(2).setCellValue(values[index + 1]);
            row.createCell(3).setCellValue(values[index] + " の説明");
        }
    }

    /** Turns the order workbook into WSDL/XSD in blanco.wsdl. */
    protected void generateOrderWsdl() throws Exception {
        writeOrderWorkbook("OrderRequest");
        click(button("電文定義書・電文処理定義書からWSDLおよびXSDを生成", 0));
        // Any recorded dialog or a missing PlaceOrder.wsdl counts as failure, so dialogs must be
        // empty when this is called.
        if (!dialogs.isEmpty() || !file("blanco.wsdl/PlaceOrder.wsdl").isFile()) {
            throw new AssertionError("WSDL/XSD generation failed: " + dialogs);
        }
    }

    /** Runs a command in the project's folder; its exit code, output on failure in the message. */
    protected int run(final List<String> command) throws Exception {
        // The command runs in the project folder with stderr merged into stdout. The output is
        // read to the end before waitFor, so a full pipe cannot block the process.
        final Process process = new ProcessBuilder(command).directory(file(""))
                .redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        final int exit = process.waitFor();
        if (exit != 0) {
            System.out.println(command + ": " + output);
        }
        return exit;
    }

    /** Compiles the Java files below a project folder; javac's exit code. */
    protected int javac(final String path) throws Exception {
        final List<String> arguments = new ArrayList<String>(Arrays.asList("-d",
                file("tmp/classes").getPath()));
        arguments.addAll(files(path, ".java"));
        // Classes are written to tmp/classes. The null streams make javac use the standard
        // streams, and 0 means the compile succeeded.
        return ToolProvider.getSystemJavaCompiler().run(null, null, null,
                arguments.toArray(new String[0]));
    }

    /** The files below a project folder with the given extension. */
    protected List<String> files(final String path, final String extension) throws IOException {
        final List<String> found = new ArrayList<String>();
        // The walk is recursive and is closed by try-with-resources. A missing folder makes
        // Files.walk throw NoSuchFileException.
        try (Stream<Path> walk = Files.walk(file(path).toPath())) {
            walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(extension))
                    .forEach(p -> found.add(p.toString()));
        }
        return found;
    }
}
