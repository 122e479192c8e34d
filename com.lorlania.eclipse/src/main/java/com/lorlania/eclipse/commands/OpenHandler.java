/*
 * Switches the active window to the plugin perspective, then shows either the Config view or the
 * Reports and Report views. The choice depends on whether both the Java runtime and OpenGrep
 * prerequisites report as available. Any exception, from the perspective switch or from showing a
 * view, is wrapped in ExecutionException.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.PrerequisiteStatus;
import com.lorlania.eclipse.services.RuntimePrerequisiteService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class OpenHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // The perspective is shown before the page is read and the views are opened, so the
            // views open in the perspective's page.
            PlatformUI.getWorkbench().showPerspective(PluginIds.PERSPECTIVE_ID, window);
            IWorkbenchPage page = window.getActivePage();
            // When setup is incomplete, the Config view opens first and a dialog then explains why
            // the reports were not shown.
            if (!runtimeToolsReady()) {
                page.showView(PluginIds.CONFIG_VIEW_ID);
                MessageDialog.openInformation(
                        window.getShell(),
                        "LorlaNia Code Scanner",
                        "LorlaNia Code Scanner configuration is not complete. Set up Config before opening scanner reports."
                );
            } else {
                page.showView(PluginIds.REPORTS_VIEW_ID);
                // Shown after the Reports view, so this view is the one left active.
                page.showView(PluginIds.REPORT_VIEW_ID);
            }
            return null;
        } catch (Exception ex) {
            throw new ExecutionException("Unable to open LorlaNia views.", ex);
        }
    }

    /**
     * A fresh RuntimePrerequisiteService is built on each run, so the check reflects the current
     * configuration. Both probes run before their results are combined, even when the Java check
     * already failed.
     */
    private boolean runtimeToolsReady() {
        RuntimePrerequisiteService prerequisites = new RuntimePrerequisiteService(Activator.getDefault().state());
        PrerequisiteStatus java = prerequisites.javaRuntime();
        PrerequisiteStatus openGrep = prerequisites.openGrep();
        return java.available() && openGrep.available();
    }
}
