/*
 * Keeps scan history in a tab-separated file, one snapshot of 15 fields per line, under the given
 * workspace state directory. Every operation reads the whole file and each change rewrites it
 * entirely; the public methods are synchronized on this instance so read-modify-write cycles in
 * one process do not interleave. Snapshots are returned newest first by completedAt, and save
 * keeps only the newest historyLimit entries, never fewer than two.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ScanSnapshotStore {

    private final Path snapshotFile;

    public ScanSnapshotStore(Path workspaceStateDirectory) {
        this.snapshotFile = workspaceStateDirectory.resolve("scan-snapshots.tsv");
    }

    public synchronized List<ScanSnapshot> all() {
        // A missing file and a read failure both read as empty history here. Writers read through
        // read(), so that a failed read stops them instead of overwriting the history.
        try {
            return read();
        } catch (UncheckedIOException e) {
            return List.of();
        }
    }

    private List<ScanSnapshot> read() {
        // No file yet means no history, not an error.
        if (!Files.exists(snapshotFile)) {
            return List.of();
        }
        try {
            return Files.readAllLines(snapshotFile, StandardCharsets.UTF_8).stream()
                .map(this::parse)
                .filter(snapshot -> snapshot != null)
                .sorted(Comparator.comparing(ScanSnapshot::completedAt).reversed())
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void save(ScanSnapshot snapshot, int historyLimit) {
        // Copied into an ArrayList because read can return the immutable List.of().
        List<ScanSnapshot> snapshots = new ArrayList<>(read());
        // Replacing any entry with the same scanId makes saving again an update rather than a
        // duplicate.
        snapshots.removeIf(existing -> existing.scanId().equals(snapshot.scanId()));
        snapshots.add(snapshot);
        write(trim(snapshots, historyLimit));
    }

    /**
     * Goes through all(), so a read failure yields an empty list here instead of an exception.
     */
    public synchronized List<ScanSnapshot> completedForProject(String projectId) {
        return all().stream()
            .filter(snapshot -> snapshot.projectId().equals(projectId) && snapshot.completed())
            .collect(Collectors.toList());
    }

    public synchronized int deleteForProject(String projectId) {
        List<ScanSnapshot> all = read();
        List<ScanSnapshot> remaining = all.stream()
            .filter(snapshot -> !snapshot.projectId().equals(projectId))
            .collect(Collectors.toList());
        // For example 5 lines with 2 for the project writes 3 and returns 2; the file is rewritten
        // even when nothing matched.
        int deleted = all.size() - remaining.size();
        write(remaining);
        return deleted;
    }

    public synchronized boolean deleteById(String scanId) {
        List<ScanSnapshot> all = read();
        List<ScanSnapshot> remaining = all.stream()
            .filter(snapshot -> !snapshot.scanId().equals(scanId))
            .collect(Collectors.toList());
        // Nothing matched, so the file is left untouched.
        if (remaining.size() == all.size()) {
            return false;
        }
        write(remaining);
        return true;
    }

    private List<ScanSnapshot> trim(List<ScanSnapshot> snapshots, int historyLimit) {
        return snapshots.stream()
            .sorted(Comparator.comparing(ScanSnapshot::completedAt).reversed())
            .limit(Math.max(historyLimit, 2))
            .collect(Collectors.toList());
    }

    private void write(List<ScanSnapshot> snapshots) {
        try {
            // Creates the state directory on first write.
            Files.createDirectories(snapshotFile.getParent());
            // Default options create the file or truncate it, so the whole history is replaced by
            // this list.
            Files.write(snapshotFile, snapshots.stream()
                .map(this::format)
                .collect(Collectors.toList()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String format(ScanSnapshot snapshot) {
        // The field order must match the indexes read in parse; the status is stored by enum name,
        // counts as decimal text and null strings as "".
        return String.join("\t",
            escape(snapshot.scanId()), escape(snapshot.projectId()), escape(snapshot.projectName()),
            escape(snapshot.projectLocation()), escape(snapshot.scope()), escape(snapshot.sourceFile()),
            escape(snapshot.startedAt()), escape(snapshot.completedAt()),
            snapshot.status().name(), escape(snapshot.reportDirectory().toString()),
            String.valueOf(snapshot.cryptoFunctionCount()),
            String.valueOf(snapshot.operationGroupCount()),
            String.valueOf(snapshot.fipsFindingCount()),
            String.valueOf(snapshot.scannerExitCode()), escape(snapshot.errorMessage()));
    }

    private ScanSnapshot parse(String line) {
        // Limit -1 keeps trailing empty fields, so an empty error message still counts as the
        // fifteenth field.
        String[] fields = line.split("\t", -1);
        // Fields past the fifteenth are ignored.
        if (fields.length < 15) {
            return null;
        }
        return new ScanSnapshot(unescape(fields[0]), unescape(fields[1]), unescape(fields[2]),
            unescape(fields[3]), unescape(fields[4]), unescape(fields[5]),
            unescape(fields[6]), unescape(fields[7]), ScanStatus.valueOf(fields[8]),
            Path.of(unescape(fields[9])), number(fields[10]), number(fields[11]),
            number(fields[12]), number(fields[13]), unescape(fields[14]));
    }

    private String escape(String value) {
        // The backslash is escaped first, so backslashes added for tabs and line breaks are not
        // doubled. Null is written as "" and reads back as "".
        return value == null ? "" : value.replace("\\", "\\\\")
            .replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private String unescape(String value) {
        // Single pass so an escaped backslash is never read as the start of another escape.
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == 'n') {
                    result.append('\n');
                } else if (next == 't') {
                    result.append('\t');
                } else if (next == 'r') {
                    result.append('\r');
                } else if (next == '\\') {
                    result.append('\\');
                } else {
                    // An unknown escape such as a backslash before "x" is kept as both characters,
                    // and a lone backslash at the end is kept because the check above fails.
                    result.append(current).append(next);
                }
            } else {
                result.append(current);
            }
        }
        return result.toString();
    }

    /**
     * An unparseable count reads as 0 rather than discarding the whole line.
     */
    private int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
