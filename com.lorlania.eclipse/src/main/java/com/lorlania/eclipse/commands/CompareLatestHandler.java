/*
 * Command handler that compares two completed scans of the project selected in the workbench.
 * Without a selected project it ends silently. With fewer than two completed scans it shows an
 * information dialog, and it wraps comparison failures in ExecutionException.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.services.WorkbenchSelection;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class CompareLatestHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EclipseProjectModel project = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event)).selectedProject();
        if (project == null) {
            return null;
        }
        // The second entry of completedForProject is passed as the first argument and the first
        // entry as the second. The list's ordering therefore decides which scan fills each
        // argument.
        List<ScanSnapshot> completed = Activator.getDefault().state().snapshots().completedForProject(project.id());
        // For example, a project with exactly one completed scan stops here. The get(1) call below
        // runs only when the list has at least two entries.
        if (completed.size() < 2) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", "At least two completed scans are required.");
            return null;
        }
        try {
            Activator.getDefault().state().reportOpener().compare(completed.get(1), completed.get(0));
        } catch (Exception ex) {
            throw new ExecutionException("Unable to compare LorlaNia reports.", ex);
        }
        return null;
    }
}
