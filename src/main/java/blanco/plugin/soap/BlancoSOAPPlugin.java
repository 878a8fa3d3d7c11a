/*
 * Activator for the plug-in. start stores the running instance in a static field and stop clears
 * it, so the static log and getPluginRoot helpers work only between those two calls and throw
 * NullPointerException outside them.
 */
package blanco.plugin.soap;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * blancoSOAP プラグインのアクティベータ。
 */
public class BlancoSOAPPlugin extends AbstractUIPlugin {
    /** プラグインID。 */
    public static final String PLUGIN_ID = "blanco.plugin.soap";

    /** 共有インスタンス。 */
    private static BlancoSOAPPlugin plugin;

    public void start(final BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * 例外を Eclipse のエラーログに記録する。
     */
    public static void log(final Throwable ex) {
        // String.valueOf turns a null exception message into the text "null", so the status always
        // gets a non-null message while the full exception is still attached.
        plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK,
                String.valueOf(ex.getMessage()), ex));
    }

    /**
     * プラグインのルートディレクトリを示す file: URL を取得する。
     */
    public static URL getPluginRoot() throws IOException {
        // getEntry("/") gives a bundle-internal URL, and FileLocator.toFileURL converts it to a
        // file: URL; the tests rely on this when they build java.io.File paths from getPath() to
        // reach the template workbook.
        return FileLocator.toFileURL(plugin.getBundle().getEntry("/"));
    }
}
