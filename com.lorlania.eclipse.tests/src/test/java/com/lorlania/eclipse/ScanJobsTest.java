/*
 * Runs the scan commands end to end against workspace projects and checks the stored snapshots,
 * report folders, markers, views, console text and dialogs that they produce. Each test resets and
 * calls Fixtures.useStubs first, then drives commands through Workbench.execute and waits on
 * Fixtures.awaitScan for the snapshot count that the project should reach. Dialogs are answered
 * ahead of time with Workbench.answer, and the tests inspect the dialog text it collects. Runs
 * that hang or fail come from small shell scripts that launcher writes into a fresh scanner
 * folder, which the scannerServicePath preference then points at.
 */
package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.scanner.WorkspaceScanService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanJobsTest {
    @TempDir
    Path temp;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.reset();
        Fixtures.useStubs();
    }

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void scanCurrentFileWritesReportsOpensThemAndMarksTheFile() throws Exception {
        IProject project = Fixtures.project("scan-file");
        IFile file = project.getFile("src/Crypto.java");
        // The reports view is opened first, so that its tree exists and can be inspected once the
        // scan is stored.
        Workbench.page().showView(PluginIds.REPORTS_VIEW_ID);

        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, file);
        // The count passed is how many snapshots the project should hold after this scan, as in
        // the later calls with 5, 6 and 3.
        ScanSnapshot snapshot = Fixtures.awaitScan(project, 1);

        assertEquals(ScanStatus.COMPLETED, snapshot.status());
        assertEquals("FILE", snapshot.scope());
        assertEquals(3, snapshot.cryptoFunctionCount());
        assertEquals(2, snapshot.fipsFindingCount());
        assertTrue(snapshot.reportDirectory().getFileName().toString().startsWith("scan-"));
        // Each scan gets its own scan-prefixed folder under reports/lorlania/scans in the
        // project's location.
        assertEquals(project.getLocation().toFile().toPath().resolve("reports/lorlania/scans"), snapshot.reportDirectory().getParent());
        assertTrue(Files.isRegularFile(snapshot.reportDirectory().resolve("crypto-functions.json")));
        assertNotNull(Workbench.page().findView(PluginIds.REPORT_VIEW_ID));
        IMarker[] markers = file.findMarkers(PluginIds.MARKER_ID, false, IResource.DEPTH_ZERO);
        assertEquals(3, markers.length);
        IMarker md5 = Arrays.stream(markers).filter(marker -> marker.getAttribute(IMarker.LINE_NUMBER, 0) == 4).findFirst().orElseThrow();
        assertEquals(IMarker.SEVERITY_ERROR, md5.getAttribute(IMarker.SEVERITY, -1));
        assertEquals("Hash: HIGH. FIPS source assessment: Source Level Violation. Confidence: HIGH.", md5.getAttribute(IMarker.MESSAGE, ""));
        // The view's selection provider is its TreeViewer, which gives access to the tree items.
        // Item 0 is the project node and its first child is the scan.
        TreeViewer tree = (TreeViewer) Workbench.page().findView(PluginIds.REPORTS_VIEW_ID).getSite().getSelectionProvider();
        assertEquals("scan-file (1 report)", tree.getTree().getItem(0).getText());
        assertTrue(tree.getTree().getItem(0).getItem(0).getText().startsWith(snapshot.scanId() + " - 3 functions"));
        // Waits for the exit line before the remaining console checks, which read the same text.
        Workbench.waitUntil(() -> console().contains("Scanner exited with 0."), "console exit line");
        assertTrue(console().contains("Command: sh " + Fixtures.stubs().resolve("scanner-service/bin/lorlania-code-scanner-cli")), console());
        assertTrue(console().contains("3 crypto functions"), console());
    }

    @Test
    void scanCurrentFileNeedsASupportedFile() throws Exception {
        IProject project = Fixtures.project("no-file");
        IFile text = Fixtures.file(project, "notes.txt", "MessageDigest.getInstance(\"MD5\")");
        // A bare project and a non-source file are both rejected with the same message, and
        // neither may store a snapshot.
        for (Object selection : new Object[] { project, text }) {
            // A fresh answer is armed in each iteration, because one answer presses only one
            // dialog.
            Workbench.DialogAnswer answer = Workbench.answer("OK");
            Workbench.execute(CommandIds.SCAN_CURRENT_FILE, selection);
            assertTrue(answer.text().contains("Select a supported source file first."), answer.text());
        }
        assertTrue(Fixtures.snapshots(project).isEmpty());
    }

    @Test
    void withoutLicenceFiveDistinctFilesScanAndASixthIsPrompted() throws Exception {
        IProject project = Fixtures.project("capped");
        Path location = project.getLocation().toFile().toPath();
        // Four files are recorded as already scanned without running a scanner, so the real scan
        // of F5 is the fifth distinct file and reaches the cap.
        for (int index = 1; index <= 4; index++) {
            Fixtures.file(project, "src/F" + index + ".java", Fixtures.JAVA_SOURCE);
            record(project, "scan-" + index, location.resolve("src/F" + index + ".java"));
        }
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, Fixtures.file(project, "src/F5.java", Fixtures.JAVA_SOURCE));
        Fixtures.awaitScan(project, 5);

        IFile sixth = Fixtures.file(project, "src/F6.java", Fixtures.JAVA_SOURCE);
        Workbench.DialogAnswer cancel = Workbench.answer("Cancel");
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, sixth);
        // The sixth distinct file triggers the no-license prompt, and Cancel must leave the count
        // at five.
        assertTrue(cancel.text().contains("No-license mode supports 5 unique source files"), cancel.text());
        Fixtures.awaitScan(project, 5);
        assertEquals(5, Fixtures.snapshots(project).size());

        // F1 has been scanned before, so rescanning it stays within the cap, runs without a prompt
        // and brings a sixth snapshot.
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, project.getFile("src/F1.java"));
        Fixtures.awaitScan(project, 6);

        // The fresh-scan button must clear the stored history and the report folders, leaving only
        // F6's scan and its single folder, as the checks below prove.
        Workbench.DialogAnswer fresh = Workbench.answer("Delete Reports and Run Fresh Scan");
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, sixth);
        assertTrue(fresh.answered());
        Workbench.waitUntil(() -> Fixtures.snapshots(project).size() == 1, "fresh set");
        ScanSnapshot scan = Fixtures.awaitScan(project, 1);
        assertEquals(location.resolve("src/F6.java").toString(), scan.sourceFile());
        try (var folders = Files.list(location.resolve("reports/lorlania/scans"))) {
            assertEquals(List.of(scan.reportDirectory()), folders.toList());
        }
    }

    @Test
    void projectScansStopAtTheLicencePrompt() throws Exception {
        IProject project = Fixtures.project("gated");
        // Both project-wide commands hit the same licence check, and answering No stops each of
        // them before any scan.
        for (String command : List.of(CommandIds.SCAN_PROJECT, CommandIds.SCAN_ALL_PROJECTS)) {
            Workbench.DialogAnswer answer = Workbench.answer("No");
            Workbench.execute(command, project);
            assertTrue(answer.text().contains("License configuration is not ready: No lorlania.lic selected"), answer.text());
        }
        // A licence file with arbitrary content gets past the not-selected check but is refused,
        // which again stops both commands.
        Path licence = Files.writeString(temp.resolve("lorlania.lic"), "licence");
        Fixtures.preferences().setValue("licenseFilePath", licence.toString());
        for (String command : List.of(CommandIds.SCAN_PROJECT, CommandIds.SCAN_ALL_PROJECTS)) {
            Workbench.DialogAnswer answer = Workbench.answer("No");
            Workbench.execute(command, project);
            assertTrue(answer.text().contains("was refused"), answer.text());
        }
        // Lets background work settle before proving that nothing was stored and no reports folder
        // was created.
        Fixtures.awaitIdle();
        assertTrue(Fixtures.snapshots(project).isEmpty());
        assertFalse(Files.exists(project.getLocation().toFile().toPath().resolve("reports")));
    }

    @Test
    void behindTheGateProjectAllAndReuseScansRun() throws Exception {
        IProject first = Fixtures.project("first");
        IProject second = Fixtures.project("second");
        // Calling the service directly bypasses the command handlers and their licence prompts.
        WorkspaceScanService service = new WorkspaceScanService(Fixtures.state());

        service.runProjectScan(Fixtures.model(first), null);
        ScanSnapshot project = Fixtures.awaitScan(first, 1);
        assertEquals("PROJECT", project.scope());
        assertEquals(6, project.cryptoFunctionCount());

        // Scanning all open projects adds a second snapshot for first and the only snapshot for
        // second, whose reports must lie under second's own location.
        service.runProjectsSequentially(Fixtures.state().projects().openProjects());
        ScanSnapshot all = Fixtures.awaitScan(second, 1);
        assertEquals(2, Fixtures.snapshots(first).size());
        assertEquals(6, all.cryptoFunctionCount());
        assertTrue(all.reportDirectory().startsWith(second.getLocation().toFile().toPath()));

        // Reusing the project scan gives first a third snapshot; its manifest must record
        // openGrepExecuted false, and its results file must match the earlier one exactly.
        service.runReuseOpenGrepScan(Fixtures.model(first), project);
        ScanSnapshot reuse = Fixtures.awaitScan(first, 3);
        assertEquals(ScanStatus.COMPLETED, reuse.status());
        assertEquals(6, reuse.cryptoFunctionCount());
        assertTrue(Files.readString(reuse.reportDirectory().resolve("manifest.json")).contains("\"openGrepExecuted\": false"));
        assertEquals(Files.readString(project.reportDirectory().resolve("opengrep-results/opengrep-results.json")),
                Files.readString(reuse.reportDirectory().resolve("opengrep-results/opengrep-results.json")));
    }

    @Test
    void stopRunningScanKillsTheScannerAndItsChildren() throws Exception {
        IProject project = Fixtures.project("stopped");
        // The script backgrounds a long sleep, writes that process id to child.pid and waits on
        // it, so the scan stays busy and leaves a grandchild to check. child.pid lands in the
        // working directory, which is the scanner folder that launcher returns.
        Path scanner = launcher("sleep 120 &\necho $! > child.pid\nwait $!\n");
        Fixtures.preferences().setValue("scannerServicePath", scanner.toString());

        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, project.getFile("src/Crypto.java"));
        Workbench.waitUntil(() -> Files.exists(scanner.resolve("child.pid")), "scanner child");
        long child = Long.parseLong(Files.readString(scanner.resolve("child.pid")).trim());
        // The stop command needs no selection.
        Workbench.execute(CommandIds.STOP_RUNNING_SCAN, null);
        ScanSnapshot snapshot = Fixtures.awaitScan(project, 1);

        assertFalse(snapshot.completed());
        // Passing this wait shows that stopping also ended the backgrounded sleep, not only the
        // shell that started it.
        Workbench.waitUntil(() -> !running(child), "scanner child ended");
    }

    @Test
    void failingScansAreStoredFailedAndOpenNoReport() throws Exception {
        IProject project = Fixtures.project("failing");
        // An empty folder holds no launcher at all, yet the scan must still be stored as failed
        // with exit code 1 and a message.
        Fixtures.preferences().setValue("scannerServicePath", Files.createDirectories(temp.resolve("empty")).toString());
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, project.getFile("src/Crypto.java"));
        ScanSnapshot missing = Fixtures.awaitScan(project, 1);
        assertEquals(ScanStatus.FAILED, missing.status());
        assertEquals(1, missing.scannerExitCode());
        assertFalse(missing.errorMessage().isBlank());

        // A launcher that prints a line and exits with 7 must be stored as failed with that code,
        // and no report view may open.
        Fixtures.preferences().setValue("scannerServicePath", launcher("echo broken\nexit 7\n").toString());
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, project.getFile("src/Crypto.java"));
        ScanSnapshot broken = Fixtures.awaitScan(project, 2);
        assertEquals(ScanStatus.FAILED, broken.status());
        assertEquals(7, broken.scannerExitCode());
        assertNull(Workbench.page().findView(PluginIds.REPORT_VIEW_ID));
    }

    @Test
    void showConsoleShowsTheScannerConsole() throws Exception {
        // Passes once the console view is open and showing the console with the scanner's name.
        Workbench.execute(CommandIds.SHOW_CONSOLE, null);
        Workbench.waitUntil(() -> Workbench.page().findView(IConsoleConstants.ID_CONSOLE_VIEW) instanceof IConsoleView view
                && view.getConsole() != null && "LorlaNia Scanner".equals(view.getConsole().getName()), "LorlaNia console shown");
    }

    /** Alive and not a zombie that nobody reaped yet. */
    private static boolean running(long pid) {
        try {
            // isAlive alone can be true for a zombie, so the state in /proc/<pid>/stat is read
            // too. The greedy pattern removes everything through the last ") ", which skips a
            // command name containing spaces or parentheses and leaves the state letter first; Z
            // marks a zombie.
            return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)
                    && !Files.readString(Path.of("/proc/" + pid + "/stat")).replaceFirst(".*\\) ", "").startsWith("Z");
        } catch (IOException gone) {
            // An unreadable stat file means the process no longer exists.
            return false;
        }
    }

    private Path launcher(String script) throws Exception {
        // nanoTime keeps each call's folder distinct. The script goes in bin, where the command
        // builder looks for the launcher, and the folder above bin is returned as the scanner
        // path.
        Path folder = Files.createDirectories(temp.resolve("scanner-" + System.nanoTime()).resolve("bin"));
        // The script is not made executable, because the builder runs it through sh.
        Files.writeString(folder.resolve("lorlania-code-scanner-cli"), script);
        return folder.getParent();
    }

    private void record(IProject project, String scanId, Path sourceFile) {
        Path location = project.getLocation().toFile().toPath();
        // Stores a completed file-scope snapshot without running a scanner, with a limit of 20.
        // The digit after "scan-" becomes the last digit of the completion time, so scan-1 to
        // scan-4 get distinct, increasing times.
        Fixtures.state().snapshots().save(new ScanSnapshot(scanId, location.toString(), project.getName(), location.toString(),
                "FILE", sourceFile.toString(), "2026-01-01T00:00:00Z", "2026-01-01T00:00:0" + scanId.charAt(5) + "Z",
                ScanStatus.COMPLETED, location.resolve("reports/lorlania/scans").resolve(scanId), 1, 1, 1, 0, ""), 20);
    }

    private static String console() {
        // Returns the text of the scanner's message console, or an empty string while that console
        // does not exist yet, which keeps waits polling.
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if (console instanceof MessageConsole message && "LorlaNia Scanner".equals(console.getName())) {
                return message.getDocument().get();
            }
        }
        return "";
    }
}
