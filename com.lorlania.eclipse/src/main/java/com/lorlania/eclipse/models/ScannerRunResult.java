/*
 * Outcome of one scanner process run: its exit code and two flags for success and cancellation.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;

/**
 * The two flags and the exit code are stored exactly as given; nothing here checks that they
 * agree.
 */
public record ScannerRunResult(int exitCode, boolean successful, boolean cancelled) {

  @ConstructorProperties({"exitCode", "successful", "cancelled"})
  public ScannerRunResult {}

  public int getExitCode() {
    return exitCode;
  }

  public boolean getSuccessful() {
    return successful;
  }

  public boolean getCancelled() {
    return cancelled;
  }
}
