/*
 * Generates Java sources and support files from the XSD and WSDL files found directly in a
 * project's meta directory. The work runs in three passes inside a workbench busy-cursor runnable,
 * each pass reading what the previous one wrote. First, each .xsd is validated and turned into
 * value-object definitions, Castor mapping, template XML and Castor test output under tmp/soap/xsd
 * and blanco. Second, the generated .blancovalueobject files become Java classes. Third, each
 * .wsdl yields a controller and a BLogic interface, and one namespaces.properties is written.
 * Failures are wrapped in InvocationTargetException and end as a warning dialog on the given
 * shell.
 */
package blanco.plugin.soap.actions;

import blanco.commons.io.File2StreamWrapper;
import blanco.commons.util.BlancoFileUtil;
import blanco.commons.util.BlancoNameUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;
import blanco.soap.terasoluna.rich.ParseTelegramProcessDefInfo;
import blanco.soap.terasoluna.rich.TerasolunaBLogicWsdl2BLogicInterface;
import blanco.soap.terasoluna.rich.TerasolunaBLogicWsdl2Controller;
import blanco.soap.terasoluna.rich.TerasolunaBLogicWsdl2NamespacesProperties;
import blanco.valueobject.BlancoValueObjectXml2JavaClass;
import blanco.xsd.BlancoXsdXsd2Castor;
import blanco.xsd.BlancoXsdXsd2CastorTest;
import blanco.xsd.BlancoXsdXsd2TemplateXml;
import blanco.xsd.BlancoXsdXsd2ValueObject;
import blanco.xsd.BlancoXsdXsdValidator;
import blanco.xsd.parser.ComplexTypeStructure;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * BlancoPluginからblancoXsdを呼び出す際の処理を記述します。
 */
public class BlancoXsd2TerasolunaSourceGenerateAction {
    private static final boolean IS_DEBUG_SLOW = false;

