/*
 * After a yes/no confirmation, deletes the report directories of every completed scan of the
 * selected project, then drops that project's snapshot records from the store and refreshes the
 * Reports view if it is open. A failure partway through becomes ExecutionException. Directories
 * removed before the failure stay removed, and the store keeps its records.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportDeletion;
import com.lorlania.eclipse.services.WorkbenchSelection;
import com.lorlania.eclipse.views.ReportsView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteReportsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EclipseProjectModel project = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event)).selectedProject();
        // Short-circuit evaluation means the question dialog appears only when a project is
        // selected. Answering no ends the command with nothing deleted.
        if (project == null || !confirm(project.label())) {
            return null;
        }
        ReportDeletion deletion = new ReportDeletion();
        try {
            // The store is queried before deleteForProject runs, so the loop still sees every
            // completed snapshot's directory.
            for (ScanSnapshot snapshot : Activator.getDefault().state().snapshots().completedForProject(project.id())) {
                deletion.deleteReportDirectory(snapshot.reportDirectory());
            }
            // Runs only after every directory deletion has succeeded.
            Activator.getDefault().state().snapshots().deleteForProject(project.id());
            refreshReportsView();
        } catch (Exception ex) {
            throw new ExecutionException("Unable to delete LorlaNia reports.", ex);
        }
        return null;
    }

    private boolean confirm(String label) {
        return MessageDialog.openQuestion(
                Display.getDefault().getActiveShell(),
                "LorlaNia Code Scanner",
                "Delete generated LorlaNia report folders for " + label + "?"
        );
    }

    /**
     * With no active window or page, the refresh is skipped instead of raising an error after the
     * deletion has already happened.
     */
    private void refreshReportsView() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null || window.getActivePage() == null) {
            return;
        }
        IViewPart view = window.getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        if (view instanceof ReportsView reportsView) {
            reportsView.refresh();
        }
    }
}
