/*
 * Opens a scan's report directory with the desktop's default handler. It uses the first scan
 * selected in the Reports view, or, when none is selected, the first completed scan of the project
 * selected in the workbench. A selected project is required even when the Reports view has a
 * selection.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.services.WorkbenchSelection;
import com.lorlania.eclipse.views.ReportsView;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class RevealReportFolderHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EclipseProjectModel project = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event)).selectedProject();
        if (project == null) {
            return null;
        }
        List<ScanSnapshot> snapshots = selectedSnapshots();
        // The project's completed scans are used only on an empty view selection. For example, one
        // selected scan from another project still wins over the selected project.
        if (snapshots.isEmpty()) {
            snapshots = Activator.getDefault().state().snapshots().completedForProject(project.id());
        }
        if (!snapshots.isEmpty()) {
            // Nothing opens when no scans exist. The boolean from Program.launch is ignored, so a
            // failed launch gives no feedback.
            Program.launch(snapshots.get(0).reportDirectory().toString());
        }
        return null;
    }

    private List<ScanSnapshot> selectedSnapshots() {
        IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        if (view instanceof ReportsView reportsView) {
            return reportsView.selectedSnapshots();
        }
        return List.of();
    }
}
