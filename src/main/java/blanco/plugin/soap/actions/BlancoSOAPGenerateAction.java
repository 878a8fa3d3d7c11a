/*
 * Converts the spreadsheets in a project's meta directory into WSDL, XSD and telegram process
 * files. The meta directory is checked first. The rest runs inside the workbench busy-cursor
 * service: it creates the output folders, hands each .xls file to BlancoSoapXls2Wsdl, and
 * refreshes the outputs. Any Exception or Error inside the runnable is wrapped in
 * InvocationTargetException. The outer catch turns that into an error-log entry and a warning
 * dialog, so failures end as dialogs instead of reaching the caller. Cancelling returns quietly,
 * with no dialog.
 */
package blanco.plugin.soap.actions;

import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;
import blanco.soap.BlancoSoapXls2Wsdl;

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
 * 電文定義書・電文処理定義書からWSDLおよびXSDを生成します。
 */
public class BlancoSOAPGenerateAction {

    /**
     * メタディレクトリ内の各 .xls ファイル (電文定義書・電文処理定義書) から、WSDL ディレクトリへ WSDL と XSD
     * を、tmp/soap/telegramprocess へ電文処理定義を生成します。失敗は呼び出し元への例外ではなく警告ダイアログで通知します。
     * 
     * @param ifile
     *            設定ファイル。このファイルのプロジェクトが処理対象です。
     * @param shell
     *            ダイアログの親シェル。
     * @param workbenchMonitor
     *            ワークベンチの進捗モニタ。
     * @param metaDir
     *            電文定義書・電文処理定義書のあるメタディレクトリ (プロジェクト相対)。
     * @param wsdlDir
     *            WSDL, XSD の出力先ディレクトリ (プロジェクト相対)。
     * @param generateXsdElementDeclaration
     *            XSD に要素宣言を生成する場合は true。
     * @throws InvocationTargetException
     * @throws InterruptedException
     */
    public static final void processBlancoSOAP(final IFile ifile,
        final Shell shell, final IProgressMonitor workbenchMonitor,
        final String metaDir, final String wsdlDir,
        final boolean generateXsdElementDeclaration)
        throws InvocationTargetException, InterruptedException {
        // The check is made before any folder is created, so a missing meta directory leaves the
        // project unchanged. It looks only at the workspace tree, so a folder made on disk outside
        // Eclipse and not yet refreshed counts as missing.
        if (ifile.getProject().getFolder(metaDir).exists() == false) {
            MessageDialog.openWarning(shell, "ソースコード生成",
                "メタディレクトリ (" + metaDir + ") "
                        + "が存在しません。"
                        + "処理を中断します。");
            return;
        }

        // busyCursorWhile blocks until the runnable finishes and rethrows its
        // InvocationTargetException or InterruptedException, which the catches below handle.
        try {
            // ワークベンチのメッセージ配下で進捗状態をモニタする。
            PlatformUI.getWorkbench().getProgressService()
                .busyCursorWhile(new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException
                    {
                        try {
                            monitor.beginTask("blancoSOAP WSDL/XSD生成", 10);
                            if (monitor.isCanceled() == true) {
                                // Every early return inside the runnable still passes through the
                                // finally block, which calls monitor.done.
                                return;
                            }
                            monitor.subTask("フォルダ作成: " + wsdlDir + "フォルダ");
                            // createFolder also creates missing parent folders, so a nested WSDL
                            // directory such as "out/wsdl" works.
                            final IFolder folderDirWsdl = BlancoSOAPPluginUtil.createFolder(ifile, monitor, wsdlDir);

                            monitor.subTask("フォルダ作成: tmpフォルダ");
                            // The telegram process definitions go below tmp, where the
                            // TERASOLUNA generation reads them later.
                            final IFolder folderDirTmp = BlancoSOAPPluginUtil.createFolder(ifile, monitor, "tmp");

                            IFolder folderDirMetaDir = BlancoSOAPPluginUtil.findFolder(ifile, monitor, metaDir);
                            // members() lists only resources the workspace knows about, so this
                            // deep refresh first picks up spreadsheets copied into the folder
                            // outside Eclipse.
                            folderDirMetaDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                            // This snapshot of the meta directory is taken once; folders and files
                            // without the xls extension are skipped below.
                            final IResource[] resourcesMetaFiles = folderDirMetaDir.members();

                            for (int index = 0; index < resourcesMetaFiles.length; index++) {
                                // Cancellation is checked once per member, so a cancel stops
                                // between files. Files already converted keep their output, and
                                // the refreshes at the end are skipped.
                                if (monitor.isCanceled() == true) {
                                    return;
                                }
                                if (resourcesMetaFiles[index] instanceof IFile == false) {
                                    // ファイルではないので処理しない。
                                    continue;
                                }
                                IFile fileLookMetaFile = (IFile) resourcesMetaFiles[index];
                                // The comparison is exact and case-sensitive, so "order.XLS" and
                                // "order.xlsx" are both skipped without any message.
                                if ("xls".equals(fileLookMetaFile.getFileExtension()) == false) {
                                    // 処理対象外のファイル
                                    continue;
                                }

                                // The index counts every member, including folders and non-xls
                                // files that are skipped.
                                monitor.subTask("WSDL/XSD作成: "
                                        + "ファイル["
                                        + fileLookMetaFile.getName()
                                        + "]を処理します ("
                                        + (index + 1)
                                        + "/" + resourcesMetaFiles.length + ")");

                                // An IllegalArgumentException is logged and rethrown with the file
                                // name, which stops the remaining files as well.
                                try {
                                    // The converter receives plain file-system paths from
                                    // getLocation, so it writes outside the workspace API.
                                    new BlancoSoapXls2Wsdl().process(
                                            fileLookMetaFile.getLocation().toFile(),
                                            folderDirWsdl.getLocation().toFile(),
                                            folderDirTmp.getLocation().toFile(),
                                            generateXsdElementDeclaration);
                                } catch (IllegalArgumentException ex) {
                                    // The same failure is logged again at the outer catch, wrapped
                                    // in InvocationTargetException, so it appears twice in the
                                    // error log.
                                    BlancoSOAPPlugin.log(ex);
                                    throw new IllegalArgumentException(
                                            "ファイル[" + fileLookMetaFile.getName() + "]の処理中にエラーが発生しました。処理を中断します。\n\n" +
                                                    ex.toString());
                                }
                            }

                            monitor.subTask("フォルダ更新: " + wsdlDir + "フォルダを更新");
                            monitor.worked(1);
                            // The converter writes through java.io, so the refresh makes the new
                            // WSDL and XSD files visible in the workspace.
                            folderDirWsdl.refreshLocal(IResource.DEPTH_INFINITE, monitor);

                            if (monitor.isCanceled() == true) {
                                return;
                            }

                            // Refreshing tmp makes the telegram process definitions written under
                            // it visible in the workspace.
                            folderDirTmp.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new InvocationTargetException(e, e.toString());
                        } catch (Error e) {
                            e.printStackTrace();
                            throw new InvocationTargetException(e, e.toString());
                        } finally {
                            monitor.done();
                        }
                    }
                });
        } catch (InvocationTargetException ex) {
            BlancoSOAPPlugin.log(ex);
            // getCause is the exception thrown inside the runnable. For a failing spreadsheet its
            // text carries the file name and the converter's message, and the tests look for both
            // in this dialog.
            MessageDialog.openWarning(shell, "ソースコード生成",
                "例外が発生しました。処理を中断します。\n" + ex.getCause().toString());
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            MessageDialog.openWarning(shell, "ソースコード生成",
                "割り込み中断例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            MessageDialog.openWarning(shell, "ソースコード生成",
                "予期せぬ例外が発生しました。処理を中断します。\n" + ex.toString());
            ex.printStackTrace();
        }
    }

}
