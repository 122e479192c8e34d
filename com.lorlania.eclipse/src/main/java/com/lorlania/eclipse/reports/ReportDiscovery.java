/*
 * Lists completed scans for a project by reading scan-* directories under reports/lorlania/scans
 * that hold at least one review report. When the store has a completed snapshot for a directory,
 * that snapshot's metadata is reused. Otherwise a snapshot is built from the report files and the
 * directory's modification time. The results are sorted newest first by completion time.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ReportBundle;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.models.ScanStatus;
import com.lorlania.eclipse.services.ScanSnapshotStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReportDiscovery {
    /**
     * Holds the three counts that ReportAccess derives from one loaded report bundle.
     */
    private static final class Counts {
        private final int functions;
        private final int groups;
        private final int fipsFindings;

        Counts(int functions, int groups, int fipsFindings) {
            this.functions = functions;
            this.groups = groups;
            this.fipsFindings = fipsFindings;
        }
    }

    private final ReportLoader loader = new ReportLoader();

    /**
     * This returns an empty list when the scans folder is missing or cannot be listed.
     */
    public List<ScanSnapshot> completedForProject(EclipseProjectModel project, ScanSnapshotStore store) {
        Path scansDirectory = project.location()
                .resolve("reports")
                .resolve("lorlania")
                .resolve("scans");
        // Stored snapshots are keyed by normalized report path. A directory matches only when its
        // normalized path equals a stored one exactly.
        Map<Path, ScanSnapshot> storedByDirectory = storedByDirectory(store.completedForProject(project.id()));
        if (!Files.isDirectory(scansDirectory)) {
            return List.of();
        }
        try (Stream<Path> directories = Files.list(scansDirectory)) {
            return directories
                    .filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith("scan-"))
                    .filter(this::hasReviewReports)
                    .map(path -> snapshot(project, path, storedByDirectory.get(path.normalize())))
                    .sorted(Comparator.comparing(ScanSnapshot::completedAt).reversed())
                    .collect(Collectors.toList());
        } catch (IOException error) {
            // A failure while listing is reported as no scans, not as an error.
            return List.of();
        }
    }

    private Map<Path, ScanSnapshot> storedByDirectory(List<ScanSnapshot> snapshots) {
        Map<Path, ScanSnapshot> result = new HashMap<>();
        for (ScanSnapshot snapshot : snapshots) {
            result.put(snapshot.reportDirectory().normalize(), snapshot);
        }
        return result;
    }

    private ScanSnapshot snapshot(EclipseProjectModel project, Path directory, ScanSnapshot stored) {
        // The scan id and directory come from disk, and the status is forced to COMPLETED. Every
        // other field comes from the stored snapshot.
        if (stored != null) {
            return new ScanSnapshot(
                    scanId(directory),
                    stored.projectId(),
                    stored.projectName(),
                    stored.projectLocation(),
                    stored.scope(),
                    stored.sourceFile(),
                    stored.startedAt(),
                    stored.completedAt(),
                    ScanStatus.COMPLETED,
                    directory,
                    stored.cryptoFunctionCount(),
                    stored.operationGroupCount(),
                    stored.fipsFindingCount(),
                    stored.scannerExitCode(),
                    stored.errorMessage());
        }
        // With no stored record, scope is "WORKSPACE_FOLDER", source file is empty, exit code is
        // 0, and both start and completion use the directory's modification time.
        Counts counts = counts(directory);
        String timestamp = timestamp(directory);
        return new ScanSnapshot(
                scanId(directory),
                project.id(),
                project.name(),
                project.location().toString(),
                "WORKSPACE_FOLDER",
                "",
                timestamp,
                timestamp,
                ScanStatus.COMPLETED,
                directory,
                counts.functions,
                counts.groups,
                counts.fipsFindings,
                0,
                "");
    }

    private Counts counts(Path directory) {
        try {
            ReportBundle reports = loader.load(scanId(directory), directory);
            return new Counts(
                    ReportAccess.cryptoFunctionCount(reports),
                    ReportAccess.operationGroupCount(reports),
                    ReportAccess.fipsFindingCount(reports));
        } catch (IOException error) {
            // A bundle that cannot be loaded still lists the scan, with all counts at 0.
            return new Counts(0, 0, 0);
        }
    }

    /**
     * Any one of the three review files is enough. These names match the review entries in
     * ReportFileCatalog.
     */
    private boolean hasReviewReports(Path directory) {
        return Files.exists(directory.resolve("crypto-functions.json"))
                || Files.exists(directory.resolve("operation-groups.json"))
                || Files.exists(directory.resolve("crypto-finding-assessment.json"));
    }

    private String timestamp(Path directory) {
        try {
            return Files.getLastModifiedTime(directory).toInstant().toString();
        } catch (IOException error) {
            // When the modification time cannot be read, the epoch is used so the snapshot still
            // has a timestamp.
            return Instant.EPOCH.toString();
        }
    }

    private String scanId(Path directory) {
        return directory.getFileName().toString();
    }
}
