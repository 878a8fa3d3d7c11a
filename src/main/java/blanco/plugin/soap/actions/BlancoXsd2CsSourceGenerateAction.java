/*
 * Generates C#.NET sources and ASMX files from the .wsdl files in a project's metadata folder, and
 * validates the .xsd files found there. The work runs under an Eclipse busy cursor with progress
 * reporting. The static process method first checks that the metadata folder exists. It then gives
 * an anonymous runnable to the workbench progress service, which prepares the output folders and a
 * fresh tmp/soap/xsd folder and walks the direct members of the metadata folder. Any failure
 * inside the runnable comes back as an InvocationTargetException and is shown to the user in a
 * warning dialog.
 */
package blanco.plugin.soap.actions;

import blanco.commons.io.File2StreamWrapper;
import blanco.commons.util.BlancoNameUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;
import blanco.soap.BlancoSoapDotNetWsdlExe;
import blanco.soap.BlancoSoapWsdl2Asmx;
import blanco.soap.BlancoSoapWsdl2CsClass;
import blanco.xsd.BlancoXsdXsdValidator;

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
 * 選択されたメタファイルからBlancoSoapWsdl2CsClassにより、C#.NETソースコードを生成させます。
 */
public class BlancoXsd2CsSourceGenerateAction {
    /** このクラスのデバッグを行う場合はtrue、行わない場合はfalse。 */
    private static final boolean IS_DEBUG_SLOW = false; // 通常時false