    /**
     * 指定されたファイル情報のディレクトリを調査し、Javaソースコードに対応するフォルダを生成します。
     * 
     * また、それにより得られたblanco表をJavaソースコードに変換します。
     * 
     * @param ifile
     * @param shell
     * @param workbenchMonitor
     * @param metaDir
     */
    public static final void process(final IFile ifile, final Shell shell,
            final IProgressMonitor workbenchMonitor, final String metaDir)
            throws InvocationTargetException, InterruptedException {

        // メタディレクトリの存在をチェックします。
        if (!ifile.getProject().getFolder(metaDir).exists()) {
            // The existence check runs on the calling thread before any background work starts, so
            // a missing meta directory only produces this warning. No folder under the project is
            // created, deleted or refreshed in that case. metaDir is resolved relative to the
            // project root through getFolder, so a value such as "meta" means the folder meta
            // directly under the project.
            MessageDialog
                    .openWarning(
                            shell,
                            "ソースコード生成",
                            new StringBuffer()
                                    .append("メタディレクトリ (")
                                    .append(metaDir)
                                    .append(
                                            ") が存在しません。処理を中断します。")
                                    .toString());
            // Returning here skips busyCursorWhile entirely, so no progress monitor is ever
            // started and none of the catch blocks below run.
            return;
        }

        // busyCursorWhile blocks until the runnable finishes and runs it away from the UI thread.
        // Anything the runnable throws reaches the caller as InvocationTargetException or
        // InterruptedException, which the catch blocks at the end of this method turn into
        // dialogs.
        try {
            // 待ち時間に別のスレッドに処理を委譲し、その間Eclipseは待ち状態とします。
            // （たとえば処理終了までカーソルが砂時計になる）
            // Exceptionが発生した場合には、InvocationTargetExceptionに「くるんで」返します。
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        /**
                         * このメソッドが待ち状態の間に呼び出されます。
                         */
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            // The whole job sits in one try so that any checked exception or Error
                            // is rethrown as InvocationTargetException. The finally block closes
                            // the monitor even when an early return is taken after a cancel check.
                            try {
                                // この処理は協調的に記述します。（１０処理として扱う）
                                monitor.beginTask("blancoXsdソースコード生成",
                                        10);
                                // キャンセルボタンで止まった場合も一区切りという扱いとします。
                                if (monitor.isCanceled())
                                    return;

                                // (1/10) フォルダ作成
                                monitor.subTask("フォルダ作成: blancoフォルダ");
                                // blancoフォルダをプロジェクト直下に作成します。
                                final IFolder folderDirBlanco = ifile
                                        .getProject().getFolder("blanco");
                                // The refresh comes before the exists check so that a blanco
                                // folder created on disk outside Eclipse is known to the
                                // workspace. If the resource tree were stale, exists would report
                                // false and create would then meet a folder already on disk.
                                // DEPTH_INFINITE also brings main and test up to date, which is
                                // why they are not refreshed on their own.
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                // create is called with force and local set to true, so the folder
                                // is made on disk and in the workspace even if the workspace is
                                // out of sync with the file system.
                                if (!folderDirBlanco.exists()) {
                                    // blancoフォルダがない場合は作成します。
                                    folderDirBlanco.create(true, true, monitor);
                                }

                                // blanco/main is the root for generated main sources. It also
                                // receives the copied Castor mapping and XSD files and
                                // namespaces.properties, so it must exist before the first pass
                                // writes into it.
                                monitor.subTask("フォルダ作成: blanco/mainフォルダ");
                                final IFolder folderDirBlancoMain = folderDirBlanco
                                        .getFolder("main");
                                if (!folderDirBlancoMain.exists()) {
                                    // blanco/mainフォルダがない場合は作成します。
                                    folderDirBlancoMain.create(true, true,
                                            monitor);
                                }

                                // blanco/test is only created here and is not written to directly
                                // in this method. The blanco folder path handed to the Castor test
                                // generator below is its parent.
                                monitor.subTask("フォルダ作成: blanco/testフォルダ");
                                final IFolder folderDirBlancoTest = folderDirBlanco
                                        .getFolder("test");
                                if (!folderDirBlancoTest.exists()) {
                                    // blanco/testフォルダがない場合は作成します。
                                    folderDirBlancoTest.create(true, true,
                                            monitor);
                                }

                                // (2/10) ディレクトリ: テンポラリフォルダの調整
                                monitor.subTask("ディレクトリ: テンポラリフォルダの調整");
                                // 既に同じ場所にあるtmp/soap/xsdをすべて消します。
                                BlancoSOAPPluginUtil.deleteFolder(ifile,
                                        monitor, "tmp/soap/xsd");
                                // 新しくtmp/soap/xsdを作成します。
                                BlancoSOAPPluginUtil.createFolder(ifile,
                                        monitor, "tmp/soap/xsd");
                                // The temporary folder is emptied and recreated before it is
                                // listed, so the second pass only sees .blancovalueobject files
                                // from this run. Files left from an earlier run would otherwise be
                                // turned into Java classes again. The handle is looked up after
                                // creation because every later step writes into or lists this
                                // folder.
                                final IFolder folderDirSoapXsd = BlancoSOAPPluginUtil
                                        .findFolder(ifile, monitor,
                                                "tmp/soap/xsd");
                                // Refreshing the freshly created folder keeps its workspace state
                                // in step with the disk before generators write files into it
                                // through java.io paths.
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                                // メタディレクトリを検索します。
                                final IFolder folderDirMetaDir = BlancoSOAPPluginUtil
                                        .findFolder(ifile, monitor, metaDir);
                                // The meta directory is refreshed so that files copied in outside
                                // Eclipse appear in members(). That array drives both the first
                                // pass and the WSDL pass, which reuses it unchanged instead of
                                // listing the folder again.
                                folderDirMetaDir.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                // メタディレクトリ内にあるファイルをすべて調べ上げます。
                                // ここから第一パス処理です。
                                final IResource[] resourcesMetaFiles = folderDirMetaDir
                                        .members();
                                // ループするだけでファイルの順番が予想がつかないので、ここでは複数回に分けて順番に処理する方式を採用します。
                                // 第一パスですべてのValueObjectなどのMetaデータを解析します。
                                for (int index = 0; index < resourcesMetaFiles.length; index++) {
                                    // 途中でキャンセルが出た場合には、処理を直ちにやめて可能なかぎりBlanco表を残す処理とします。
                                    // Xsdなどをどこまで処理したかで、「今後自分でどこまで処理しなければならないか」が
                                    // 変わってくるという考え方です。
                                    if (monitor.isCanceled())
                                        return;

                                    // Only direct IFile members are handled. Subfolders of the
                                    // meta directory are skipped and not searched recursively.
                                    if (resourcesMetaFiles[index] instanceof IFile) {
                                        // ファイルが得られました。
                                        final IFile fileLookMetaFile = (IFile) resourcesMetaFiles[index];

                                        // Comparing with the literal first means a file without an
                                        // extension, which gives a null extension, is skipped
                                        // rather than failing. The comparison is case-sensitive,
                                        // so a file ending in .XSD is not processed.
                                        if ("xsd".equals(fileLookMetaFile
                                                .getFileExtension())) {
                                            // The counter uses the position among all members, not
                                            // among XSD files. For example, the third member of
                                            // five reads (3/5) even if it is the only XSD.
                                            monitor
                                                    .subTask(new StringBuffer()
                                                            .append(
                                                                    "Javaソースコード作成: ファイル[")
                                                            .append(
                                                                    fileLookMetaFile
                                                                            .getName())
                                                            .append(
                                                                    "]を処理します (")
                                                            .append(index + 1)
                                                            .append("/")
                                                            .append(
                                                                    resourcesMetaFiles.length)
                                                            .append(")")
                                                            .toString());
                                            // 拡張子「.xsd」を除いたものをベース名とします。
                                            final String fileName = BlancoNameUtil
                                                    .trimFileExtension(fileLookMetaFile
                                                            .getName());
                                            // The base name keys every output of this XSD. For
                                            // Order.xsd it is Order, which yields Order.castorxml
                                            // and Order.templatexml in tmp/soap/xsd. A null result
                                            // stops the whole job through the outer wrapping.
                                            if (fileName == null) {
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "処理の過程で加工後のファイル名がnullになってしまいました。加工前のファイル名[")
                                                                .append(
                                                                        fileLookMetaFile
                                                                                .getName())
                                                                .append("]")
                                                                .toString());
                                            }

                                            // Validation comes first, so an invalid schema stops
                                            // the job before any value-object definition is
                                            // written for it. Only IllegalArgumentException is
                                            // re-wrapped here with the file name; other exceptions
                                            // skip this catch and reach the runnable's generic
                                            // handler unchanged.
                                            try {
                                                // Xsdのチェックを行います。
                                                new File2StreamWrapper(
                                                        fileLookMetaFile
                                                                .getLocation()
                                                                .toFile(), null) {
                                                    // The wrapper is given the XSD as input and no
                                                    // output file. The overridden method therefore gets
                                                    // a stream on the schema, and its output parameter
                                                    // goes unused.
                                                    protected void process(
                                                            final InputStream inStream,
                                                            final OutputStream outStreamIgnore)
                                                            throws Exception {
                                                        // The validator reads the schema from the wrapper's
                                                        // stream, and the base name, not the full file name,
                                                        // is passed along with it.
                                                        new BlancoXsdXsdValidator()
                                                                .process(
                                                                        inStream,
                                                                        fileName);
                                                    }
                                                }.run();

                                                // XsdからValueObject定義を生成します。
                                                new BlancoXsdXsd2ValueObject()
                                                        .process(
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                folderDirSoapXsd
                                                                        .getLocation()
                                                                        .toFile());
                                            } catch (IllegalArgumentException ex) {
                                                // The exception is logged first, then replaced by
                                                // one naming the file. Throwing ends the loop, so
                                                // later XSD files are not processed, while outputs
                                                // of earlier files stay on disk.
                                                BlancoSOAPPlugin.log(ex);
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "ファイル[")
                                                                .append(
                                                                        fileLookMetaFile
                                                                                .getName())
                                                                .append(
                                                                        "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                .append(
                                                                        ex
                                                                                .toString())
                                                                .toString());
                                            }

                                            // 引き続いてcastorxmlファイルを出力します。
                                            try {
                                                // A one-element array lets the anonymous subclass
                                                // below hand back the Castor result. A local
                                                // captured by an inner class must be final and
                                                // cannot be reassigned, but the array element can.
                                                final ComplexTypeStructure[] result = new ComplexTypeStructure[1];
                                                // The mapping is first written to the temporary
                                                // folder and only copied into blanco/main
                                                // afterwards. The Java class name that decides the
                                                // final location is known only once generation has
                                                // returned.
                                                final File fileCastorTarget = new File(
                                                        new StringBuffer()
                                                                .append(
                                                                        folderDirSoapXsd
                                                                                .getLocation()
                                                                                .toFile()
                                                                                .getAbsolutePath())
                                                                .append("/")
                                                                .append(fileName)
                                                                .append(
                                                                        ".castorxml")
                                                                .toString());
                                                // The schema is read through the workspace API here
                                                // rather than through the wrapper, which was given
                                                // no input file. The finally block below closes this
                                                // stream whether or not generation throws.
                                                final InputStream inStream = fileLookMetaFile
                                                        .getContents();
                                                try {
                                                    // With a null input and the .castorxml target as
                                                    // output, the wrapper supplies only an output stream
                                                    // on that file to the overridden method.
                                                    new File2StreamWrapper(
                                                            null,
                                                            fileCastorTarget) {
                                                        protected void process(
                                                                final InputStream inStreamIgnore,
                                                                final OutputStream outStream)
                                                                throws Exception {
                                                            // The returned structure carries the Java type name
                                                            // for the schema's root type. Its getTypeOfJava
                                                            // value is used right after to place the copies, so
                                                            // this assignment must succeed before the path below
                                                            // is built.
                                                            result[0] = new BlancoXsdXsd2Castor()
                                                                    .process(
                                                                            inStream,
                                                                            fileName,
                                                                            outStream);
                                                        }
                                                    }.run();
                                                } finally {
                                                    // Closing here pairs with getContents above, so the
                                                    // schema stream is released even when the Castor
                                                    // generator throws.
                                                    inStream.close();
                                                }
                                                // typeOfJavaとしてネームスペースつきでクラス名が出てきてしまいます。
                                                // 得られたClassからJavaソースコードでの出力ファイル位置を算出します。
                                                final String targetFilenameWithoutExt = new StringBuffer()
                                                        .append(
                                                                folderDirBlancoMain
                                                                        .getLocation()
                                                                        .toFile()
                                                                        .getAbsolutePath())
                                                        .append("/")
                                                        .append(
                                                                result[0]
                                                                        .getTypeOfJava()
                                                                        .replace(
                                                                                '.',
                                                                                '/'))
                                                        .toString();
                                                // targetFilenameWithoutExt turns the dotted Java
                                                // name into a path. For a type com.example.Order it
                                                // becomes <blanco/main>/com/example/Order, so the
                                                // mapping lands as com/example/Order.xml beside
                                                // where that class's source goes.
                                                BlancoFileUtil
                                                        .copy(
                                                                fileCastorTarget,
                                                                new File(
                                                                        new StringBuffer()
                                                                                .append(
                                                                                        targetFilenameWithoutExt)
                                                                                .append(
                                                                                        ".xml")
                                                                                .toString()));
                                                // The original schema is copied to the same base
                                                // path with .xsd. With the earlier example that is
                                                // com/example/Order.xsd, keeping mapping and schema
                                                // together next to the class.
                                                BlancoFileUtil
                                                        .copy(
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                new File(
                                                                        new StringBuffer()
                                                                                .append(
                                                                                        targetFilenameWithoutExt)
                                                                                .append(
                                                                                        ".xsd")
                                                                                .toString()));
                                            } catch (IllegalArgumentException ex) {
                                                // As with the value-object step, only
                                                // IllegalArgumentException from Castor generation or
                                                // the copies is re-wrapped with the file name, and
                                                // throwing stops all remaining XSD files.
                                                BlancoSOAPPlugin.log(ex);
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "ファイル[")
                                                                .append(
                                                                        fileLookMetaFile
                                                                                .getName())
                                                                .append(
                                                                        "]のCastor処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                .append(
                                                                        ex
                                                                                .toString())
                                                                .toString());
                                            }

