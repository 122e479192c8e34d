package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ide.IDE;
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
        Fixtures.reportFolder(project, "scan-7-page", source.getLocation().toOSString(), 4, 5);
        Workbench.execute(CommandIds.OPEN_LATEST_REPORT, project);
        view = Workbench.page().findView(PluginIds.REPORT_VIEW_ID);
        Workbench.pageText(view, "document.querySelectorAll('tr.function-row').length", "2");
    }

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void reportRowsShowTheFunctionsAndOpenTheirSource() throws Exception {
        String text = Workbench.pageText(view, "document.querySelector('tbody').innerText", "src/Crypto.java:5");
        assertTrue(text.contains("src/Crypto.java:4\tHash\tHIGH\tSource Level Violation\tHIGH"), text);

        Workbench.browser(view).execute("document.querySelectorAll('tr.function-row')[1].click()");
        Workbench.waitUntil(() -> editorLine() == 5, "editor at line 5");
        assertEquals("Crypto.java", Workbench.page().getActiveEditor().getEditorInput().getName());
    }

    @Test
    void rightClickedRowIsCopiedThroughTheViewMenu() throws Exception {
        Browser browser = Workbench.browser(view);
        browser.execute("document.querySelector('tr.function-row').dispatchEvent(new MouseEvent('contextmenu', {bubbles: true}))");
        Workbench.waitUntil(() -> {
            Workbench.menu(browser, "Copy Row Summary");
            return Workbench.clipboard().equals("src/Crypto.java:4 Hash - Source Level Violation");
        }, "row summary on the clipboard");
        Workbench.menu(browser, "Copy Row With Details");
        assertTrue(Workbench.clipboard().contains("findingId: f4\nruleId: java-message-digest\n"), Workbench.clipboard());
    }

    @Test
    void theActiveEditorsFileAndLineAreMarked() throws Exception {
        IEditorPart editor = IDE.openEditor(Workbench.page(), source);
        Workbench.page().activate(editor);
        Workbench.pageText(view, "document.querySelectorAll('tr.active-file').length", "2");
        ((org.eclipse.ui.texteditor.ITextEditor) editor).selectAndReveal(
                ((org.eclipse.ui.texteditor.ITextEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput()).getLineOffset(4), 0);
        Workbench.pageText(view, "document.querySelector('tr.active-line').dataset.line", "5");
    }

    @Test
    void exportWritesTheCsvChosenInTheSaveDialog() throws Exception {
        Path target = temp.resolve("export.csv");
        Workbench.typeIntoNativeSaveDialog(target.toString());
        Workbench.browser(view).execute("document.getElementById('export-csv').click()");
        Workbench.waitUntil(() -> Files.exists(target), "export written");
        String csv = Files.readString(target);
        assertTrue(csv.startsWith("\"file\",\"line\",\"operation\""), csv);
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

    private com.lorlania.eclipse.models.ScanSnapshot latest(String scanId) {
        return new com.lorlania.eclipse.reports.ReportDiscovery().completedForProject(Fixtures.model(project), Fixtures.state().snapshots())
                .stream().filter(snapshot -> snapshot.scanId().equals(scanId)).findFirst().orElseThrow();
    }

    private static int editorLine() {
        IEditorPart editor = Workbench.page().getActiveEditor();
        if (editor == null || !(editor.getSite().getSelectionProvider().getSelection() instanceof ITextSelection selection)) {
            return 0;
        }
        return selection.getStartLine() + 1;
    }
}