    /**
     * 選択されたメタファイルからBlancoSoapWsdl2CsClassにより、C#.NETソースコードを生成させます。
     * 
     * @param ifile
     * @param shell
     * @param workbenchMonitor
     * @param metaDir
     * @throws InterruptedException
     * @throws InvocationTargetException
     */
    public static final void process(IFile ifile, Shell shell,
            IProgressMonitor workbenchMonitor, String metaDir,
            boolean isRunWsdlExe, String dotNetSdkDir)
            throws InvocationTargetException, InterruptedException {
        // metaDir is resolved relative to the project of the selected file. If it is missing, the
        // user is warned and nothing is created, not even the output folders.
        if (ifile.getProject().getFolder(metaDir).exists() == false) {
            MessageDialog
                    .openWarning(shell, "ソースコード生成",
                            "メタディレクトリ (" + metaDir + ") が存在しません。処理を中断します。");
            return;
        }

        // busyCursorWhile runs the runnable and shows a busy cursor while it works. Exceptions
        // thrown from run come back here, so the dialogs below are the only place errors reach the
        // user.
        try {
            // サービスを取得し、実行します
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        // Runs on the progress service's thread. It captures ifile, metaDir,
                        // isRunWsdlExe and dotNetSdkDir from the enclosing method.
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            try {
                                // Declares 10 work units, but only the two worked(1) calls after
                                // the file loop report progress.
                                monitor.beginTask("blancoXsdソースコード生成", 10);
                                if (monitor.isCanceled()) {
                                    // キャンセル時には早期に処理を抜ける。
                                    return;
                                }

                                // blanco.cs フォルダを作成する。
                                monitor.subTask("フォルダ作成: blanco.csフォルダ");
                                // Server-side C# output goes under blanco.cs. The folder is
                                // refreshed before the exists check so that a folder already on
                                // disk but unknown to the workspace is not created a second time.
                                final IFolder folderDirBlanco = ifile
                                        .getProject().getFolder("blanco.cs");
                                // Refreshing a folder that does not exist yet is done before
                                // create. The result of this refresh decides which branch exists()
                                // takes.
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                if (!folderDirBlanco.exists()) {
                                    folderDirBlanco.create(true, true, monitor);
                                }
                                monitor.subTask("フォルダ作成: blanco.cs/mainフォルダ");
                                // The main subfolder is created but never passed to any generator
                                // here. Generators receive the parent blanco.cs folder.
                                final IFolder folderDirBlancoMain = folderDirBlanco
                                        .getFolder("main");
                                if (!folderDirBlancoMain.exists()) {
                                    folderDirBlancoMain.create(true, true,
                                            monitor);
                                }

                                // blanco.cs.client フォルダを作成する。
                                monitor.subTask("フォルダ作成: blanco.cs.clientフォルダ");
                                // Client-side C# output goes under blanco.cs.client. It gets the
                                // same refresh-then-create sequence as blanco.cs.
                                final IFolder folderDirBlancoClient = ifile
                                        .getProject()
                                        .getFolder("blanco.cs.client");
                                folderDirBlancoClient.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                if (!folderDirBlancoClient.exists()) {
                                    folderDirBlancoClient.create(true, true,
                                            monitor);
                                }
                                monitor.subTask("フォルダ作成: blanco.cs.client/mainフォルダ");
                                // As with blanco.cs/main, this subfolder is only ensured to exist.
                                final IFolder folderDirBlancoMainClient = folderDirBlancoClient
                                        .getFolder("main");
                                if (!folderDirBlancoMainClient.exists()) {
                                    folderDirBlancoMainClient.create(true, true,
                                            monitor);
                                }

                                // blanco.asmx フォルダを作成する。
                                monitor.subTask("フォルダ作成: blanco.asmxフォルダ");
                                // ASMX output from BlancoSoapWsdl2Asmx goes under blanco.asmx.
                                final IFolder folderDirBlancoAsmx = ifile
                                        .getProject().getFolder("blanco.asmx");
                                folderDirBlancoAsmx.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                if (!folderDirBlancoAsmx.exists()) {
                                    folderDirBlancoAsmx.create(true, true,
                                            monitor);
                                }

                                monitor.subTask("ディレクトリ: テンポラリフォルダの調整");
                                // Deleting and then recreating tmp/soap/xsd leaves it empty at the
                                // start of every run. The order matters: creating first would keep
                                // the previous run's contents.
                                BlancoSOAPPluginUtil.deleteFolder(ifile,
                                        monitor, "tmp/soap/xsd");
                                BlancoSOAPPluginUtil.createFolder(ifile,
                                        monitor, "tmp/soap/xsd");
                                // The folder is looked up again after it is recreated, and
                                // refreshed so that the workspace sees its current state.
                                IFolder folderDirSoapXsd = BlancoSOAPPluginUtil
                                        .findFolder(ifile, monitor,
                                                "tmp/soap/xsd");
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                                // The earlier exists() check on metaDir is what lets this lookup
                                // be used without a null check.
                                final IFolder folderDirMetaDir = BlancoSOAPPluginUtil
                                        .findFolder(ifile, monitor, metaDir);
                                folderDirMetaDir.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);

                                // members() returns only the direct children, so files in
                                // subfolders of metaDir are not processed.
                                final IResource[] resourcesMetaFiles = folderDirMetaDir
                                        .members();
                                // Cancellation is checked once per member, so a file already being
                                // processed always runs to completion before the loop stops.
                                for (int index = 0; index < resourcesMetaFiles.length; index++) {
                                    if (monitor.isCanceled()) {
                                        // キャンセル時には早期に処理を抜ける。
                                        return;
                                    }

                                    // Folders and other non-file members are skipped. They still
                                    // count in the denominator of the progress text.
                                    if (resourcesMetaFiles[index] instanceof IFile) {
                                        final IFile fileLookMetaFile = (IFile) resourcesMetaFiles[index];
                                        if ("xsd".equals(fileLookMetaFile
                                                .getFileExtension())) {
                                            // The counter uses index + 1 over all members. For
                                            // example, the second of three members, whatever its
                                            // type, is shown as (2/3).
                                            monitor
                                                    .subTask("C#.NETソースコード作成: ファイル["
                                                            + fileLookMetaFile
                                                                    .getName()
                                                            + "]の妥当性チェックを処理します ("
                                                            + (index + 1)
                                                            + "/"
                                                            + resourcesMetaFiles.length
                                                            + ")");

                                            // The name without its extension is passed to the
                                            // validator. It is kept final because the anonymous
                                            // class below captures it.
                                            final String fileName = BlancoNameUtil
                                                    .trimFileExtension(fileLookMetaFile
                                                            .getName());
                                            // A null here stops the whole run. The exception
                                            // reaches the catch (Exception) below and becomes an
                                            // InvocationTargetException.
                                            if (fileName == null) {
                                                throw new IllegalArgumentException(
                                                        "処理の過程で加工後のファイル名がnullになってしまいました。加工前のファイル名["
                                                                + fileLookMetaFile.getName() + "]");
                                            }
                                            try {
                                                // File2StreamWrapper opens the .xsd file on disk and
                                                // hands its input stream to process. The output
                                                // target is given as null, and the override never
                                                // uses the output stream.
                                                new File2StreamWrapper(
                                                        fileLookMetaFile
                                                                .getLocation()
                                                                .toFile(), null) {
                                                    protected void process(
                                                            InputStream inStream,
                                                            OutputStream outStreamIgnore)
                                                            throws Exception {
                                                        // Only validation happens for .xsd files. No source
                                                        // is written from them in this method.
                                                        new BlancoXsdXsdValidator()
                                                                .process(
                                                                        inStream,
                                                                        fileName);
                                                    }
                                                }.run();
                                            } catch (IllegalArgumentException ex) {
                                                BlancoSOAPPlugin.log(ex);
                                                // The original exception is logged first. It is then
                                                // rethrown with the file name prepended, so the
                                                // dialog tells the user which file failed.
                                                throw new IllegalArgumentException(
                                                        "ファイル["
                                                                + fileLookMetaFile
                                                                        .getName()
                                                                + "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n"
                                                                + ex.toString());
                                            }
                                        } else if ("wsdl".equals(fileLookMetaFile
                                                .getFileExtension())) {
                                            // The .wsdl branch runs up to five generators on the
                                            // same file in a fixed order: server C#, client C#,
                                            // optional server and client wsdl output, then ASMX.
                                            monitor
                                                    .subTask("C#.NETソースコード作成: ファイル["
                                                            + fileLookMetaFile
                                                                    .getName()
                                                            + "]の処理をおこないます ("
                                                            + (index + 1)
                                                            + "/"
                                                            + resourcesMetaFiles.length
                                                            + ")");
                                            try {

                                                // The boolean true selects generation into
                                                // blanco.cs. The same WSDL is processed again with
                                                // false for the client folder.
                                                new BlancoSoapWsdl2CsClass()
                                                        .process(
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                folderDirBlanco
                                                                        .getLocation()
                                                                        .toFile(),
                                                                true);
                                                // A new generator instance is used for the client
                                                // pass instead of reusing the server-side one.
                                                new BlancoSoapWsdl2CsClass()
                                                        .process(
                                                                fileLookMetaFile
                                                                        .getLocation()
                                                                        .toFile(),
                                                                folderDirBlancoClient
                                                                        .getLocation()
                                                                        .toFile(),
                                                                false);

                                                // With isRunWsdlExe false, both wsdl runs are
                                                // skipped and dotNetSdkDir is never read.
                                                if (isRunWsdlExe) {
                                                    BlancoSoapDotNetWsdlExe wsdlexe = new BlancoSoapDotNetWsdlExe();
                                                    wsdlexe.setDotNetSdkDir(dotNetSdkDir);
                                                    wsdlexe.setServer(true);
                                                    wsdlexe.process(
                                                            fileLookMetaFile
                                                                    .getLocation()
                                                                    .toFile(),
                                                            folderDirBlanco
                                                                    .getLocation()
                                                                    .toFile());
                                                }

                                                // The client run writes to blanco.cs.client with
                                                // setServer(false), mirroring the server run above.
                                                if (isRunWsdlExe) {
                                                    BlancoSoapDotNetWsdlExe wsdlexe = new BlancoSoapDotNetWsdlExe();
                                                    wsdlexe.setDotNetSdkDir(dotNetSdkDir);
                                                    wsdlexe.setServer(false);
                                                    wsdlexe.process(
                                                            fileLookMetaFile
                                                                    .getLocation()
                                                                    .toFile(),
                                                            folderDirBlancoClient
                                                                    .getLocation()
                                                                    .toFile());
                                                }

                                                // ASMX generation runs for every .wsdl file, whether
                                                // or not isRunWsdlExe is set.
                                                BlancoSoapWsdl2Asmx wsdl2Asmx = new BlancoSoapWsdl2Asmx();
                                                wsdl2Asmx.process(
                                                        fileLookMetaFile
                                                                .getLocation()
                                                                .toFile(),
                                                        folderDirBlancoAsmx
                                                                .getLocation()
                                                                .toFile());
                                            } catch (IllegalArgumentException ex) {
                                                BlancoSOAPPlugin.log(ex);
                                                // Only IllegalArgumentException gets this
                                                // file-specific message. Other exceptions from the
                                                // generators reach the outer catch without the file
                                                // name.
                                                throw new IllegalArgumentException(
                                                        "ファイル["
                                                                + fileLookMetaFile
                                                                        .getName()
                                                                + "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n"
                                                                + ex.toString());
                                            }
                                        }
                                    }
                                }

                                monitor.subTask("C#.NETソースコード作成");
                                // These two units are reported only after all files are processed.
                                // A run therefore finishes with 2 of the 10 declared units
                                // reported.
                                monitor.worked(1);

                                monitor.subTask("フォルダ更新: blanco.csフォルダを更新");
                                monitor.worked(1);
                                // The output folders are refreshed so that files the generators
                                // wrote directly to disk appear in the workspace.
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                folderDirBlancoClient.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                folderDirBlancoAsmx.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                                // A cancel seen here skips the final refresh of tmp/soap/xsd.
                                if (monitor.isCanceled()) {
                                    // キャンセル時には早期に処理を抜ける。
                                    return;
                                }

                                // The temporary folder is refreshed last so that anything written
                                // under it during the run becomes visible in the workspace.
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE, monitor);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Wrapping into InvocationTargetException is how run reports
                                // failures to busyCursorWhile. The outer catch reads the cause
                                // from it.
                                throw new InvocationTargetException(ex, ex
                                        .toString());
                            } catch (Error er) {
                                er.printStackTrace();
                                // Errors are wrapped the same way as exceptions, so they also end
                                // in a warning dialog instead of escaping to the caller.
                                throw new InvocationTargetException(er, er
                                        .toString());
                            } finally {
                                // done is called on success, cancellation and failure, which
                                // closes the progress task in every case.
                                monitor.done();
                            }
                        }
                    });
        } catch (InvocationTargetException ex) {
            // The dialog shows ex.getCause(), which holds the exception or error wrapped inside
            // run.
            BlancoSOAPPlugin.log(ex);
            MessageDialog
                    .openWarning(shell, "ソースコード生成",
                            "例外が発生しました。処理を中断します。\n" + ex.getCause().toString());
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            // InterruptedException is declared by busyCursorWhile and run. It is reported
            // separately from other failures.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    "割り込み中断例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other exception from the progress service is caught here, so process never
            // throws past this point despite its throws clause.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    "予期せぬ例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        }
    }
}
