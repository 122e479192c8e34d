/*
 * Scans every open workspace project in turn once the runtime configuration prompt reports
 * readiness. Otherwise the command ends without scanning.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.scanner.WorkspaceScanService;
import com.lorlania.eclipse.services.RuntimeConfigurationPrompt;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

public class ScanAllProjectsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if (!new RuntimeConfigurationPrompt().ensureReadyForScan(Display.getDefault().getActiveShell())) {
            return null;
        }
        // The list of open projects is taken once, when the command runs, and passed to the
        // sequential runner.
        new WorkspaceScanService(Activator.getDefault().state())
                .runProjectsSequentially(Activator.getDefault().state().projects().openProjects());
        return null;
    }
}