                                            // 引き続いてTemplateXmlファイルを出力します。
                                            try {
                                                // The base name is passed as both of the first two
                                                // arguments. The output goes to
                                                // tmp/soap/xsd/<base>.templatexml, and this step
                                                // must run before the Castor test generator, which
                                                // reads that file.
                                                new BlancoXsdXsd2TemplateXml()
                                                        .process(
                                                                fileName,
                                                                fileName,
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                new File(
                                                                        new StringBuffer()
                                                                                .append(
                                                                                        folderDirSoapXsd
                                                                                                .getLocation()
                                                                                                .toFile()
                                                                                                .getAbsolutePath())
                                                                                .append(
                                                                                        "/")
                                                                                .append(
                                                                                        fileName)
                                                                                .append(
                                                                                        ".templatexml")
                                                                                .toString()));
                                            } catch (IllegalArgumentException ex) {
                                                // The message names the file but not the step,
                                                // unlike the value-object and Castor handlers. The
                                                // effect is the same: the job stops with this
                                                // message.
                                                BlancoSOAPPlugin.log(ex);
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "ファイル[")
                                                                .append(
                                                                        fileLookMetaFile
                                                                                .getName())
                                                                .append(
                                                                        "]の処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                .append(
                                                                        ex
                                                                                .toString())
                                                                .toString());
                                            }

                                            // 引き続いてCastorTestのジェネレータを起動します。
                                            try {
                                                // The test generator is given the template XML just
                                                // written, the source schema, and the blanco
                                                // folder's absolute path as its output root.
                                                // Changing the template path here or above without
                                                // the other would break this step.
                                                new BlancoXsdXsd2CastorTest()
                                                        .process(
                                                                new File(
                                                                        new StringBuffer()
                                                                                .append(
                                                                                        folderDirSoapXsd
                                                                                                .getLocation()
                                                                                                .toFile()
                                                                                                .getAbsolutePath())
                                                                                .append(
                                                                                        "/")
                                                                                .append(
                                                                                        fileName)
                                                                                .append(
                                                                                        ".templatexml")
                                                                                .toString()),
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                // blancoフォルダの絶対パスを渡す。
                                                                folderDirBlanco
                                                                        .getLocation()
                                                                        .toFile()
                                                                        .getAbsolutePath());
                                            } catch (IllegalArgumentException ex) {
                                                // Errors from test generation are reported the same
                                                // way, and no later XSD in the loop is processed.
                                                BlancoSOAPPlugin.log(ex);
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "ファイル[")
                                                                .append(
                                                                        fileLookMetaFile
                                                                                .getName())
                                                                .append(
                                                                        "]の処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                .append(
                                                                        ex
                                                                                .toString())
                                                                .toString());
                                            }
                                        }
                                    }
                                }

                                // From here on the job works on the generated definitions in the
                                // temporary folder rather than on the meta directory.
                                monitor.subTask("Javaソースコード作成");
                                // One unit of the ten announced in beginTask is reported once the
                                // first pass has finished.
                                monitor.worked(1);
                                // 生成されたValueObject定義を読み込み直します。
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                                // The folder was just refreshed, so this listing includes the
                                // .blancovalueobject, .castorxml and .templatexml files written by
                                // the first pass. Only the value-object definitions are picked out
                                // below.
                                final IResource[] resourcesValueObject = folderDirSoapXsd
                                        .members();
                                for (int index = 0; index < resourcesValueObject.length; index++) {
                                    // 途中でキャンセルが出た場合には、処理を直ちにやめて可能なかぎりBlanco表を残す処理とします。
                                    if (monitor.isCanceled())
                                        return;

                                    // As in the first pass, only files directly in the temporary
                                    // folder are considered.
                                    if (resourcesValueObject[index] instanceof IFile) {
                                        // ファイルが得られました。
                                        final IFile fileLookValueObjectMeta = (IFile) resourcesValueObject[index];

                                        // The extension is read first and then compared, so the
                                        // match is exact and case-sensitive. Only files ending in
                                        // .blancovalueobject are converted.
                                        if (fileLookValueObjectMeta
                                                .getFileExtension().equals(
                                                        "blancovalueobject")) {
                                            // Numbering again counts every member of the temporary
                                            // folder, including the .castorxml and .templatexml
                                            // files, so gaps in the count are expected.
                                            monitor
                                                    .subTask(new StringBuffer()
                                                            .append(
                                                                    "Javaソースコード作成: ファイル[")
                                                            .append(
                                                                    fileLookValueObjectMeta
                                                                            .getName())
                                                            .append(
                                                                    "]を処理します (")
                                                            .append(index + 1)
                                                            .append("/")
                                                            .append(
                                                                    resourcesValueObject.length)
                                                            .append(")")
                                                            .toString());

                                            // Each value-object definition is turned into Java
                                            // source with the blanco folder as output root, so
                                            // classes land under blanco and not under the
                                            // temporary folder.
                                            try {
                                                // blancoValueObjectでJavaソースを生成します。
                                                new BlancoValueObjectXml2JavaClass()
                                                        .process(
                                                                fileLookValueObjectMeta
                                                                        .getLocation()
                                                                        .toFile(),
                                                                folderDirBlanco
                                                                        .getLocation()
                                                                        .toFile());
                                            } catch (IllegalArgumentException ex) {
                                                // blanco表作成部分でエラーが発生した場合には、その時点で処理中断とします。
                                                BlancoSOAPPlugin.log(ex);
                                                // A failure on one definition stops the job, and any
                                                // definitions later in the listing are not
                                                // converted.
                                                throw new IllegalArgumentException(
                                                        new StringBuffer()
                                                                .append(
                                                                        "ファイル[")
                                                                .append(
                                                                        fileLookValueObjectMeta
                                                                                .getName())
                                                                .append(
                                                                        "]の処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                .append(
                                                                        ex
                                                                                .toString())
                                                                .toString());
                                            }
                                        }
                                    }
                                }

                                // ここまでの処理を済ませたことで、blanco表は作成されました。
                                // このリストを別のメソッドに渡して、wsdlからのソース生成を続けます。
                                processExternalProgram(monitor,
                                        resourcesMetaFiles);

                                // blancoフォルダの更新を行います。
                                // 新しくJavaソースが追加されているはずです。
                                monitor.subTask("フォルダ更新: blancoフォルダを更新");
                                // The second reported unit covers the WSDL pass just finished,
                                // after which the blanco folder is refreshed.
                                monitor.worked(1);
                                // The generators write through java.io, so without this refresh
                                // Eclipse would not show or build the new sources under blanco
                                // until a manual refresh.
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                                // 途中でキャンセルが出た場合には、処理を直ちにやめて可能なかぎりBlanco表を残す処理とします。
                                if (monitor.isCanceled())
                                    return;

                                //Eclipseからもソースコードにアクセスする場合のため、メモリ上のソースと同期を取ります。
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                            } catch (Exception e) {
                                // Any exception, including the IllegalArgumentException messages
                                // built above, is wrapped with its toString as message. The outer
                                // handler shows the cause's text in the dialog.
                                e.printStackTrace();
                                throw new InvocationTargetException(e, e
                                        .toString());
                            } catch (Error e) {
                                // OutOfMemoryErrorなども伝搬させます。
                                e.printStackTrace();
                                // Errors are wrapped the same way as exceptions so the caller sees
                                // one failure path. Otherwise they would not pass through the
                                // runnable's declared exceptions.
                                throw new InvocationTargetException(e, e
                                        .toString());
                            } finally {
                                // done runs on every exit: normal completion, each early return
                                // after a cancel check, and each thrown exception.
                                monitor.done();
                            }
                        }

                        /**
                         * blanco表ができたあと、wsdlからTeraSoluna向けのソースとnamespaces.propertiesを生成します。
                         * 
                         * @param monitor
                         * @param resourcesMeta
                         * @throws Exception
                         */
                        private void processExternalProgram(
                                final IProgressMonitor monitor,
                                final IResource[] resourcesMeta)
                                throws Exception {
                            // The handle points to the same blanco folder the run method prepared,
                            // so the Terasoluna outputs share its root with the value-object
                            // classes.
                            final IFolder folderTargetDirectoryBlanco = ifile
                                    .getProject().getFolder("blanco");
                            if (!ifile.getProject().getFolder(metaDir)
                                    .exists()) {
                                // メタディレクトリがない場合はblancoフォルダを作成します。
                                folderTargetDirectoryBlanco.create(true, true,
                                        monitor);
                            }
                            // All Terasoluna generators below write under this absolute directory.
                            final File blancoTargetDirectory = folderTargetDirectoryBlanco
                                    .getLocation().toFile();
                            // テンポラリフォルダへのパスを割り出します。
                            final File tempDirectory = ifile.getProject()
                                    .getFolder("tmp").getLocation().toFile();
                            // One collector is shared across the whole loop, so namespaces from
                            // every WSDL processed end up in the single namespaces.properties
                            // written after the loop.
                            final TerasolunaBLogicWsdl2NamespacesProperties namespaceProperties = new TerasolunaBLogicWsdl2NamespacesProperties();

                            // The array is the meta directory listing taken at the start of the
                            // first pass. A WSDL added to the directory while the job runs is not
                            // seen.
                            for (int index = 0; index < resourcesMeta.length; index++) {
                                // 途中でキャンセルが出た場合には、処理を直ちにやめて可能なかぎりBlanco表を残す処理とします。
                                if (monitor.isCanceled())
                                    return;

                                // Only direct file members are considered, matching the XSD pass.
                                if (resourcesMeta[index] instanceof IFile) {
                                    // ファイルが得られました。
                                    final IFile fileLook = (IFile) resourcesMeta[index];

                                    // The literal-first comparison skips files without an
                                    // extension and is case-sensitive, like the XSD check.
                                    if ("wsdl".equals(fileLook
                                            .getFileExtension())) {
                                        // The counter again reflects the position among all meta
                                        // directory members, so XSD and WSDL files share one
                                        // numbering.
                                        monitor.subTask(new StringBuffer()
                                                .append(
                                                        "Javaソースコード作成: ファイル[")
                                                .append(fileLook.getName())
                                                .append("]を処理します (").append(
                                                        index + 1).append("/")
                                                .append(resourcesMeta.length)
                                                .append(")").toString());

                                        // Each WSDL goes through controller generation, interface
                                        // generation and namespace parsing in that order. If one
                                        // step fails, the remaining steps for that WSDL do not
                                        // run.
                                        try {
                                            // The same java.io file is handed to all three
                                            // consumers below.
                                            final File fileWsdl = fileLook
                                                    .getLocation().toFile();
                                            // テンポラリディレクトリから電文処理定義情報を得ます。
                                            final HashMap mapTelegramProcessDef = new ParseTelegramProcessDefInfo()
                                                    .process(tempDirectory);

                                            // wsdlからコントローラを生成します。
                                            new TerasolunaBLogicWsdl2Controller()
                                                    .process(
                                                            fileWsdl,
                                                            mapTelegramProcessDef,
                                                            blancoTargetDirectory);

                                            // wsdlからBLogicインタフェースを生成します。
                                            new TerasolunaBLogicWsdl2BLogicInterface()
                                                    .process(
                                                            fileWsdl,
                                                            mapTelegramProcessDef,
                                                            blancoTargetDirectory);

                                            // ネームスペースの情報を記録します。
                                            namespaceProperties
                                                    .parse(fileWsdl);
                                        } catch (IllegalArgumentException ex) {
                                            // Only IllegalArgumentException gets the file name
                                            // added. On this or any other exception
                                            // namespaces.properties is not written, because
                                            // writing it comes after the loop.
                                            BlancoSOAPPlugin.log(ex);
                                            throw new IllegalArgumentException(
                                                    new StringBuffer().append(
                                                            "ファイル[").append(
                                                            fileLook.getName())
                                                            .append(
                                                                    "]の処理中にエラーが発生しました。処理を中断します。\n\n")
                                                            .append(
                                                                    ex
                                                                            .toString())
                                                            .toString());
                                        }
                                    }
                                }
                            }

                            // 記録したネームスペース情報をnamespaces.propertiesとして出力します。
                            new File2StreamWrapper(
                                    null,
                                    new File(
                                            new StringBuffer()
                                                    .append(
                                                            folderTargetDirectoryBlanco
                                                                    .getLocation()
                                                                    .toFile()
                                                                    .getAbsolutePath())
                                                    .append("/main/")
                                                    .append(
                                                            "namespaces.properties")
                                                    .toString())) {
                                // The wrapper opens an output stream on
                                // blanco/main/namespaces.properties. It is reached whenever the
                                // loop ends without cancel or exception, even if no WSDL was
                                // found.
                                protected void process(
                                        final InputStream inStreamIgnore,
                                        final OutputStream outStream)
                                        throws Exception {
                                    // generate writes everything parse collected across all WSDL
                                    // files into this stream.
                                    namespaceProperties.generate(outStream);
                                }
                            }.run();
                        }
                    });
        } catch (InvocationTargetException ex) {
            // Failures inside the runnable arrive here. The dialog shows the cause's toString,
            // which for wrapped generator errors includes the file-specific message built in the
            // loops.
            BlancoSOAPPlugin.log(ex);
            MessageDialog
                    .openWarning(
                            shell,
                            "ソースコード生成",
                            new StringBuffer()
                                    .append("例外が発生しました。処理を中断します。\n")
                                    .append(ex.getCause().toString())
                                    .toString());
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            // This branch is reached when busyCursorWhile reports an interruption.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    new StringBuffer().append(
                            "割り込み中断例外が発生しました。処理を中断します。\n").append(
                            ex.toString()).toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other exception thrown while setting up or running the busy-cursor operation,
            // outside the runnable's own wrapping, is reported with its own text.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    new StringBuffer().append(
                            "予期せぬ例外が発生しました。処理を中断します。\n").append(
                            ex.toString()).toString());
            ex.printStackTrace();
        }
    }
}
