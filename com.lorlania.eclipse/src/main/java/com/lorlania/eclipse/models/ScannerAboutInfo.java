/*
 * Typed view of the scanner-service About response, built from a Properties set of twelve string
 * entries through the from factory.
 */
package com.lorlania.eclipse.models;

import java.io.IOException;
import java.util.Properties;

public final class ScannerAboutInfo {
  /**
   * Joined with the missing key's name to form the failure message.
   */
  private static final String MISSING_VALUE_PREFIX = "scanner-service About response is missing ";

  private final String productName;
  private final String version;
  private final String build;
  private final String releaseValidity;
  private final String licenseStatus;
  private final String licenseId;
  private final String licenseValidUntil;
  private final String trialPeriod;
  private final String repositoryUsage;
  private final String eligibleFileUsage;
  private final String activationWindow;
  private final String activatedOn;

  /**
   * Reads the keys one by one and stops at the first absent one. If both "build" and "licenseId"
   * are missing, only "build" is reported, because it is read first. An empty string counts as
   * present.
   */
  private ScannerAboutInfo(Properties properties) throws IOException {
    this.productName = required(properties, "productName");
    this.version = required(properties, "version");
    this.build = required(properties, "build");
    this.releaseValidity = required(properties, "releaseValidity");
    this.licenseStatus = required(properties, "licenseStatus");
    this.licenseId = required(properties, "licenseId");
    this.licenseValidUntil = required(properties, "licenseValidUntil");
    this.trialPeriod = required(properties, "trialPeriod");
    this.repositoryUsage = required(properties, "repositoryUsage");
    this.eligibleFileUsage = required(properties, "eligibleFileUsage");
    this.activationWindow = required(properties, "activationWindow");
    this.activatedOn = required(properties, "activatedOn");
  }

  /**
   * The only way to build an instance, since the constructor is private; it passes any IOException
   * on unchanged.
   */
  public static ScannerAboutInfo from(Properties properties) throws IOException {
    return new ScannerAboutInfo(properties);
  }

  public String productName() {
    return productName;
  }

  public String version() {
    return version;
  }

  public String build() {
    return build;
  }

  public String releaseValidity() {
    return releaseValidity;
  }

  public String licenseStatus() {
    return licenseStatus;
  }

  public String licenseId() {
    return licenseId;
  }

  public String licenseValidUntil() {
    return licenseValidUntil;
  }

  public String trialPeriod() {
    return trialPeriod;
  }

  public String repositoryUsage() {
    return repositoryUsage;
  }

  public String eligibleFileUsage() {
    return eligibleFileUsage;
  }

  public String activationWindow() {
    return activationWindow;
  }

  public String activatedOn() {
    return activatedOn;
  }

  /**
   * getProperty falls back to the Properties defaults and gives null for absent keys. For example,
   * a missing "version" key throws an IOException whose message is the prefix followed by
   * "version".
   */
  private static String required(Properties properties, String key) throws IOException {
    String value = properties.getProperty(key);
    if (value == null) {
      throw new IOException(MISSING_VALUE_PREFIX + key);
    }
    return value;
  }
}
