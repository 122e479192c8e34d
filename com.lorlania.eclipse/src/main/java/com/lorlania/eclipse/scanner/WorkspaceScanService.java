/*
 * Runs scans as Eclipse background jobs and records every outcome. Each entry point gets a scan id
 * and an output folder under the project, then calls runScanSynchronously. That method asks the
 * shared ScannerRunner from LorlaniaPluginState to run the scanner and turns the result into a
 * ScanSnapshot stored under the history limit. For completed scans it also opens the report and
 * refreshes the reports view on the UI thread. Batch scans run projects one after another in a
 * single job. The reuse path copies an earlier scan's grep results into the new folder and tells
 * the scanner to skip running the grep step.
 */
package com.lorlania.eclipse.scanner;

import com.lorlania.eclipse.LorlaniaPluginState;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ReportBundle;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.models.ScannerRunRequest;
import com.lorlania.eclipse.models.ScannerRunResult;
import com.lorlania.eclipse.reports.ReportAccess;
import com.lorlania.eclipse.reports.ReportLoader;
import com.lorlania.eclipse.views.ReportsView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Scan orchestration for the Eclipse workbench.
 */
public class WorkspaceScanService {

    /**
     * Supplies the runner, preferences, snapshot store, report opener and plugin paths that every
     * scan shares.
     */
    private final LorlaniaPluginState state;
    private final ScannerCommandBuilder commandBuilder = new ScannerCommandBuilder();
    private final ReportLoader reportLoader = new ReportLoader();

    public WorkspaceScanService(LorlaniaPluginState state) {
        this.state = state;
    }

    /**
     * A null sourceFile scans the whole project; the grep step always runs on this path.
     */
    public void runProjectScan(EclipseProjectModel model, Path sourceFile) {
        runProjectScan(model, sourceFile, false);
    }

    /**
     * A scan that fails still lets the loop continue, because the status from runScanSynchronously
     * is ignored and the job ends with OK unless cancelled.
     */
    public void runProjectsSequentially(List<EclipseProjectModel> projects) {
        Job job = new Job("LorlaNia scan all projects") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                for (EclipseProjectModel model : projects) {
                    // Checked only between projects; a scan already running sees the same monitor
                    // through ScannerRunner and is cancelled there.
                    if (monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    runScanSynchronously(model, null, false, monitor);
                }
                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.schedule();
    }

    public void runReuseOpenGrepScan(EclipseProjectModel model, ScanSnapshot source) {
        Job job = new Job("LorlaNia reuse OpenGrep results: " + model.label()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // A fresh id gives a fresh folder, so the source scan's files are only read.
                    // If the copy throws, for example because the source has no results file, an
                    // ERROR status is returned and no snapshot is saved.
                    String scanId = createScanId();
                    Path outputDirectory = commandBuilder.workspaceReportDirectory(model.location(), scanId);
                    Files.createDirectories(OpenGrepResultPaths.resultsDirectory(outputDirectory));
                    Files.copy(OpenGrepResultPaths.resultsFile(source.reportDirectory()),
                            OpenGrepResultPaths.resultsFile(outputDirectory),
                            StandardCopyOption.REPLACE_EXISTING);
                    // Skip is true so the scanner reads the copied results instead of regenerating
                    // them; the whole project is the target.
                    return runScanSynchronously(model, null, true, monitor, scanId, outputDirectory);
                } catch (Exception exception) {
                    return new Status(IStatus.ERROR, PluginIds.PLUGIN_ID,
                            "Unable to reuse OpenGrep results.", exception);
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    private void runProjectScan(EclipseProjectModel model, Path sourceFile, boolean skipOpenGrepExecution) {
        // Id and folder are computed on the caller's thread when the job is created, while the
        // batch path creates them inside the job.
        String scanId = createScanId();
        Path outputDirectory = commandBuilder.workspaceReportDirectory(model.location(), scanId);
        Job job = new Job("LorlaNia scan: " + model.label()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return runScanSynchronously(model, sourceFile, skipOpenGrepExecution, monitor, scanId, outputDirectory);
            }
        };
        job.setUser(true);
        job.schedule();
    }

    private IStatus runScanSynchronously(EclipseProjectModel model, Path sourceFile,
            boolean skipOpenGrepExecution, IProgressMonitor monitor) {
        // Each call makes its own id, so every project in a batch gets a separate folder.
        String scanId = createScanId();
        return runScanSynchronously(model, sourceFile, skipOpenGrepExecution, monitor, scanId,
                commandBuilder.workspaceReportDirectory(model.location(), scanId));
    }

    /**
     * Every outcome is saved as a snapshot, and a snapshot that cannot be written is thrown on. A
     * thrown exception is recorded as exit code 1 and FAILED. OK is returned even for a nonzero
     * exit; only an exception yields ERROR.
     */
    private IStatus runScanSynchronously(EclipseProjectModel model, Path sourceFile,
            boolean skipOpenGrepExecution, IProgressMonitor monitor, String scanId, Path outputDirectory) {
        // Stored as ISO-8601 text from Instant.toString, alongside the end time taken when the
        // snapshot is built.
        String startedAt = Instant.now().toString();
        try {
            ScannerRunResult result = state.scannerRunner().run(
                    request(model, sourceFile, outputDirectory, skipOpenGrepExecution), monitor);
            saveSnapshot(model, sourceFile, scanId, outputDirectory, startedAt, result, null);
            return Status.OK_STATUS;
        } catch (Exception exception) {
            // Exceptions from building the request, such as an unresolvable service path, also end
            // up here and are recorded as FAILED with exit code 1.
            saveSnapshot(model, sourceFile, scanId, outputDirectory, startedAt,
                    new ScannerRunResult(1, false, false), exception);
            return new Status(IStatus.ERROR, PluginIds.PLUGIN_ID,
                    "LorlaNia scan failed: " + exception.getMessage(), exception);
        }
    }

    private ScannerRunRequest request(EclipseProjectModel model, Path sourceFile,
            Path outputDirectory, boolean skipOpenGrepExecution) throws IOException {
        Path scannerServicePath = scannerServicePath();
        // File scans pass the file itself as the --project target.
        Path target = sourceFile == null ? model.location() : sourceFile;
        // resultsPath is always null here, so the builder always receives a non-null project path
        // from this class.
        return new ScannerRunRequest(scannerServicePath, target, null, outputDirectory, model.name(),
                skipOpenGrepExecution, state.preferences().language());
    }

    /**
     * Precedence is the preference, then the packaged service, then a scanner-service folder
     * beside the plugin root; toRealPath throws IOException if that last folder does not exist,
     * which surfaces as a failed scan.
     */
    private Path scannerServicePath() throws IOException {
        String configured = state.preferences().scannerServicePath();
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured.trim());
        }
        Path packaged = state.packagedScannerServicePath().orElse(null);
        if (packaged != null) {
            return packaged;
        }
        return state.pluginRoot().resolve("..").resolve("scanner-service").normalize().toRealPath();
    }

