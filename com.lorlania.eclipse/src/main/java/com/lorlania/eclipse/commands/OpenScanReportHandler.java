/*
 * Opens the report of the first scan selected in the Reports view. When the view is not open or
 * nothing is selected, it hands the same event to OpenLatestReportHandler, which uses the project
 * from the workbench selection instead.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.views.ReportsView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class OpenScanReportHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ScanSnapshot snapshot = selectedSnapshot();
        if (snapshot == null) {
            // The fallback always returns null and reports its own errors in a dialog, so no
            // ExecutionException comes from this path.
            return new OpenLatestReportHandler().execute(event);
        }
        try {
            Activator.getDefault().state().reportOpener().openSnapshot(snapshot, null);
        } catch (Exception ex) {
            throw new ExecutionException("Unable to open selected LorlaNia report.", ex);
        }
        return null;
    }

    private ScanSnapshot selectedSnapshot() {
        IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        if (!(view instanceof ReportsView reportsView) || reportsView.selectedSnapshots().isEmpty()) {
            return null;
        }
        // With several scans selected, only the first one is opened.
        return reportsView.selectedSnapshots().get(0);
    }
}
