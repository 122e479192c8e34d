/*
 * Runs the report tools against a real workspace: ReportDiscovery over scan folders and snapshots
 * that Fixtures creates, ReportDeletion's refusal of folders outside the generated scan layout,
 * ReportHostServer's per-folder URL scopes probed with hand-written HTTP, and SourceNavigator
 * opening editors from several location forms. All tests share Fixtures' global state, which
 * tearDown resets after each one. The helper request speaks raw HTTP, and assertEditor polls the
 * workbench.
 */
package com.lorlania.eclipse.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.Fixtures;
import com.lorlania.eclipse.Workbench;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.services.SourceNavigator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportRulesTest {
    @TempDir
    Path temp;

    @AfterEach
    void tearDown() throws Exception {
        // Runs after every test, passed or failed, so no test starts from the Fixtures state that
        // another test left behind.
        Fixtures.reset();
    }

    @Test
    void discoveryListsReviewFoldersNewestFirstKeepingStoredData() throws Exception {
        IProject project = Fixtures.project("discovery");
        String file = project.getFile("src/Crypto.java").getLocation().toOSString();
        Path stored = Fixtures.reportFolder(project, "scan-stored", file, 4);
        Path unstored = Fixtures.reportFolder(project, "scan-unstored", file, 4, 5);
        // These are decoys: an empty scan folder, and a folder of another name that still holds
        // crypto-functions.json. The first assertion below requires that neither is listed.
        Files.createDirectories(stored.resolveSibling("scan-empty"));
        Files.writeString(Files.createDirectories(stored.resolveSibling("other")).resolve("crypto-functions.json"), "{}");
        // Setting scan-unstored's time to the epoch makes it the oldest folder, so newest-first
        // order puts it second.
        Files.setLastModifiedTime(unstored, FileTime.fromMillis(0));
        String location = project.getLocation().toOSString();
        // Only scan-stored gets a saved snapshot, and its FILE scope and count of 9 must come back
        // from that snapshot unchanged.
        Fixtures.state().snapshots().save(new ScanSnapshot("old-id", location, "discovery", location, "FILE", file,
                "2026-01-01T00:00:00Z", "2026-01-01T00:00:01Z", ScanStatus.COMPLETED, stored, 9, 8, 7, 0, ""), 20);

        List<ScanSnapshot> found = new ReportDiscovery().completedForProject(Fixtures.model(project), Fixtures.state().snapshots());

        assertEquals(List.of("scan-stored", "scan-unstored"), found.stream().map(ScanSnapshot::scanId).toList());
        assertEquals("FILE", found.get(0).scope());
        assertEquals(9, found.get(0).cryptoFunctionCount());
        assertEquals("WORKSPACE_FOLDER", found.get(1).scope());
        assertEquals(2, found.get(1).cryptoFunctionCount());
        assertEquals(2, found.get(1).fipsFindingCount());
    }

    @Test
    void deletionAcceptsOnlyGeneratedScanFolders() throws Exception {
        ReportDeletion deletion = new ReportDeletion();
        Path scan = Files.createDirectories(temp.resolve("p/reports/lorlania/scans/scan-1/opengrep-results"));
        Files.writeString(scan.resolve("opengrep-results.json"), "{}");
        // These are refused in turn: scans under the wrong parent folder, a folder not named
        // scan-N, and a path through scan-1 that climbs back out to src. Each path is also the
        // failure message.
        for (Path refused : List.of(temp.resolve("p/reports/other/scans/scan-1"), temp.resolve("p/reports/lorlania/scans/keep"),
                temp.resolve("p/reports/lorlania/scans/scan-1/../../../../src"))) {
            assertThrows(IllegalArgumentException.class, () -> deletion.deleteReportDirectory(refused), refused.toString());
        }
        deletion.deleteReportDirectory(temp.resolve("p/reports/lorlania/scans/scan-1"));
        assertTrue(Files.notExists(scan.getParent()));
    }

    @Test
    void hostServesOnlyTheScopedFolderToGetRequests() throws Exception {
        // The file is written through site/assets/../index.html, so it lands at site/index.html;
        // page is normalized before urlFor sees it.
        Path page = Files.writeString(Files.createDirectories(temp.resolve("site/assets")).resolve("../index.html"), "<p>page</p>");
        Files.writeString(temp.resolve("site/assets/app.js"), "let a = 1;");
        Files.writeString(temp.resolve("secret.txt"), "secret");
        try (ReportHostServer host = new ReportHostServer()) {
            URI url = URI.create(host.urlFor(page.normalize()));
            String other = URI.create(host.urlFor(temp.resolve("secret.txt"))).getPath();
            // The scope is the URL path up to its last slash: a page at /abc/index.html would give
            // /abc, the prefix the host maps onto the site folder.
            String scope = url.getPath().substring(0, url.getPath().lastIndexOf('/'));

            assertTrue(request(url, "GET " + url.getPath()).endsWith("<p>page</p>"));
            String script = request(url, "GET " + scope + "/assets/app.js?v=1");
            assertTrue(script.startsWith("HTTP/1.1 200 OK") && script.contains("Content-Type: text/javascript"), script);
            // A raw socket sends the dot segments to the server unchanged, plain here and
            // percent-encoded on the next line, and neither may reach a file outside the site
            // folder.
            assertTrue(request(url, "GET " + scope + "/../secret.txt").startsWith("HTTP/1.1 404"));
            assertTrue(request(url, "GET " + scope + "/%2e%2e/secret.txt").startsWith("HTTP/1.1 404"));
            assertTrue(request(url, "GET /unknown-scope/index.html").startsWith("HTTP/1.1 404"));
            assertTrue(request(url, "POST " + url.getPath()).startsWith("HTTP/1.1 404"));
            assertTrue(request(url, "GET " + other).endsWith("secret"));
        }
    }

    @Test
    void sourceNavigatorOpensFileUrisPathLinesAndProjectRelativePaths() throws Exception {
        IProject project = Fixtures.project("navigation");
        Path root = project.getLocation().toFile().toPath();
        SourceNavigator navigator = new SourceNavigator();

        navigator.openSource(root.resolve("src/Crypto.java").toUri().toString(), 5);
        assertEditor("Crypto.java", 5);
        navigator.openSource(root.resolve("tools/digest.py") + ":3", 0);
        assertEditor("digest.py", 3);
        navigator.openSource("cmd/sum.go", 5, root);
        assertEditor("sum.go", 5);
        navigator.openSource("web/hash.js:2", 1, temp);
        assertEditor("hash.js", 2);
    }

    private static void assertEditor(String name, int line) {
        Workbench.waitUntil(() -> {
            IEditorPart editor = Workbench.page().getActiveEditor();
            return editor != null && editor.getEditorInput().getName().equals(name)
                    && editor.getSite().getSelectionProvider().getSelection() instanceof ITextSelection selection
                    && selection.getStartLine() + 1 == line;
        }, name + " at line " + line);
    }

    /**
     * Sends one request line, a Host header and a blank line. It returns the whole reply, headers
     * included, only once the server closes the connection.
     */
    private static String request(URI url, String requestLine) throws Exception {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream output = socket.getOutputStream();
            output.write((requestLine + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
            InputStream input = socket.getInputStream();
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
