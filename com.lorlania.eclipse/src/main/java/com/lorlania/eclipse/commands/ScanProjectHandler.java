/*
 * Scans the whole selected project, asking whether to run fresh or to reuse results from a
 * completed scan. After the project check and the runtime readiness check, the user picks a mode.
 * A fresh scan passes a null file to the scan service, whereas the single-file handler passes the
 * selected path. Reuse hands over the first completed snapshot of the project.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.scanner.WorkspaceScanService;
import com.lorlania.eclipse.services.RuntimeConfigurationPrompt;
import com.lorlania.eclipse.services.WorkbenchSelection;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class ScanProjectHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EclipseProjectModel project = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event)).selectedProject();
        if (project == null) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", "No open Eclipse project is selected.");
            return null;
        }
        if (!new RuntimeConfigurationPrompt().ensureReadyForScan(Display.getDefault().getActiveShell())) {
            return null;
        }
        WorkspaceScanService service = new WorkspaceScanService(Activator.getDefault().state());
        // Default index 0 makes a fresh scan the preselected button; Cancel and any other result
        // fall through with no action.
        int choice = MessageDialog.open(MessageDialog.QUESTION, Display.getDefault().getActiveShell(),
                "LorlaNia scan mode", "Choose how this scan should produce OpenGrep input.", 0,
                "Fresh scan", "Reuse previous OpenGrep results", "Cancel");
        if (choice == 0) {
            service.runProjectScan(project, null);
        } else if (choice == 1) {
            reusePrevious(project, service);
        }
        return null;
    }

    private void reusePrevious(EclipseProjectModel project, WorkspaceScanService service) {
        List<ScanSnapshot> snapshots = Activator.getDefault().state().snapshots().completedForProject(project.id());
        // With no completed snapshot there is nothing to reuse, so the user is told and no scan
        // starts.
        if (snapshots.isEmpty()) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner",
                    "No completed scan exists to reuse OpenGrep results from.");
            return;
        }
        // Only the first snapshot in the store's list is reused, so which scan that is depends on
        // the store's ordering.
        service.runReuseOpenGrepScan(project, snapshots.get(0));
    }
}
