/*
 * Lists the fixed report file names inside a scan directory. Review files and raw output files are
 * kept in separate lists, and the last constructor argument is true only for review files.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.models.ReportFileDescriptor;

import java.util.List;

public final class ReportFileCatalog {
    /**
     * The three file names here are the same ones ReportDiscovery uses to decide whether a scan
     * directory is shown.
     */
    public static final List<ReportFileDescriptor> REVIEW_FILES = List.of(
            new ReportFileDescriptor("Crypto Functions", "crypto-functions.json", "FUNCTIONS", "Crypto Functions", true),
            new ReportFileDescriptor("Operation Groups", "operation-groups.json", "GROUPS", "Operation Groups", true),
            new ReportFileDescriptor("Crypto Finding Assessment", "crypto-finding-assessment.json", "ASSESSMENT", "Assessment", true));

    /**
     * Raw entries have an empty fourth value. The OpenGrep results path includes a subdirectory,
     * so entries are relative paths, not bare file names.
     */
    public static final List<ReportFileDescriptor> RAW_FILES = List.of(
            new ReportFileDescriptor("Manifest", "manifest.json", "MANIFEST", "", false),
            new ReportFileDescriptor("Raw OpenGrep Results", "opengrep-results/opengrep-results.json", "RAW", "", false),
            new ReportFileDescriptor("Findings", "findings.json", "FINDINGS", "", false),
            new ReportFileDescriptor("CBOM", "cbom.json", "CBOM", "", false),
            new ReportFileDescriptor("SARIF", "results.sarif", "SARIF", "", false));

    private ReportFileCatalog() {
    }
}
