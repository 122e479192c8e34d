/*
 * Maps a scan output directory to the fixed subfolder and JSON file that hold structured grep
 * results, and checks whether that file exists; all three methods derive from the same base path.
 */
package com.lorlania.eclipse.scanner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Small helper for locating the structured OpenGrep artifacts inside a scan workspace.
 */
public final class OpenGrepResultPaths {

    private OpenGrepResultPaths() {
    }

    public static Path resultsDirectory(Path scanDirectory) {
        return scanDirectory.resolve("opengrep-results");
    }

    public static Path resultsFile(Path scanDirectory) {
        return resultsDirectory(scanDirectory).resolve("opengrep-results.json");
    }

    public static boolean resultsExist(Path scanDirectory) {
        return Files.exists(resultsFile(scanDirectory));
    }
}
