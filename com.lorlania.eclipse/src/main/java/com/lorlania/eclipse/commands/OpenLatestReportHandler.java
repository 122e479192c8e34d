/*
 * Opens the latest report for the project selected in the workbench through the shared
 * ReportOpener, and does nothing without a selected project.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.services.WorkbenchSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenLatestReportHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EclipseProjectModel project = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event)).selectedProject();
        if (project == null) {
            return null;
        }
        try {
            Activator.getDefault().state().reportOpener().openLatest(project.id());
        } catch (Exception ex) {
            // Unlike most handlers here, failures are shown in an error dialog using the
            // exception's message instead of being rethrown, so this step never makes the command
            // fail.
            MessageDialog.openError(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", ex.getMessage());
        }
        return null;
    }
}
