package blanco.plugin.soap.tests;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts a workbench and runs the tests on its UI thread; prints "N passed, N failed". */
public class JUnitUiApp implements IApplication {
    private Result result;

    public Object start(final IApplicationContext context) throws Exception {
        final Display display = PlatformUI.createDisplay();
        try {
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                public void initialize(final IWorkbenchConfigurer configurer) {
                    IDE.registerAdapters();
                    configurer.setSaveAndRestore(false);
                }

                public String getInitialWindowPerspectiveId() {
                    return "org.eclipse.ui.resourcePerspective";
                }

                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
                        final IWorkbenchWindowConfigurer configurer) {
                    return new WorkbenchWindowAdvisor(configurer) {
                    };
                }

                public void postStartup() {
                    display.asyncExec(() -> {
                        try {
                            result = new JUnitCore().run(EditorTest.class, GenerateWsdlTest.class,
                                    JavaSourceTest.class, TerasolunaSourceTest.class, CsSourceTest.class);
                            ResourcesPlugin.getWorkspace().save(true, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            PlatformUI.getWorkbench().close();
                        }
                    });
                }
            });
        } finally {
            display.dispose();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader() + ": " + failure.getTrace());
        }
        final int failed = result.getFailureCount();
        System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
        return result.wasSuccessful() && result.getRunCount() > 0 ? IApplication.EXIT_OK
                : Integer.valueOf(1);
    }

    public void stop() {
    }
}
