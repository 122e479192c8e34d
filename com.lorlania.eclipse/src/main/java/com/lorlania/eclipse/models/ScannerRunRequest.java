/*
 * Input for one scanner run: where the scanner service lives, the project to scan, the results and
 * output paths, the project name, a language, and a flag for skipping the OpenGrep step.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.nio.file.Path;

public record ScannerRunRequest(
    Path scannerServicePath,
    Path projectPath,
    Path resultsPath,
    Path outputDirectory,
    String projectName,
    boolean skipOpenGrepExecution,
    String language) {

  /**
   * Gives java.beans the constructor parameter names, in component order.
   */
  @ConstructorProperties({"scannerServicePath", "projectPath", "resultsPath", "outputDirectory", "projectName",
      "skipOpenGrepExecution", "language"})
  public ScannerRunRequest {}

  public Path getScannerServicePath() {
    return scannerServicePath;
  }

  public Path getProjectPath() {
    return projectPath;
  }

  public Path getResultsPath() {
    return resultsPath;
  }

  public Path getOutputDirectory() {
    return outputDirectory;
  }

  public String getProjectName() {
    return projectName;
  }

  /**
   * Uses the get prefix rather than is, which JavaBeans introspection also accepts for boolean
   * properties.
   */
  public boolean getSkipOpenGrepExecution() {
    return skipOpenGrepExecution;
  }

  public String getLanguage() {
    return language;
  }
}
