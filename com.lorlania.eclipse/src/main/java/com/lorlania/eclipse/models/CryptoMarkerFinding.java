/*
 * Immutable value for one crypto finding as read by the marker publisher: identifiers, a file path
 * and line, and assessment strings for operation, quantum level, FIPS status and label, and
 * confidence. Each property has a record-style accessor and a bean getter returning the same
 * field. The constructor names its parameters through ConstructorProperties, so bean-aware
 * libraries and plain callers can both build it. Equality, hash and text cover all nine fields.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.util.Objects;

public final class CryptoMarkerFinding {
    private final String findingId;
    private final String ruleId;
    private final String file;
    private final int line;
    private final String operation;
    private final String quantumLevel;
    private final String fipsStatus;
    private final String fipsLabel;
    private final String confidence;

    /**
     * This name list must stay in the same order as the parameters, since bean tools match
     * arguments by position against these names; a reordered list would put values into the wrong
     * fields.
     */
    @ConstructorProperties({"findingId", "ruleId", "file", "line", "operation", "quantumLevel", "fipsStatus",
            "fipsLabel", "confidence"})
    public CryptoMarkerFinding(String findingId, String ruleId, String file, int line, String operation,
            String quantumLevel, String fipsStatus, String fipsLabel, String confidence) {
        this.findingId = findingId;
        this.ruleId = ruleId;
        // The file is kept as given; the marker publisher turns it into an absolute, normalized
        // path only when it looks up the workspace file.
        this.file = file;
        // No range is enforced here; values below 1 are accepted and later clamped to 1 by the
        // marker publisher.
        this.line = line;
        this.operation = operation;
        this.quantumLevel = quantumLevel;
        this.fipsStatus = fipsStatus;
        this.fipsLabel = fipsLabel;
        this.confidence = confidence;
    }

    public String findingId() {
        return findingId;
    }

    /**
     * Bean-style getters duplicate each record-style accessor, so property introspection sees the
     * same values.
     */
    public String getFindingId() {
        return findingId;
    }

    public String ruleId() {
        return ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String file() {
        return file;
    }

    public String getFile() {
        return file;
    }

    public int line() {
        return line;
    }

    public int getLine() {
        return line;
    }

    public String operation() {
        return operation;
    }

    public String getOperation() {
        return operation;
    }

    public String quantumLevel() {
        return quantumLevel;
    }

    public String getQuantumLevel() {
        return quantumLevel;
    }

    public String fipsStatus() {
        return fipsStatus;
    }

    public String getFipsStatus() {
        return fipsStatus;
    }

    public String fipsLabel() {
        return fipsLabel;
    }

    public String getFipsLabel() {
        return fipsLabel;
    }

    public String confidence() {
        return confidence;
    }

    public String getConfidence() {
        return confidence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass keeps equality symmetric, and every field, including line, must
        // match.
        if (o != null && getClass() == o.getClass()) {
            CryptoMarkerFinding finding = (CryptoMarkerFinding) o;
            return Objects.equals(findingId, finding.findingId) && Objects.equals(ruleId, finding.ruleId)
                    && Objects.equals(file, finding.file)
                    && line == finding.line
                    && Objects.equals(operation, finding.operation)
                    && Objects.equals(quantumLevel, finding.quantumLevel)
                    && Objects.equals(fipsStatus, finding.fipsStatus) && Objects.equals(fipsLabel, finding.fipsLabel)
                    && Objects.equals(confidence, finding.confidence);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal findings always hash alike.
        return Objects.hash(findingId, ruleId, file, line, operation, quantumLevel, fipsStatus, fipsLabel, confidence);
    }

    @Override
    public String toString() {
        return "CryptoMarkerFinding[findingId=" + findingId + ", ruleId=" + ruleId + ", file=" + file + ", line=" + line
                + ", operation=" + operation + ", quantumLevel=" + quantumLevel + ", fipsStatus=" + fipsStatus
                + ", fipsLabel=" + fipsLabel + ", confidence=" + confidence + "]";
    }
}
