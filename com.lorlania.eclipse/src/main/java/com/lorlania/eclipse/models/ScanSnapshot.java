/*
 * Immutable record of one scan's outcome: which project and scope were scanned, its start and end
 * values, its status, where the report went, the result counts and the scanner's exit code and
 * error text. It adds bean-style getters beside the record accessors.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.nio.file.Path;

public record ScanSnapshot(
    String scanId,
    String projectId,
    String projectName,
    String projectLocation,
    String scope,
    String sourceFile,
    String startedAt,
    String completedAt,
    ScanStatus status,
    Path reportDirectory,
    int cryptoFunctionCount,
    int operationGroupCount,
    int fipsFindingCount,
    int scannerExitCode,
    String errorMessage) {

  /**
   * Names each canonical-constructor parameter for java.beans tools, in component order, so bean
   * readers can rebuild a snapshot. The names must stay in step if components are added or
   * reordered.
   */
  @ConstructorProperties({"scanId", "projectId", "projectName", "projectLocation", "scope", "sourceFile",
      "startedAt", "completedAt", "status", "reportDirectory", "cryptoFunctionCount", "operationGroupCount",
      "fipsFindingCount", "scannerExitCode", "errorMessage"})
  public ScanSnapshot {}

  /**
   * True only for COMPLETED; FAILED, CANCELLED and a null status all give false.
   */
  public boolean completed() {
    return status == ScanStatus.COMPLETED;
  }

  /**
   * The get-prefixed getters return the same components as the record accessors, so JavaBeans
   * introspection finds them as properties.
   */
  public String getScanId() {
    return scanId;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getProjectLocation() {
    return projectLocation;
  }

  public String getScope() {
    return scope;
  }

  public String getSourceFile() {
    return sourceFile;
  }

  public String getStartedAt() {
    return startedAt;
  }

  public String getCompletedAt() {
    return completedAt;
  }

  public ScanStatus getStatus() {
    return status;
  }

  public Path getReportDirectory() {
    return reportDirectory;
  }

  public int getCryptoFunctionCount() {
    return cryptoFunctionCount;
  }

  public int getOperationGroupCount() {
    return operationGroupCount;
  }

  public int getFipsFindingCount() {
    return fipsFindingCount;
  }

  public int getScannerExitCode() {
    return scannerExitCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
