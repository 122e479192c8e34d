/*
 * Runs a scan limited to the one source file selected in the workbench. execute checks in order
 * that a project and a supported file are selected, that the runtime configuration is ready, and
 * that the no-license file allowance permits this file; only then does it pass project and file to
 * the shared scan service. The allowance counts distinct source files across the project's
 * completed snapshots, which live in the plugin's shared state. When the cap is reached, the user
 * can open preferences or reset that history.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportDeletion;
import com.lorlania.eclipse.scanner.WorkspaceScanService;
import com.lorlania.eclipse.services.RuntimeConfigurationPrompt;
import com.lorlania.eclipse.services.RuntimePrerequisiteService;
import com.lorlania.eclipse.services.WorkbenchSelection;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;

public class ScanCurrentFileHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The selection wrapper yields both the project and the file, and either can be null when
        // the selection holds no supported source file.
        WorkbenchSelection selection = new WorkbenchSelection(HandlerUtil.getCurrentSelection(event));
        EclipseProjectModel project = selection.selectedProject();
        Path file = selection.selectedSourceFile();
        if (project == null || file == null) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", "Select a supported source file first.");
            return null;
        }
        // A false result ends the command here with no further message from this handler.
        if (!new RuntimeConfigurationPrompt().ensureReadyForScan(Display.getDefault().getActiveShell(), true)) {
            return null;
        }
        if (!ensureUnlicensedAllowance(project, file)) {
            return null;
        }
        new WorkspaceScanService(Activator.getDefault().state()).runProjectScan(project, file);
        return null;
    }

    private boolean ensureUnlicensedAllowance(EclipseProjectModel project, Path file) {
        RuntimePrerequisiteService prerequisites = new RuntimePrerequisiteService(Activator.getDefault().state());
        // The allowance applies only when a license is required and no license is either available
        // or configured; any one of those conditions lets the scan run.
        if (!prerequisites.licenseRequiredForScan() || prerequisites.license().available() || prerequisites.licenseConfigured()) return true;
        // Blank or missing source files are dropped, and paths are normalized before they enter
        // the set, so one file recorded in different spellings counts once.
        Set<String> files = Activator.getDefault().state().snapshots().completedForProject(project.id()).stream()
                .map(ScanSnapshot::sourceFile)
                .filter(value -> value != null && !value.isBlank())
                .map(this::normalized)
                .collect(Collectors.toSet());
        // A file already in the set never uses up a new slot. With 5 distinct files recorded,
        // rescanning one of them passes and a sixth file reaches the dialog; with 4 recorded, any
        // file passes.
        if (files.contains(normalized(file.toString())) || files.size() < 5) return true;
        int choice = MessageDialog.open(MessageDialog.WARNING, Display.getDefault().getActiveShell(), "LorlaNia Code Scanner",
                "No-license mode supports 5 unique source files. Configure a beta license or delete this project's LorlaNia report history to start a fresh no-license set.",
                MessageDialog.NONE,
                new String[]{"Open Preferences", "Delete Reports and Run Fresh Scan", "Cancel"});
        // Button indexes follow the label array: 0 opens preferences, 1 resets the history, and
        // any other result returns false.
        if (choice == 0) {
            PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(),
                    "com.lorlania.eclipse.preferences", null, null).open();
            // The scan does not start, even after the preferences dialog closes; the command must
            // be run again.
            return false;
        }
        // A successful reset returns true, so execute goes straight on to the scan.
        if (choice == 1) return deleteProjectReports(project);
        return false;
    }

    private boolean deleteProjectReports(EclipseProjectModel project) {
        try {
            ReportDeletion deletion = new ReportDeletion();
            // The report directories are found through the snapshots, so they are removed before
            // the snapshot records; any exception stops the loop and skips the record deletion.
            for (ScanSnapshot snapshot : Activator.getDefault().state().snapshots().completedForProject(project.id())) {
                deletion.deleteReportDirectory(snapshot.reportDirectory());
            }
            Activator.getDefault().state().snapshots().deleteForProject(project.id());
            return true;
        } catch (Exception exception) {
            // The exception message is shown as is, and false ends the command without scanning.
            MessageDialog.openError(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", exception.getMessage());
            return false;
        }
    }

    /**
     * Resolves relative paths against the process working directory and removes . and .. parts. On
     * Windows it also lowercases, so C:\Src\..\Src\A.java and c:\src\a.java give the same key
     * there.
     */
    private String normalized(String value) {
        String normalized = Path.of(value).toAbsolutePath().normalize().toString();
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? normalized.toLowerCase(Locale.ROOT)
                : normalized;
    }
}
