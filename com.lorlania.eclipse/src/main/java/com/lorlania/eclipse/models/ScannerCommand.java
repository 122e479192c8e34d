/*
 * Describes one scanner process launch: the executable, its argument list, its working directory
 * and its environment variables.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public record ScannerCommand(
    String executable,
    List<String> arguments,
    Path workingDirectory,
    Map<String, String> environment) {

  @ConstructorProperties({"executable", "arguments", "workingDirectory", "environment"})
  public ScannerCommand {
    // Map.copyOf stores an unmodifiable copy, so later changes to the caller's map do not reach
    // the command. It throws NullPointerException for a null map or for null keys or values.
    environment = Map.copyOf(environment);
  }

  public String getExecutable() {
    return executable;
  }

  public List<String> getArguments() {
    return arguments;
  }

  public Path getWorkingDirectory() {
    return workingDirectory;
  }
}
