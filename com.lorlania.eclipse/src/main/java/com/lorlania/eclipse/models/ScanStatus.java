/*
 * Three possible final states of a scan run.
 */
package com.lorlania.eclipse.models;

public enum ScanStatus {
  COMPLETED,
  FAILED,
  CANCELLED
}
