/*
 * After confirmation, deletes the first snapshot selected in the Reports view. It removes the
 * report directory, drops the record by scan ID, writes a line to the plugin console and refreshes
 * the view. With no active window, no open Reports view or an empty selection, nothing happens.
 * Failures become ExecutionException.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportDeletion;
import com.lorlania.eclipse.views.ReportsView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DeleteScanReportHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ScanSnapshot snapshot = selectedSnapshot();
        if (snapshot == null || !confirm(snapshot)) {
            return null;
        }
        try {
            // The directory is deleted before the record, so if the directory deletion throws, the
            // record stays in the store and the console line is not written.
            new ReportDeletion().deleteReportDirectory(snapshot.reportDirectory());
            Activator.getDefault().state().snapshots().deleteById(snapshot.scanId());
            Activator.getDefault().state().console().line("Deleted LorlaNia report snapshot " + snapshot.scanId() + ".");
            refreshReportsView();
        } catch (Exception ex) {
            throw new ExecutionException("Unable to delete selected LorlaNia report.", ex);
        }
        return null;
    }

    private ScanSnapshot selectedSnapshot() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null || window.getActivePage() == null) {
            return null;
        }
        IViewPart view = window.getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        // The pattern binding reportsView can be used after this check only because the check
        // returns whenever the view is not a ReportsView.
        if (!(view instanceof ReportsView reportsView) || reportsView.selectedSnapshots().isEmpty()) {
            return null;
        }
        // With several scans selected, only the first is handled, and the confirmation names only
        // that scan's ID.
        return reportsView.selectedSnapshots().get(0);
    }

    private boolean confirm(ScanSnapshot snapshot) {
        return MessageDialog.openQuestion(
                Display.getDefault().getActiveShell(),
                "LorlaNia Code Scanner",
                "Delete generated LorlaNia report folder for " + snapshot.scanId() + "?"
        );
    }

    /**
     * Same guard as in selectedSnapshot, so a missing window or page after a successful deletion
     * just skips the refresh.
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
