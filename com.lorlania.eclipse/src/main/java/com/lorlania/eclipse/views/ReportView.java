/*
 * Hosts a single scan report in an embedded browser, opens a completed report of the open projects
 * when the view starts, and answers messages the page sends back. createPartControl builds the
 * browser, the editor tracking helper, the two bridge channels and a copy context menu, then shows
 * a placeholder and schedules the automatic open. open resets per-report state, derives a source
 * root from the report directory and loads the generated HTML through the report host.
 * handleBridgePayload dispatches on the message type: readiness goes to editor tracking, exports
 * to a save dialog, copy text to the menu state, and openSource to the navigator.
 */
package com.lorlania.eclipse.views;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.LorlaniaPluginState;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ReportBundle;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportBridgeMessage;
import com.lorlania.eclipse.reports.ReportDiscovery;
import com.lorlania.eclipse.reports.ReportHostTheme;
import com.lorlania.eclipse.reports.ReportHtmlBuilder;
import com.lorlania.eclipse.services.ReportEditorTracking;
import com.lorlania.eclipse.services.SourceNavigator;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.part.ViewPart;

public class ReportView extends ViewPart {
    private final ReportHtmlBuilder htmlBuilder = new ReportHtmlBuilder();
    private final ReportDiscovery reportDiscovery = new ReportDiscovery();
    private Browser browser;
    private ReportEditorTracking editorTracking;
    private SourceNavigator sourceNavigator;
    private Path sourceRoot;
    /**
     * False once createBrowser has fallen back from Edge; open then shows a notice instead of a
     * report.
     */
    private boolean frontendCapableBrowser = true;
    /**
     * Set by open so the deferred startup open leaves an explicitly opened report in place.
     */
    private boolean reportOpened;
    private ReportHostTheme theme = ReportHostTheme.fallback();
    /**
     * Row text most recently sent by the page through reportCopyContext; a blank value disables
     * the matching menu item.
     */
    private String latestCopySummary = "";
    private String latestCopyDetails = "";

