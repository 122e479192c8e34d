package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.views.ReportsView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportJobsTest {
    private IProject project;
    private IFile source;
    private Path older;
    private Path newer;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.reset();
        project = Fixtures.project("reports");
        source = project.getFile("src/Crypto.java");
        String file = source.getLocation().toOSString();
        older = Fixtures.reportFolder(project, "scan-1-older", file, 4);
        newer = Fixtures.reportFolder(project, "scan-2-newer", file, 4, 5);
        // Explicit modification times make the order of the two folders independent of when they
        // were written and of the file system's clock resolution.
        Files.setLastModifiedTime(older, FileTime.fromMillis(1_000_000_000_000L));
        Files.setLastModifiedTime(newer, FileTime.fromMillis(1_100_000_000_000L));
    }

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void openLatestReportOpensTheNewestAndPublishesItsMarkers() throws Exception {
        Workbench.execute(CommandIds.OPEN_LATEST_REPORT, project);
        // Two markers mean the newer scan was opened. Each marker message is built from the
        // finding's operation, level, status label and confidence.
        assertEquals(2, markers().length);
        Workbench.pageText(reportView(), "document.body.innerText", "scan-2-newer");
        assertEquals("Hash: HIGH. FIPS source assessment: Source Level Violation. Confidence: HIGH.",
                markers()[0].getAttribute(IMarker.MESSAGE, ""));

        IProject empty = Fixtures.project("empty");
        Workbench.page().hideView(reportView());
        // A project with no reports opens no Report view, which was hidden just before.
        Workbench.execute(CommandIds.OPEN_LATEST_REPORT, empty);
        assertNull(reportView());

        // Once scan-2-newer has no operation-groups.json, loading the latest report fails with an
        // error that names the missing file.
        Files.delete(newer.resolve("operation-groups.json"));
        Workbench.DialogAnswer error = Workbench.answer("OK");
        Workbench.execute(CommandIds.OPEN_LATEST_REPORT, project);
        assertTrue(error.text().contains("operation-groups.json"), error.text());
    }

    @Test
    void openScanReportOpensTheSelectedReportElseTheLatest() throws Exception {
        TreeViewer tree = reportsTree();
        tree.setSelection(new StructuredSelection(snapshot(tree, "scan-1-older")));
        Workbench.execute(CommandIds.OPEN_SCAN_REPORT, project);
        assertEquals(1, markers().length);

        // With no selection the command falls back to the latest report, which has two markers.
        tree.setSelection(StructuredSelection.EMPTY);
        Workbench.execute(CommandIds.OPEN_SCAN_REPORT, project);
        assertEquals(2, markers().length);
    }

    @Test
    void compareLatestShowsTheTwoNewestScans() throws Exception {
        Workbench.DialogAnswer fewer = Workbench.answer("OK");
        Workbench.execute(CommandIds.COMPARE_LATEST, project);
        assertTrue(fewer.text().contains("At least two completed scans are required."), fewer.text());

        store("scan-1-older", "2026-01-01T00:00:00Z");
        store("scan-2-newer", "2026-01-02T00:00:00Z");
        Workbench.execute(CommandIds.COMPARE_LATEST, project);
        IViewPart comparison = Workbench.page().findView(PluginIds.COMPARISON_VIEW_ID);
        Workbench.pageText(comparison, "document.getElementById('baseline').innerText", "scan-1-older");
        Workbench.pageText(comparison, "document.querySelector('#added h2').innerText", "Added (1)");
    }

    @Test
    void compareSelectedReportsNeedsTwoReportsOfOneProject() throws Exception {
        TreeViewer tree = reportsTree();
        tree.setSelection(new StructuredSelection(List.of(snapshot(tree, "scan-2-newer"), snapshot(tree, "scan-1-older"))));
        Workbench.execute(CommandIds.COMPARE_SELECTED_REPORTS, project);
        IViewPart comparison = Workbench.page().findView(PluginIds.COMPARISON_VIEW_ID);
        Workbench.pageText(comparison, "document.getElementById('current').innerText", "scan-2-newer");
        Workbench.page().hideView(comparison);

        // The same comparison is also reachable from the tree's context menu, while both reports
        // are still selected.
        Workbench.menu(tree.getTree(), "Compare Selected Reports");
        comparison = Workbench.page().findView(PluginIds.COMPARISON_VIEW_ID);
        Workbench.pageText(comparison, "document.getElementById('baseline').innerText", "scan-1-older");

        IProject other = Fixtures.project("other");
        // A report in another project lets the test check that a pair from two projects is
        // refused, just as a single report is.
        Fixtures.reportFolder(other, "scan-3-other", source.getLocation().toOSString(), 4);
        refreshReportsView();
        tree = reportsTree();
        for (List<Object> selection : List.of(List.of(snapshot(tree, "scan-1-older")),
                List.of(snapshot(tree, "scan-1-older"), snapshot(tree, "scan-3-other")))) {
            tree.setSelection(new StructuredSelection(selection));
            Workbench.DialogAnswer answer = Workbench.answer("OK");
            Workbench.execute(CommandIds.COMPARE_SELECTED_REPORTS, project);
            assertTrue(answer.text().contains("Select exactly two completed scans from the same project."), answer.text());
        }
    }

    @Test
    void reportsViewListsOpensCopiesAndDeletes() throws Exception {
        TreeViewer tree = reportsTree();
        Tree control = tree.getTree();
        // The project row shows the report count, and its first child is the newer scan, which has
        // the two functions and one group written by reportFolder.
        assertEquals("reports (2 reports)", control.getItem(0).getText());
        assertEquals("scan-2-newer - 2 functions, 1 groups", control.getItem(0).getItem(0).getText());

        tree.setSelection(new StructuredSelection(snapshot(tree, "scan-1-older")));
        // DefaultSelection, the event for a double-click or Enter, opens the selected report; one
        // marker shows that the older scan was opened.
        control.notifyListeners(SWT.DefaultSelection, selectionEvent(control));
        assertEquals(1, markers().length);

        // Copy on a report row copies that report's folder path.
        Workbench.menu(control, "Copy");
        assertEquals(older.toString(), Workbench.clipboard());

        Workbench.DialogAnswer yes = Workbench.answer("Yes");
        Workbench.menu(control, "Delete Report");
        assertTrue(yes.text().contains("scan-1-older"), yes.text());
        assertFalse(Files.exists(older));
        // The root label uses the singular form once one report remains.
        assertEquals("reports (1 report)", reportsTree().getTree().getItem(0).getText());

        // On the project row, Copy gives the project's location and DefaultSelection toggles the
        // row's expansion instead of opening anything.
        tree.setSelection(new StructuredSelection(tree.getTree().getItem(0).getData()));
        Workbench.menu(control, "Copy");
        assertEquals(project.getLocation().toOSString(), Workbench.clipboard());
        boolean expanded = tree.getExpandedState(tree.getTree().getItem(0).getData());
        control.notifyListeners(SWT.DefaultSelection, selectionEvent(control));
        assertEquals(!expanded, tree.getExpandedState(tree.getTree().getItem(0).getData()));
    }

    @Test
    void revealReportFolderHandsTheFolderToTheSystem() throws Exception {
        Path revealed = Fixtures.revealRecord();
        // Deleting the old record file keeps a record from an earlier test from satisfying the
        // wait.
        Files.deleteIfExists(revealed);
        store("scan-1-older", "2026-01-01T00:00:00Z");
        store("scan-2-newer", "2026-01-02T00:00:00Z");
        Workbench.execute(CommandIds.REVEAL_REPORT_FOLDER, project);
        // The folder reaches the script through the desktop, not through this thread, so the test
        // waits until the file has content. The newer scan's folder is expected.
        Workbench.waitUntil(() -> revealed.toFile().length() > 0, "folder handed to Program.launch");
        assertEquals(newer.toString(), Files.readString(revealed).trim());
    }

    @Test
    void deleteReportsRemovesFoldersAndRecordsAfterYesOnly() throws Exception {
        store("scan-1-older", "2026-01-01T00:00:00Z");
        store("scan-2-newer", "2026-01-02T00:00:00Z");
        TreeViewer tree = reportsTree();

        // Answering No must leave both report folders on disk.
        Workbench.answer("No");
        Workbench.execute(CommandIds.DELETE_REPORTS, project);
        assertTrue(Files.exists(older) && Files.exists(newer));

        Workbench.DialogAnswer yes = Workbench.answer("Yes");
        Workbench.execute(CommandIds.DELETE_REPORTS, project);
        assertTrue(yes.text().contains("Delete generated LorlaNia report folders for reports?"), yes.text());
        assertFalse(Files.exists(older) || Files.exists(newer));
        assertTrue(Fixtures.snapshots(project).isEmpty());
        assertEquals("reports (0 reports)", tree.getTree().getItem(0).getText());
    }

    @Test
    void deleteReportsStopsAtAFolderOutsideTheReportLayout() throws Exception {
        store("scan-1-older", "2026-01-01T00:00:00Z");
        // This record points at a folder under src, outside reports/lorlania/scans. The command
        // throws before deleting anything, so the older report and both records remain as well.
        Path outside = Files.createDirectories(project.getLocation().toFile().toPath().resolve("src/scan-9"));
        Fixtures.state().snapshots().save(snapshot("scan-9", outside, "2026-01-03T00:00:00Z"), 20);
        Workbench.answer("Yes");
        assertThrows(ExecutionException.class, () -> Workbench.execute(CommandIds.DELETE_REPORTS, project));
        assertTrue(Files.exists(outside) && Files.exists(older));
        assertEquals(2, Fixtures.snapshots(project).size());
    }

    @Test
    void deleteScanReportRemovesTheSelectedReport() throws Exception {
        // Only the newer scan has a record. Deleting it empties the records, while the older
        // folder still shows in the tree as the one remaining report.
        store("scan-2-newer", "2026-01-02T00:00:00Z");
        TreeViewer tree = reportsTree();
        tree.setSelection(new StructuredSelection(snapshot(tree, "scan-2-newer")));
        Workbench.answer("Yes");
        Workbench.execute(CommandIds.DELETE_SCAN_REPORT, project);
        assertFalse(Files.exists(newer));
        assertTrue(Fixtures.snapshots(project).isEmpty());
        assertEquals("reports (1 report)", tree.getTree().getItem(0).getText());
    }

    @Test
    void reportViewShownAloneOpensTheNewestReportOrCountsProjects() throws Exception {
        Workbench.page().showView(PluginIds.REPORT_VIEW_ID);
        Workbench.pageText(reportView(), "document.body.innerText", "scan-2-newer");
        assertEquals(2, markers().length);

        Workbench.page().hideView(reportView());
        // Sorting the paths in reverse order deletes children before their parents, which removes
        // the whole reports tree.
        Files.walk(project.getLocation().toFile().toPath().resolve("reports")).sorted(Comparator.reverseOrder())
                .forEach(path -> path.toFile().delete());
        Fixtures.project("second");
        Workbench.page().showView(PluginIds.REPORT_VIEW_ID);
        // With no report left in any project, the view shows how many open projects it found
        // instead.
        Workbench.pageText(reportView(), "document.body.innerText", "Open projects detected: 2");
    }

    private IMarker[] markers() throws Exception {
        // Only markers of exactly this type on the source file itself are counted, with no
        // subtypes and no children.
        return source.findMarkers(PluginIds.MARKER_ID, false, IResource.DEPTH_ZERO);
    }

    private static IViewPart reportView() {
        return Workbench.page().findView(PluginIds.REPORT_VIEW_ID);
    }

    private static TreeViewer reportsTree() throws Exception {
        IViewPart view = Workbench.page().showView(PluginIds.REPORTS_VIEW_ID);
        refreshReportsView();
        // The Reports view's selection provider is its TreeViewer, which the tests use to set
        // selections and read rows.
        return (TreeViewer) view.getSite().getSelectionProvider();
    }

    private static Object snapshot(TreeViewer tree, String scanId) {
        // Reports sit one level below their project rows, so the search looks only at second-level
        // items.
        for (var projectItem : tree.getTree().getItems()) {
            for (var item : projectItem.getItems()) {
                if (item.getData() instanceof ScanSnapshot snapshot && snapshot.scanId().equals(scanId)) {
                    return snapshot;
                }
            }
        }
        throw new AssertionError("No report " + scanId);
    }

    private static Event selectionEvent(Tree control) {
        Event event = new Event();
        // A selection must exist, because the event uses the first selected item.
        event.item = control.getSelection()[0];
        return event;
    }

    private void store(String scanId, String completedAt) {
        // The record points at the same folder path that reportFolder writes for this scan id.
        Fixtures.state().snapshots().save(snapshot(scanId, project.getLocation().toFile().toPath()
                .resolve("reports/lorlania/scans").resolve(scanId), completedAt), 20);
    }

    private ScanSnapshot snapshot(String scanId, Path folder, String completedAt) {
        String location = project.getLocation().toOSString();
        // Builds a COMPLETED record for this project, using its location and name.
        return new ScanSnapshot(scanId, location, project.getName(), location, "PROJECT", "", completedAt, completedAt,
                ScanStatus.COMPLETED, folder, 1, 1, 1, 0, "");
    }

    /** Refreshes the Reports view as the plug-in does after a scan. */
    private static void refreshReportsView() {
        ((ReportsView) Workbench.page().findView(PluginIds.REPORTS_VIEW_ID)).refresh();
    }
}
