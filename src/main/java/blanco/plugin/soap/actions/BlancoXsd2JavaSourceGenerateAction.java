/*
 * Generates Java sources from each .xsd file in a project's meta directory, inside an Eclipse
 * busy-cursor progress operation. The method first checks that the meta folder exists, then
 * ensures the blanco, blanco/main and blanco/test folders and recreates an empty tmp/soap/xsd
 * folder. A first pass runs a validator and the value-object, Castor, template XML and Castor test
 * generators on each .xsd file, writing intermediate files into tmp/soap/xsd. A second pass turns
 * each .blancovalueobject file found in that folder into Java classes under blanco, then refreshes
 * the folders. Failures inside the operation are wrapped in InvocationTargetException and reported
 * as a warning dialog on the given shell, while cancellation ends quietly.
 */
package blanco.plugin.soap.actions;

import blanco.commons.io.File2StreamWrapper;
import blanco.commons.util.BlancoNameUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;
import blanco.valueobject.BlancoValueObjectXml2JavaClass;
import blanco.xsd.BlancoXsdXsd2Castor;
import blanco.xsd.BlancoXsdXsd2CastorTest;
import blanco.xsd.BlancoXsdXsd2TemplateXml;
import blanco.xsd.BlancoXsdXsd2ValueObject;
import blanco.xsd.BlancoXsdXsdValidator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * XSDファイルからJavaソースコードを生成します。
 */
public class BlancoXsd2JavaSourceGenerateAction {

    private static final boolean IS_DEBUG_SLOW = false;

