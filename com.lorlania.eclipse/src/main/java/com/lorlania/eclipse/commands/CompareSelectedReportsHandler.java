/*
 * Compares the two scans selected in the Reports view when both belong to the same project. Any
 * other selection count, or two scans from different projects, brings up an information dialog
 * instead. Comparison failures become ExecutionException.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.views.ReportsView;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class CompareSelectedReportsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<ScanSnapshot> selected = selectedSnapshots();
        // The size test runs first, so get(0) and get(1) are reached only when exactly two entries
        // exist. For example, one or three selected scans stop here.
        if (selected.size() != 2 || !selected.get(0).projectId().equals(selected.get(1).projectId())) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", "Select exactly two completed scans from the same project.");
            return null;
        }
        try {
            // The second selected scan goes first, the same argument order CompareLatestHandler
            // uses.
            Activator.getDefault().state().reportOpener().compare(selected.get(1), selected.get(0));
        } catch (Exception ex) {
            throw new ExecutionException("Unable to compare selected LorlaNia reports.", ex);
        }
        return null;
    }

    /**
     * Returns an empty list when the Reports view is not open on the active page, and that empty
     * list then fails the size check.
     */
    private List<ScanSnapshot> selectedSnapshots() {
        IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        if (view instanceof ReportsView reportsView) {
            return reportsView.selectedSnapshots();
        }
        return List.of();
    }
}
