/*
 * Resolves project-relative paths against the project of a given file. createFolder, deleteFolder
 * and refreshFolder refresh the folder before acting, so folders made or removed on disk outside
 * Eclipse are seen correctly. findFolder only builds a handle and does not use its monitor.
 */
package blanco.plugin.soap.editors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * プロジェクト内のフォルダを操作するユーティリティ。 パスはすべてプロジェクトからの相対パス。
 */
public class BlancoSOAPPluginUtil {
    /**
     * ファイルが属するプロジェクトのフォルダを取得する。 存在しないフォルダのハンドルも返す。
     */
    public static IFolder findFolder(final IFile ifile, final IProgressMonitor monitor,
            final String path) throws CoreException {
        return ifile.getProject().getFolder(path);
    }

    /**
     * フォルダを親フォルダも含めて作成する。
     */
    public static IFolder createFolder(final IFile ifile, final IProgressMonitor monitor,
            final String path) throws CoreException {
        final IFolder folder = findFolder(ifile, monitor, path);
        // A depth-zero refresh syncs only this folder. One already made on disk outside Eclipse
        // then counts as existing, and create is not attempted on it.
        folder.refreshLocal(IResource.DEPTH_ZERO, monitor);
        if (!folder.exists()) {
            final IContainer parent = folder.getParent();
            // The recursion walks upward and stops at the project, which is not an IFolder. For
            // "a/b/c" with nothing present, it creates "a", then "a/b", then "a/b/c".
            if (parent instanceof IFolder && !parent.exists()) {
                createFolder(ifile, monitor, parent.getProjectRelativePath().toString());
            }
            folder.create(true, true, monitor);
        }
        return folder;
    }

    /**
     * フォルダを中身ごと削除する。
     */
    public static void deleteFolder(final IFile ifile, final IProgressMonitor monitor,
            final String path) throws CoreException {
        final IFolder folder = findFolder(ifile, monitor, path);
        folder.refreshLocal(IResource.DEPTH_ZERO, monitor);
        if (folder.exists()) {
            // Force is true, so the folder and its contents are deleted even when the workspace is
            // out of sync with the disk.
            folder.delete(true, monitor);
        }
    }

    /**
     * ファイルシステムの内容をワークスペースに反映する。
     */
    public static void refreshFolder(final IFile ifile, final IProgressMonitor monitor,
            final String path) throws CoreException {
        findFolder(ifile, monitor, path).refreshLocal(IResource.DEPTH_INFINITE, monitor);
    }
}