    /**
     * Only the project of ifile is used, and metaDir is resolved relative to that project. The
     * method declares checked exceptions, but the try around the progress operation catches them
     * and any other Exception, so callers get a warning dialog rather than an exception.
     */
    public final static void process(final IFile ifile,
        final Shell shell, final IProgressMonitor workbenchMonitor,
        final String metaDir)
        throws InvocationTargetException, InterruptedException {
        // Checked before the progress operation starts, so a missing meta directory shows one
        // warning and nothing is created or deleted.
        if (ifile.getProject().getFolder(metaDir).exists() == false) {
            MessageDialog.openWarning(shell, "ソースコード生成",
                "メタディレクトリ (" + metaDir + ") "
                        + "が存在しません。"
                        + "処理を中断します。");
            return;
        }

        try {
            // ワークベンチのメッセージ配下で進捗状態をモニタする。
            PlatformUI.getWorkbench().getProgressService()
                .busyCursorWhile(new IRunnableWithProgress() {
                    // Runs under the busy cursor with the service's own monitor, not
                    // workbenchMonitor. Every exit path, including the cancel returns, passes
                    // through the finally that calls monitor.done().
                    public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException
                    {
                        try {
                            monitor.beginTask("blancoXsdソースコード生成", 10);
                            if (monitor.isCanceled() == true) {
                                return;
                            }
                            monitor.subTask("フォルダ作成: blancoフォルダ");
                            IFolder folderDirBlanco = ifile.getProject().getFolder("blanco");
                            // The refresh comes before exists() so the check reflects a blanco
                            // folder made on disk outside the workspace, and create() is not
                            // attempted on a folder that is already there.
                            folderDirBlanco.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                            if (folderDirBlanco.exists() == false) {
                                folderDirBlanco.create(true, true, monitor);
                            }
                            monitor.subTask("フォルダ作成: blanco/mainフォルダ");
                            IFolder folderDirBlancoMain = folderDirBlanco.getFolder("main");
                            if (folderDirBlancoMain.exists() == false) {
                                folderDirBlancoMain.create(true, true, monitor);
                            }
                            monitor.subTask("フォルダ作成: blanco/testフォルダ");
                            IFolder folderDirBlancoTest = folderDirBlanco.getFolder("test");
                            if (folderDirBlancoTest.exists() == false) {
                                folderDirBlancoTest.create(true, true, monitor);
                            }

                            monitor.subTask("ディレクトリ: テンポラリフォルダの調整");
                            // Deleting and recreating the temporary folder empties it. The second
                            // pass reads every .blancovalueobject file in it, so leftovers from an
                            // earlier run would otherwise also be turned into classes.
                            BlancoSOAPPluginUtil.deleteFolder(ifile, monitor, "tmp/soap/xsd");
                            BlancoSOAPPluginUtil.createFolder(ifile, monitor, "tmp/soap/xsd");
                            IFolder folderDirSoapXsd = BlancoSOAPPluginUtil.findFolder(ifile, monitor, "tmp/soap/xsd");
                            folderDirSoapXsd.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                            IFolder folderDirMetaDir = BlancoSOAPPluginUtil.findFolder(ifile, monitor, metaDir);
                            folderDirMetaDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                            // members() returns only direct children, so .xsd files in subfolders
                            // of the meta directory are not processed.
                            final IResource[] resourcesMetaFiles = folderDirMetaDir.members();

                            for (int index = 0; index < resourcesMetaFiles.length; index++) {
                                if (monitor.isCanceled() == true) {
                                    return;
                                }
                                if (resourcesMetaFiles[index] instanceof IFile == false) {
                                    // ファイルではないので処理しない。
                                    continue;
                                }
                                IFile fileLookMetaFile = (IFile) resourcesMetaFiles[index];
                                if ("xsd".equals(fileLookMetaFile.getFileExtension()) == false) {
                                    // 処理対象外のファイル
                                    continue;
                                }

                                // The counter covers all members, including skipped folders and
                                // non-xsd files. With five members and the only .xsd file third,
                                // the label reads (3/5).
                                monitor.subTask("Javaソースコード作成: "
                                        + "ファイル["
                                        + fileLookMetaFile.getName()
                                        + "]を処理します ("
                                        + (index + 1)
                                        + "/" + resourcesMetaFiles.length + ")");

                                // The base name is used to build every output file name for this
                                // schema and is also passed to the generators.
                                final String fileName =
                                    BlancoNameUtil.trimFileExtension(fileLookMetaFile.getName());
                                if (fileName == null) {
                                    throw new IllegalArgumentException(
                                            "処理の過程で加工後のファイル名がnullになってしまいました。加工前のファイル名["
                                                    + fileLookMetaFile.getName() + "]");
                                }

                                try {
                                    // No output file is given to the wrapper, because this step
                                    // only passes the schema stream to the validator. Validation
                                    // and value-object generation share one try, so an
                                    // IllegalArgumentException from the validator skips
                                    // value-object generation for this file.
                                    new File2StreamWrapper(fileLookMetaFile.getLocation().toFile(), null) {
                                        protected void process(final InputStream is, final OutputStream os)
                                                throws Exception {
                                            new BlancoXsdXsdValidator().process(is, fileName);
                                        }
                                    }.run();
                                    new BlancoXsdXsd2ValueObject().process(
                                            fileLookMetaFile.getLocation().toFile(),
                                            folderDirSoapXsd.getLocation().toFile());
                                } catch (IllegalArgumentException ex) {
                                    // The original exception is logged first. The rethrown message
                                    // adds the file name and the original text, and it stops the
                                    // loop for all remaining files.
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookMetaFile.getName() + "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }

                                try {
                                    // If the base name is order, the target is
                                    // tmp/soap/xsd/order.castorxml.
                                    final File fileCastorTarget =
                                        new File(folderDirSoapXsd.getLocation()
                                                .toFile().getAbsolutePath()
                                                + "/" + fileName + ".castorxml");
                                    // Because the wrapper is given no input file, the schema is
                                    // read through this stream captured by the inner class. The
                                    // finally closes the stream even when writing the Castor file
                                    // fails.
                                    final InputStream inStream = fileLookMetaFile.getContents();
                                    try {
                                        new File2StreamWrapper(null, fileCastorTarget) {
                                            protected void process(final InputStream is, final OutputStream os)
                                                    throws Exception
                                            {
                                                new BlancoXsdXsd2Castor()
                                                    .process(inStream, fileName, os);
                                            }
                                        }.run();
                                    } finally {
                                        inStream.close();
                                    }
                                } catch (IllegalArgumentException ex) {
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookMetaFile.getName() + "]のCastor処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }

                                try {
                                    // Writes fileName.templatexml into the temporary folder, and
                                    // the next step reads that file.
                                    new BlancoXsdXsd2TemplateXml()
                                    .process(
                                            fileName,
                                            fileName,
                                            fileLookMetaFile
                                                    .getLocation().toFile(),
                                            new File(
                                                    folderDirSoapXsd.getLocation()
                                                            .toFile().getAbsolutePath()
                                                    + "/" + fileName + ".templatexml"));
                                } catch (IllegalArgumentException ex) {
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookMetaFile.getName() + "]の処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }

                                try {
                                    // Must follow the template XML step, because it reads the
                                    // .templatexml file written there. It is given the blanco
                                    // folder path as its output location.
                                    new BlancoXsdXsd2CastorTest()
                                    .process(
                                            new File(
                                                    folderDirSoapXsd.getLocation()
                                                            .toFile().getAbsolutePath()
                                                    + "/" + fileName + ".templatexml"),
                                            fileLookMetaFile.getLocation()
                                                    .toFile(),
                                            folderDirBlanco.getLocation().
                                            toFile().getAbsolutePath()
                                    );
                                } catch (IllegalArgumentException ex) {
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookMetaFile.getName() + "]の処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }
                            }

                            monitor.subTask("Javaソースコード作成");
                            // Only two units of the ten-unit task are ever reported: one here and
                            // one before the final refresh.
                            monitor.worked(1);

                            // The files were written through java.io.File, outside the workspace
                            // API. Without this refresh, members() would not list them and the
                            // second pass would find nothing.
                            folderDirSoapXsd.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                            final IResource[] resourcesValueObject = folderDirSoapXsd.members();
                            for (int index = 0; index < resourcesValueObject.length; index++) {
                                if (monitor.isCanceled() == true) {
                                    return;
                                }
                                if (resourcesValueObject[index] instanceof IFile == false) {
                                    // ファイルではないので処理しない。
                                    continue;
                                }
                                IFile fileLookValueObjectMeta = (IFile) resourcesValueObject[index];
                                // Only .blancovalueobject files are converted. The .castorxml and
                                // .templatexml files in the same folder are skipped.
                                if ("blancovalueobject".equals(
                                        fileLookValueObjectMeta.getFileExtension()) == false) {
                                    // 処理対象外のファイル
                                    continue;
                                }
                                monitor.subTask("Javaソースコード作成: "
                                        + "ファイル["
                                        + fileLookValueObjectMeta.getName()
                                        + "]を処理します ("
                                        + (index + 1)
                                        + "/" + resourcesValueObject.length + ")");
                                try {
                                    // Generated Java classes are written under the blanco folder,
                                    // not under blanco/main or blanco/test specifically.
                                    new BlancoValueObjectXml2JavaClass().
                                    process(
                                        fileLookValueObjectMeta.getLocation().toFile(),
                                        folderDirBlanco.getLocation().toFile());
                                } catch (IllegalArgumentException ex) {
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookValueObjectMeta.getName() + "]の処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }
                            }

                            monitor.subTask("フォルダ更新: blancoフォルダを更新");
                            monitor.worked(1);
                            // Refreshes blanco so the classes written outside the workspace API
                            // become visible as project resources.
                            folderDirBlanco.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                            if (monitor.isCanceled() == true) {
                                return;
                            }

                            // Skipped when the user cancelled just before it, so the temporary
                            // folder may then stay out of sync with the disk.
                            folderDirSoapXsd.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                        } catch (Exception e) {
                            // Every Exception, including the IllegalArgumentExceptions rethrown
                            // per file above, ends up here. It is wrapped so that busyCursorWhile
                            // passes it back to the outer catch.
                            e.printStackTrace();
                            throw new InvocationTargetException(e, e.toString());
                        } catch (Error e) {
                            // Errors are wrapped the same way, so they also become a warning
                            // dialog instead of leaving the operation unreported.
                            e.printStackTrace();
                            throw new InvocationTargetException(e, e.toString());
                        } finally {
                            monitor.done();
                        }
                    }
                });
        } catch (InvocationTargetException ex) {
            // getCause() is the exception wrapped inside run, so the dialog shows messages such as
            // the per-file text with the schema name.
            BlancoSOAPPlugin.log(ex);
            MessageDialog.openWarning(shell, "ソースコード生成",
                "例外が発生しました。処理を中断します。\n" + ex.getCause().toString());
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            // Reached when the progress service reports an interruption. This is separate from the
            // user's cancel, which simply returns from run without an exception.
            MessageDialog.openWarning(shell, "ソースコード生成",
                "割り込み中断例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Catches anything else from starting the progress service, such as a runtime
            // exception thrown outside run.
            MessageDialog.openWarning(shell, "ソースコード生成",
                "予期せぬ例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        }
    }

}
