package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportDiscovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportPageTest {
    @TempDir
    Path temp;
    private IProject project;
    private IFile source;
    private IViewPart view;

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.reset();
        project = Fixtures.project("page");
        source = project.getFile("src/Crypto.java");
        // The trailing 4 and 5 are the finding lines that the row, editor and export checks below
        // expect.
        Fixtures.reportFolder(project, "scan-7-page", source.getLocation().toOSString(), 4, 5);
        Workbench.execute(CommandIds.OPEN_LATEST_REPORT, project);
        view = Workbench.page().findView(PluginIds.REPORT_VIEW_ID);
        // Waiting for exactly two rows here means every test begins on a fully rendered table.
        Workbench.pageText(view, "document.querySelectorAll('tr.function-row').length", "2");
    }

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void reportRowsShowTheFunctionsAndOpenTheirSource() throws Exception {
        // Waiting for the line-5 row before reading ensures both rows are in the body text, whose
        // cells are separated by tabs.
        String text = Workbench.pageText(view, "document.querySelector('tbody').innerText", "src/Crypto.java:5");
        assertTrue(text.contains("src/Crypto.java:4\tHash\tHIGH\tSource Level Violation\tHIGH"), text);

        Workbench.browser(view).execute("document.querySelectorAll('tr.function-row')[1].click()");
        Workbench.waitUntil(() -> editorLine() == 5, "editor at line 5");
        assertEquals("Crypto.java", Workbench.page().getActiveEditor().getEditorInput().getName());
    }

    @Test
    void firstRightClickOnEachRowEnablesCopyRowForThatRow() throws Exception {
        Browser browser = Workbench.browser(view);
        Menu menu = browser.getMenu();
        MenuItem summary = menu.getItem(0);
        MenuItem details = menu.getItem(1);
        List<Boolean> enabledOnShow = new ArrayList<>();
        // The listener records whether both Copy Row items are enabled at the moment the menu
        // appears, so items that are only enabled after showing fail the check.
        menu.addListener(SWT.Show, event -> enabledOnShow.add(summary.getEnabled() && details.getEnabled()));

        Workbench.rightClick(browser, "document.querySelectorAll('tr.function-row')[0]");
        Workbench.waitUntil(() -> enabledOnShow.size() == 1, "the view's menu to show");
        // The menu is closed by hand, because its items are then chosen by notifying their
        // listeners rather than by clicking them.
        menu.setVisible(false);
        assertTrue(enabledOnShow.get(0), "Copy Row items enabled on the first right-click");
        summary.notifyListeners(SWT.Selection, new Event());
        assertEquals("src/Crypto.java:4 Hash - Source Level Violation", Workbench.clipboard());
        details.notifyListeners(SWT.Selection, new Event());
        assertTrue(Workbench.clipboard().contains("findingId: f4\nruleId: java-message-digest\n"), Workbench.clipboard());

        // This second right-click must retarget both items to the line-5 row, which the summary
        // text below checks.
        Workbench.rightClick(browser, "document.querySelectorAll('tr.function-row')[1]");
        Workbench.waitUntil(() -> enabledOnShow.size() == 2, "the view's menu to show again");
        menu.setVisible(false);
        summary.notifyListeners(SWT.Selection, new Event());
        assertEquals("src/Crypto.java:5 Hash - Source Level Violation", Workbench.clipboard());
    }

    @Test
    void theActiveEditorsFileAndLineAreMarked() throws Exception {
        IEditorPart editor = IDE.openEditor(Workbench.page(), source);
        Workbench.page().activate(editor);
        Workbench.pageText(view, "document.querySelectorAll('tr.active-file').length", "2");
        ITextEditor textEditor = (ITextEditor) editor;
        textEditor.selectAndReveal(textEditor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineOffset(4), 0);
        Workbench.pageText(view, "document.querySelector('tr.active-line').dataset.line", "5");
    }

    @Test
    void exportWritesTheCsvChosenInTheSaveDialog() throws Exception {
        Path target = temp.resolve("export.csv");
        // The typing poller is armed before the click, so it is already waiting when the save
        // dialog opens.
        Workbench.typeIntoNativeSaveDialog(target.toString());
        Workbench.browser(view).execute("document.getElementById('export-csv').click()");
        Workbench.waitUntil(() -> Files.exists(target), "export written");
        String csv = Files.readString(target);
        assertTrue(csv.startsWith("\"file\",\"line\",\"operation\""), csv);
        // The file column holds the full OS path, not the project-relative path that the page
        // shows.
        assertTrue(csv.contains("\"" + source.getLocation().toOSString() + "\",\"5\",\"Hash\""), csv);
    }

    @Test
    void comparisonRowsOpenTheirSource() throws Exception {
        Fixtures.reportFolder(project, "scan-8-later", source.getLocation().toOSString(), 5, 6);
        Fixtures.state().reportOpener().compare(latest("scan-7-page"), latest("scan-8-later"));
        IViewPart comparison = Workbench.page().findView(PluginIds.COMPARISON_VIEW_ID);
        Workbench.pageText(comparison, "document.querySelector('#removed').innerText", "src/Crypto.java:4");
        Workbench.pageText(comparison, "document.querySelector('#added').innerText", "src/Crypto.java:6");
        Workbench.pageText(comparison, "document.querySelector('#unchanged h2').innerText", "Still present (1)");
        Workbench.browser(comparison).execute("document.querySelector('#added tr.function-row').click()");
        Workbench.waitUntil(() -> editorLine() == 6, "editor at line 6");
    }

    /**
     * Picks the completed snapshot with this id among those discovered for the project, and throws
     * if none matches.
     */
    private ScanSnapshot latest(String scanId) {
        return new ReportDiscovery().completedForProject(Fixtures.model(project), Fixtures.state().snapshots())
                .stream().filter(snapshot -> snapshot.scanId().equals(scanId)).findFirst().orElseThrow();
    }

    private static int editorLine() {
        IEditorPart editor = Workbench.page().getActiveEditor();
        // Returns 0 when no editor is active or its selection is not text, which keeps waitUntil
        // polling. Start lines are zero-based, hence the +1.
        if (editor == null || !(editor.getSite().getSelectionProvider().getSelection() instanceof ITextSelection selection)) {
            return 0;
        }
        return selection.getStartLine() + 1;
    }
}
