/*
 * Deletes a generated scan-report directory tree, but only after its absolute normalized path
 * passes a fixed name check. The check throws before any file-system access. A directory that is
 * already gone is accepted silently.
 */
package com.lorlania.eclipse.reports;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReportDeletion {
    public void deleteReportDirectory(Path directory) throws IOException {
        // Validation runs before the existence check, so a wrong path throws even when nothing
        // exists there.
        assertSafeGeneratedReportDirectory(directory);
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Accepts only .../reports/lorlania/scans/scan-*. Names are checked on the absolute normalized
     * path, so ".." segments are resolved first.
     */
    public void assertSafeGeneratedReportDirectory(Path directory) {
        Path normalized = directory.toAbsolutePath().normalize();
        boolean safe = normalized.getFileName().toString().startsWith("scan-")
                && parentName(normalized, 1).equals("scans")
                && parentName(normalized, 2).equals("lorlania")
                && parentName(normalized, 3).equals("reports");
        if (!safe) {
            throw new IllegalArgumentException("Refusing to delete unexpected report directory: " + directory);
        }
    }

    /**
     * This returns "" when the path has fewer ancestors than requested, which makes the name
     * checks fail instead of throwing.
     */
    private String parentName(Path path, int levels) {
        Path parent = path;
        for (int index = 0; index < levels; index++) {
            parent = parent.getParent();
            if (parent == null) {
                return "";
            }
        }
        return parent.getFileName().toString();
    }
}