    @Override
    public void createPartControl(Composite parent) {
        theme = ReportHostTheme.from(parent);
        browser = createBrowser(parent);
        // Needs the browser, so it is built after createBrowser; dispose closes it.
        editorTracking = new ReportEditorTracking(getSite().getPage(), browser);
        new BrowserFunction(browser, "lorlaniaEclipseBridge") {
            @Override
            public Object function(Object[] arguments) {
                if (arguments.length > 0) {
                    handleBridgePayload(String.valueOf(arguments[0]));
                }
                return null;
            }
        };
        browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                if (event.location.startsWith("lorlania://message")) {
                    event.doit = false;
                    handleBridgeMessage(event.location);
                }
            }
        });
        installReportContextMenu();
        // The placeholder is given the number of open projects.
        browser.setText(htmlBuilder.placeholder(Activator.getDefault().state().projects().openProjects().size()));
        // Deferred with asyncExec so the startup open runs after part creation returns. If open is
        // called first, reportOpened turns this into a no-op.
        browser.getDisplay().asyncExec(this::openFirstProjectLatestReport);
    }

    public void open(ReportBundle bundle, String title, SourceNavigator navigator) {
        reportOpened = true;
        // Editor tracking is told the report is loading here, and only learns it is ready when the
        // page sends reportReady.
        editorTracking.reportLoading();
        // Copy text from the previous report is cleared so the menu items stay disabled until the
        // new page reports a row.
        latestCopySummary = "";
        latestCopyDetails = "";
        sourceNavigator = navigator;
        // Kept alongside the navigator so openSource requests from this report resolve files
        // against its root.
        sourceRoot = sourceRoot(bundle);
        if (!frontendCapableBrowser) {
            browser.setText(htmlBuilder.missingModernBrowserHtml());
            return;
        }
        LorlaniaPluginState state = Activator.getDefault().state();
        try {
            Path html = htmlBuilder.writeReportHtml(state.pluginRoot(), state.stateDirectory(), bundle, title, theme);
            browser.setUrl(state.reportHost().urlFor(html));
        } catch (IOException exception) {
            browser.setText("<html><body style=\"font-family:sans-serif;padding:24px\"><h1>Unable to open report</h1><p>" + exception.getMessage() + "</p></body></html>");
        }
    }

    private void openFirstProjectLatestReport() {
        // Skips when a report was already opened, or when the browser is gone by the time the
        // deferred call runs.
        if (reportOpened || browser == null || browser.isDisposed()) {
            return;
        }
        for (EclipseProjectModel project : Activator.getDefault().state().projects().openProjects()) {
            // Open projects are tried in turn, and for each the first completed snapshot returned
            // by ReportDiscovery is taken. The loop stops at the first project that has one;
            // nothing happens if none do.
            ScanSnapshot latest = reportDiscovery.completedForProject(project, Activator.getDefault().state().snapshots()).stream().findFirst().orElse(null);
            if (latest != null) {
                openSnapshot(latest);
                return;
            }
        }
    }

    private void openSnapshot(ScanSnapshot snapshot) {
        try {
            // Opening goes through the shared report opener, with null as the second argument. A
            // failure replaces the placeholder with an error page.
            Activator.getDefault().state().reportOpener().openSnapshot(snapshot, null);
        } catch (IOException exception) {
            browser.setText("<html><body style=\"font-family:sans-serif;padding:24px\"><h1>Unable to open report</h1><p>" + exception.getMessage() + "</p></body></html>");
        }
    }

    @Override
    public void setFocus() {
        browser.setFocus();
    }

    private void handleBridgeMessage(String location) {
        handleBridgePayload(URLDecoder.decode(location.substring(location.indexOf("payload=") + 8), StandardCharsets.UTF_8));
    }

    private void handleBridgePayload(String payload) {
        String type = extract(payload, "type");
        // Each handled type returns at once, so a payload is acted on for one type only. Unknown
        // types fall through to the openSource check and are dropped.
        if ("reportReady".equals(type)) {
            editorTracking.reportReady();
            return;
        }
        if ("saveExport".equals(type)) {
            saveExport(extract(payload, "filename"), extract(payload, "contents"));
            return;
        }
        if ("reportCopyContext".equals(type)) {
            latestCopySummary = extract(payload, "summary");
            latestCopyDetails = extract(payload, "details");
            return;
        }
        if (!"openSource".equals(type)) {
            return;
        }
        if (sourceNavigator != null) {
            String file = extract(payload, "file");
            int line = number(extract(payload, "line"), 1);
            // A missing or non-numeric line becomes 1. Requests that arrive before any open find
            // no navigator and are ignored.
            sourceNavigator.openSource(file, line, sourceRoot);
        }
    }

    private void installReportContextMenu() {
        // A native menu on the browser; its items copy the latest row text sent by the page rather
        // than reading the page itself.
        Menu menu = new Menu(browser);
        MenuItem summary = new MenuItem(menu, SWT.PUSH);
        summary.setText("Copy Row Summary");
        summary.addListener(SWT.Selection, event -> copyToClipboard(latestCopySummary));
        MenuItem details = new MenuItem(menu, SWT.PUSH);
        details.setText("Copy Row With Details");
        details.addListener(SWT.Selection, event -> copyToClipboard(latestCopyDetails));
        // Enablement is recomputed each time the menu opens, because the copy text changes
        // whenever the page sends reportCopyContext.
        menu.addListener(SWT.Show, event -> {
            summary.setEnabled(!latestCopySummary.isBlank());
            details.setEnabled(!latestCopyDetails.isBlank());
        });
        browser.setMenu(menu);
    }

    private void copyToClipboard(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        // An SWT Clipboard holds native resources, so it is disposed in finally even when
        // setContents throws.
        Clipboard clipboard = new Clipboard(browser.getDisplay());
        try {
            clipboard.setContents(new Object[] { value }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    private String extract(String message, String key) {
        return ReportBridgeMessage.field(message, key);
    }

    @Override
    public void dispose() {
        // editorTracking is null if the view is disposed before createPartControl has run.
        if (editorTracking != null) {
            editorTracking.close();
        }
        super.dispose();
    }

    private void saveExport(String filename, String contents) {
        FileDialog dialog = new FileDialog(browser.getShell(), SWT.SAVE);
        // A missing or blank name becomes lorlania-export.csv.
        dialog.setFileName(filename == null || filename.isBlank() ? "lorlania-export.csv" : filename);
        // The first filter shows CSV and JSON files together; the second shows every file.
        dialog.setFilterExtensions(new String[] { "*.csv;*.json", "*.*" });
        String selected = dialog.open();
        // A cancelled dialog returns null, and nothing is written.
        if (selected == null || selected.isBlank()) {
            return;
        }
        try {
            // Null contents produce an empty file, and an existing file at the chosen path is
            // overwritten.
            Files.writeString(Path.of(selected), contents == null ? "" : contents, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A write failure replaces the browser content, including any open report, with an
            // error page.
            browser.setText("<html><body style=\"font-family:sans-serif;padding:24px\"><h1>Unable to save export</h1><p>" + exception.getMessage() + "</p></body></html>");
        }
    }

    private Path sourceRoot(ReportBundle bundle) {
        Path directory = bundle.reportDirectory();
        // The source root is four levels above the report directory: /a/b/c/d/e gives /a. A null
        // directory, or one with fewer than four name elements, yields no root.
        return directory == null || directory.getNameCount() < 4 ? null : directory.getParent().getParent().getParent().getParent();
    }

    private int number(String value, int fallback) {
        try {
            // Integer.parseInt throws NumberFormatException for null too, so absent and malformed
            // values both give the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private Browser createBrowser(Composite parent) {
        try {
            // An SWTError from the Edge engine leads to the default engine and clears
            // frontendCapableBrowser.
            return new Browser(parent, SWT.EDGE);
        } catch (SWTError error) {
            frontendCapableBrowser = false;
            return new Browser(parent, SWT.NONE);
        }
    }
}
