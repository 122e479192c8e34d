/*
 * Immutable holder for one scan's report output: the scan id, a directory path, and the raw text
 * of four JSON documents for crypto functions, operation groups, assessment and manifest. The JSON
 * stays as unparsed strings, so each consumer parses what it needs. Record-style accessors and
 * bean getters expose the same fields. ConstructorProperties names the constructor arguments, and
 * equality, hash and text span all six fields.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.Objects;

public final class ReportBundle {
    private final String scanId;
    private final Path reportDirectory;
    private final String cryptoFunctionsJson;
    private final String operationGroupsJson;
    private final String assessmentJson;
    private final String manifestJson;

    /**
     * These names must track the constructor order exactly; otherwise bean tools could bind, for
     * example, the assessment text into the manifest field.
     */
    @ConstructorProperties({"scanId", "reportDirectory", "cryptoFunctionsJson", "operationGroupsJson", "assessmentJson",
            "manifestJson"})
    public ReportBundle(String scanId, Path reportDirectory, String cryptoFunctionsJson, String operationGroupsJson,
            String assessmentJson, String manifestJson) {
        this.scanId = scanId;
        // The path is stored as passed, neither resolved nor checked for existence.
        this.reportDirectory = reportDirectory;
        this.cryptoFunctionsJson = cryptoFunctionsJson;
        this.operationGroupsJson = operationGroupsJson;
        this.assessmentJson = assessmentJson;
        this.manifestJson = manifestJson;
    }

    public String scanId() {
        return scanId;
    }

    public String getScanId() {
        return scanId;
    }

    public Path reportDirectory() {
        return reportDirectory;
    }

    public Path getReportDirectory() {
        return reportDirectory;
    }

    public String cryptoFunctionsJson() {
        return cryptoFunctionsJson;
    }

    public String getCryptoFunctionsJson() {
        return cryptoFunctionsJson;
    }

    public String operationGroupsJson() {
        return operationGroupsJson;
    }

    public String getOperationGroupsJson() {
        return operationGroupsJson;
    }

    public String assessmentJson() {
        return assessmentJson;
    }

    public String getAssessmentJson() {
        return assessmentJson;
    }

    public String manifestJson() {
        return manifestJson;
    }

    public String getManifestJson() {
        return manifestJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ReportBundle bundle = (ReportBundle) o;
            // Path equality compares the path values, not the files, so a relative and an absolute
            // spelling of one directory give unequal bundles; the JSON strings compare character
            // by character.
            return Objects.equals(scanId, bundle.scanId) && Objects.equals(reportDirectory, bundle.reportDirectory)
                    && Objects.equals(cryptoFunctionsJson, bundle.cryptoFunctionsJson)
                    && Objects.equals(operationGroupsJson, bundle.operationGroupsJson)
                    && Objects.equals(assessmentJson, bundle.assessmentJson)
                    && Objects.equals(manifestJson, bundle.manifestJson);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scanId, reportDirectory, cryptoFunctionsJson, operationGroupsJson, assessmentJson,
                manifestJson);
    }

    @Override
    public String toString() {
        // The full text of all four JSON documents goes into the result, so the output can be as
        // large as the reports themselves.
        return "ReportBundle[scanId=" + scanId + ", reportDirectory=" + reportDirectory + ", cryptoFunctionsJson="
                + cryptoFunctionsJson + ", operationGroupsJson=" + operationGroupsJson + ", assessmentJson="
                + assessmentJson + ", manifestJson=" + manifestJson + "]";
    }
}