    private void saveSnapshot(EclipseProjectModel model, Path sourceFile, String scanId,
            Path outputDirectory, String startedAt, ScannerRunResult result, Exception exception) {
        ScanSnapshot snapshot = createSnapshot(model, sourceFile, scanId, outputDirectory, startedAt, result, exception);
        state.snapshots().save(snapshot, state.preferences().historyLimit());
        if (snapshot.completed()) {
            publishCompletedReport(snapshot);
        }
    }

    private ScanSnapshot createSnapshot(EclipseProjectModel model, Path sourceFile, String scanId,
            Path outputDirectory, String startedAt, ScannerRunResult result, Exception exception) {
        // Cancellation outranks success: (130, false, true) gives CANCELLED, (0, true, false)
        // COMPLETED and (2, false, false) FAILED.
        ScanStatus status = result.cancelled() ? ScanStatus.CANCELLED
                : result.successful() ? ScanStatus.COMPLETED : ScanStatus.FAILED;
        // Report counts are read only for completed scans. The array order is crypto functions,
        // operation groups and FIPS findings, matching the three count arguments below.
        int[] counts = status == ScanStatus.COMPLETED ? counts(scanId, outputDirectory) : new int[] { 0, 0, 0 };
        // Target kind is PROJECT or FILE, the source path is empty for project scans, and the
        // message is empty when no exception occurred.
        return new ScanSnapshot(scanId, model.id(), model.name(), model.location().toString(),
                sourceFile == null ? "PROJECT" : "FILE",
                sourceFile == null ? "" : sourceFile.toString(), startedAt, Instant.now().toString(),
                status, outputDirectory, counts[0], counts[1], counts[2], result.exitCode(),
                exception == null ? "" : exception.getMessage());
    }

    private int[] counts(String scanId, Path outputDirectory) {
        try {
            ReportBundle bundle = reportLoader.load(scanId, outputDirectory);
            return new int[] { ReportAccess.cryptoFunctionCount(bundle),
                    ReportAccess.operationGroupCount(bundle), ReportAccess.fipsFindingCount(bundle) };
        } catch (IOException exception) {
            // An unreadable report yields zeros rather than failing the scan, so a COMPLETED
            // snapshot can show 0 for every count.
            return new int[] { 0, 0, 0 };
        }
    }

    private void publishCompletedReport(ScanSnapshot snapshot) {
        // This runs on a job thread, and SWT widgets may only be touched on the display thread, so
        // the work is queued with asyncExec.
        Display.getDefault().asyncExec(() -> {
            try {
                state.reportOpener().openSnapshot(snapshot, null);
            } catch (IOException exception) {
                MessageDialog.openError(Display.getDefault().getActiveShell(),
                        "LorlaNia Code Scanner", exception.getMessage());
            } finally {
                // The refresh sits in finally so the reports list updates even when opening the
                // report fails.
                refreshReportsView();
            }
        });
    }

    private void refreshReportsView() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // With no active window or page there is no view to refresh, so nothing happens.
        if (window == null || window.getActivePage() == null) {
            return;
        }
        IViewPart view = window.getActivePage().findView(PluginIds.REPORTS_VIEW_ID);
        // findView does not create the view, so only an already open reports view is refreshed.
        if (view instanceof ReportsView reportsView) {
            reportsView.refresh();
        }
    }

    private String createScanId() {
        // The suffix is a random number from 0 to 1,000,000 in base 36, e.g. 500000 becomes
        // "apsw"; two scans in the same millisecond differ only by this suffix.
        return "scan-" + System.currentTimeMillis() + "-"
                + Long.toString(Math.round(Math.random() * 1_000_000), 36);
    }
}
