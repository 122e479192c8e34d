/*
 * Unit checks for the scan pieces that need no running scanner: the snapshot history file, the
 * reading of report JSON into marker findings and counts, and the building of the scanner command
 * line from a request and the preferences. Each test builds its inputs directly, writing files in
 * the temporary folder where it needs them. Only the command-builder test changes the shared
 * preferences, and tearDown calls Fixtures.reset after every test.
 */
package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorlania.eclipse.models.CryptoMarkerFinding;
import com.lorlania.eclipse.models.ReportBundle;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.models.ScannerCommand;
import com.lorlania.eclipse.models.ScannerRunRequest;
import com.lorlania.eclipse.reports.ReportAccess;
import com.lorlania.eclipse.scanner.ScannerCommandBuilder;
import com.lorlania.eclipse.services.ScanSnapshotStore;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanRulesTest {
    @TempDir
    Path temp;

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void snapshotStoreKeepsTheNewestWithinItsLimitAndEscapesFields() {
        ScanSnapshotStore store = new ScanSnapshotStore(temp);
        // With a limit of 2, after a and b the store holds b and a. c is older than both, so it
        // does not survive, and the second b replaces the first instead of adding a row, which
        // leaves b then a, newest first.
        store.save(snapshot("scan-a", "2026-01-02T00:00:00Z", "tab\there\r\nline \\n end"), 2);
        store.save(snapshot("scan-b", "2026-01-03T00:00:00Z", ""), 2);
        store.save(snapshot("scan-c", "2026-01-01T00:00:00Z", ""), 2);
        store.save(snapshot("scan-b", "2026-01-04T00:00:00Z", "again"), 2);

        // A new store over the same folder proves the entries were written to disk.
        List<ScanSnapshot> all = new ScanSnapshotStore(temp).all();
        assertEquals(List.of("scan-b", "scan-a"), all.stream().map(ScanSnapshot::scanId).toList());
        assertEquals("again", all.get(0).errorMessage());
        // Tabs, CR/LF and a literal backslash-n must come back unchanged through the tab-separated
        // history file.
        assertEquals("tab\there\r\nline \\n end", all.get(1).errorMessage());
        assertEquals(Path.of("/p/reports/lorlania/scans/scan-a"), all.get(1).reportDirectory());
    }

    @Test
    void snapshotStoreWritesNothingOverHistoryItCannotRead() throws Exception {
        ScanSnapshotStore store = new ScanSnapshotStore(temp);
        store.save(snapshot("scan-a", "2026-01-02T00:00:00Z", ""), 5);
        Path file = temp.resolve("scan-snapshots.tsv");
        // Appends a byte the store cannot decode, which makes the existing history unreadable.
        Files.write(file, new byte[] { (byte) 0xFF, '\n' }, StandardOpenOption.APPEND);
        byte[] history = Files.readAllBytes(file);

        // Both writing calls must fail rather than rewrite the file from whatever part they could
        // read; the byte comparison below proves the file was left untouched.
        assertThrows(UncheckedIOException.class, () -> store.save(snapshot("scan-b", "2026-01-03T00:00:00Z", ""), 5));
        assertThrows(UncheckedIOException.class, () -> store.deleteForProject("/p"));
        assertArrayEquals(history, Files.readAllBytes(file));
    }

    @Test
    void reportAccessMapsLegacyStatusesCountsAndDropsEntriesWithoutFile() {
        // The four entries are a legacy NON_COMPLIANT status under "file", a "filePath" entry with
        // a non-numeric line and UNKNOWN status, a COMPLIANT entry without a line, and an entry
        // with no file at all.
        String functions = "{\"functions\":["
                + "{\"findingId\":\"1\",\"file\":\"/a.java\",\"line\":3,\"operation\":\"Hash\",\"status\":\"NON_COMPLIANT\",\"displayLabel\":\"Old\"},"
                + "{\"findingId\":\"2\",\"filePath\":\"/b.java\",\"line\":\"x\",\"status\":\"UNKNOWN\"},"
                + "{\"findingId\":\"3\",\"file\":\"/c.java\",\"status\":\"COMPLIANT\"},"
                + "{\"findingId\":\"4\",\"status\":\"SOURCE_LEVEL_VIOLATION\"}]}";
        // The second group holds a string containing "}", so the group count must come from
        // parsing the JSON rather than from counting braces.
        ReportBundle bundle = new ReportBundle("s", temp, functions, "{\"groups\":[{\"a\":{}},{\"b\":\"}\"}]}", "{}", "");

        List<CryptoMarkerFinding> findings = ReportAccess.markerFindings(bundle);
        // Entry 4 has no file, so it yields no marker finding, yet it still counts among the four
        // crypto functions below.
        assertEquals(List.of("1", "2", "3"), findings.stream().map(CryptoMarkerFinding::findingId).toList());
        // The legacy status maps to SOURCE_LEVEL_VIOLATION with its standard label, and the
        // report's own displayLabel is not carried over.
        assertEquals(new CryptoMarkerFinding("1", "", "/a.java", 3, "Hash", "", "SOURCE_LEVEL_VIOLATION", "Source Level Violation", ""),
                findings.get(0));
        assertEquals("/b.java", findings.get(1).file());
        // A line that is not a number falls back to 1.
        assertEquals(1, findings.get(1).line());
        assertEquals("Source Evidence Gap", findings.get(1).fipsLabel());
        assertEquals("NO_SOURCE_LEVEL_VIOLATION_DETECTED", findings.get(2).fipsStatus());
        assertEquals(4, ReportAccess.cryptoFunctionCount(bundle));
        assertEquals(2, ReportAccess.operationGroupCount(bundle));
        assertEquals(2, ReportAccess.fipsFindingCount(bundle));
    }

    @Test
    void commandBuilderPassesArgumentsInOrderWithTheChosenJava() throws Exception {
        Fixtures.useStubs();
        // Surrounding spaces in this path, and in the language " go " below, must be trimmed
        // before they reach the arguments.
        Fixtures.preferences().setValue("licenseFilePath", " /l/lorlania.lic ");
        Fixtures.preferences().setValue("javaPath", "/opt/jdk/bin/java");
        Path service = Fixtures.stubs().resolve("scanner-service");
        // The request fields, in order, are service folder, project path, results file, output
        // folder, name, skip flag and language.
        ScannerCommand command = new ScannerCommandBuilder().build(new ScannerRunRequest(service, Path.of("/p/A.java"), null,
                Path.of("/p/out"), "my project", true, " go "));

        assertEquals("sh", command.executable());
        // The launcher script is handed to sh first, followed by each option and its value as
        // separate arguments in a fixed order.
        assertEquals(List.of(service.resolve("bin/lorlania-code-scanner-cli").toString(), "--project", "/p/A.java",
                "--output", "/p/out", "--name", "my project", "--skip-opengrep-execution", "true", "--language", "go",
                "--license-file", "/l/lorlania.lic", "--opengrep-path", Fixtures.stubs().resolve("opengrep/opengrep").toString(),
                "--java-path", "/opt/jdk/bin/java"), command.arguments());
        assertEquals(service, command.workingDirectory());
        // JAVA_HOME is the folder above the java binary's bin, and that bin folder is put first on
        // PATH.
        assertEquals("/opt/jdk", command.environment().get("JAVA_HOME"));
        assertEquals("/opt/jdk/bin/java", command.environment().get("LORLANIA_JAVA_PATH"));
        assertEquals("/opt/jdk/bin", command.environment().get("PATH").split(":")[0]);

        Fixtures.preferences().setValue("javaPath", "");
        Fixtures.preferences().setValue("licenseFilePath", "");
        Fixtures.preferences().setValue("openGrepPath", "");
        // temp has no bin launcher, so the builder falls back to the Gradle wrapper in the service
        // folder; this request passes a results file instead of a project path.
        ScannerCommand gradle = new ScannerCommandBuilder().build(new ScannerRunRequest(temp, null, Path.of("/r/results.json"),
                Path.of("/p/out dir"), "p", false, null));
        assertEquals(temp.resolve("./gradlew").toString(), gradle.executable());
        // Under Gradle all options travel in one --args string, so the output path with a space is
        // quoted, and the language, licence, opengrep and java options are left out.
        assertEquals(List.of("run", "--args=--results /r/results.json --output \"/p/out dir\" --name p --skip-opengrep-execution false"),
                gradle.arguments());
        // With no java path chosen, no environment variables are added.
        assertEquals(Map.of(), gradle.environment());
        // A request with neither a project path nor a results file is rejected.
        assertThrows(IllegalArgumentException.class, () -> new ScannerCommandBuilder()
                .build(new ScannerRunRequest(temp, null, null, temp, "p", false, null)));
    }

    private static ScanSnapshot snapshot(String scanId, String completedAt, String error) {
        // Project, name, location and source all point at /p, and the report directory is derived
        // from the scan id so the round trip through the store can be checked.
        return new ScanSnapshot(scanId, "/p", "p", "/p", "FILE", "/p/A.java", completedAt, completedAt, ScanStatus.COMPLETED,
                Path.of("/p/reports/lorlania/scans").resolve(scanId), 1, 2, 3, 0, error);
    }
}
