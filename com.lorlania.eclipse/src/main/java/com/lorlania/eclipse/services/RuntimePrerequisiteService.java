/*
 * Checks the three things a scan needs: a Java runtime of major version 11 or later, OpenGrep at
 * exactly version 1.26.0, and a license, each returned as a PrerequisiteStatus with a readable
 * detail. Java and OpenGrep are probed by running the executable with a version flag and matching
 * its output, while the license is checked by running the scanner-service's license-status
 * command. A scanner-service directory in developer mode, marked by its release-info.json or by a
 * Gradle source layout, relaxes the license rules. The scanner-service path is resolved once at
 * construction and may be null.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.LorlaniaPluginState;
import com.lorlania.eclipse.models.PrerequisiteStatus;
import com.lorlania.eclipse.models.ScannerCommand;
import com.lorlania.eclipse.scanner.ScannerCommandBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimePrerequisiteService {

    private static final int MINIMUM_JAVA_MAJOR = 11;
    /**
     * Applies only to the backend license check; version probes use a fixed five seconds.
     */
    private static final long LICENSE_TIMEOUT_SECONDS = 30;
    public static final String EXPECTED_OPENGREP_VERSION = "1.26.0";

    /**
     * Finds the first "developerMode": true or false pair by regex, without parsing the JSON.
     */
    private static final Pattern DEVELOPER_MODE = Pattern.compile(
        "\"developerMode\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the first number after version and a quote: openjdk version "17.0.2" gives 17, and
     * java version "1.8.0_392" gives 1, which is below the minimum and rejected.
     */
    private static final Pattern JAVA_VERSION = Pattern.compile(
        "version\\s+\"(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the first run of digits with at least one dot, so "opengrep 1.26.0" gives "1.26.0"
     * and a bare "1" does not match.
     */
    private static final Pattern TOOL_VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");

    private final PreferencesService preferences;
    private final Path scannerServicePath;

    public RuntimePrerequisiteService(LorlaniaPluginState state) {
        // A scanner-service path that throws IOException becomes null, which turns off developer
        // mode and makes backend license checks report the path as unconfigured.
        this(state.preferences(), scannerServicePath(state));
    }

    RuntimePrerequisiteService(PreferencesService preferences, Path scannerServicePath) {
        this.preferences = preferences;
        this.scannerServicePath = scannerServicePath;
    }

    public PrerequisiteStatus license() {
        // With no file selected the status is unavailable and only the detail changes with
        // developer mode.
        if (!licenseConfigured()) {
            return new PrerequisiteStatus(false, developerMode()
                ? "No lorlania.lic selected. Scans remain available in this development build"
                : "No lorlania.lic selected. Individual-file scans remain available without a license");
        }
        // In developer mode a selected file is accepted without running the backend.
        if (developerMode()) {
            return new PrerequisiteStatus(true,
                "License selected; validation is not required in this development build");
        }
        if (scannerServicePath == null) {
            return new PrerequisiteStatus(false, "Scanner-service path is not configured");
        }
        return backendLicenseStatus();
    }

    public boolean licenseConfigured() {
        String configured = preferences.licenseFilePath();
        // The setting must name an existing regular file; blank text or a directory counts as not
        // configured.
        return configured != null && !configured.isBlank()
            && Files.isRegularFile(Path.of(configured.trim()));
    }

    public boolean licenseRequiredForScan() {
        return !developerMode();
    }

    public PrerequisiteStatus javaRuntime() {
        // Order: preference, then LORLANIA_JAVA_PATH, then "java" from PATH.
        String executable = firstConfigured(preferences.javaPath(), System.getenv("LORLANIA_JAVA_PATH"), "java");
        // java -version writes to standard error, which versionOutput merges into the text it
        // reads.
        String output = versionOutput(executable, "-version");
        Matcher matcher = JAVA_VERSION.matcher(output);
        if (!matcher.find()) {
            return new PrerequisiteStatus(false, "Java was not found or its version could not be read");
        }
        int major = Integer.parseInt(matcher.group(1));
        return new PrerequisiteStatus(major >= MINIMUM_JAVA_MAJOR,
            major >= MINIMUM_JAVA_MAJOR
                ? "Java " + major + " available: " + executable
                : "Java " + major + " is below required Java " + MINIMUM_JAVA_MAJOR);
    }

    public PrerequisiteStatus openGrep() {
        String configured = firstConfigured(
            preferences.openGrepPath(), System.getenv("LORLANIA_OPENGREP_PATH"), null);
        // An explicit preference or environment setting tests only that path; otherwise the
        // platform's candidate names are tried in order and resolved through PATH.
        List<String> candidates = configured == null ? openGrepCandidates() : List.of(configured);
        for (String candidate : candidates) {
            String output = versionOutput(candidate, "--version");
            // The first candidate that prints anything decides the result, so a wrong version is
            // reported at once without trying later candidates.
            if (!output.isBlank()) {
                Matcher matcher = TOOL_VERSION.matcher(output);
                String version = matcher.find() ? matcher.group() : "";
                // Exact string match, so "1.26.1" or "1.26" is rejected as a mismatch.
                if (!EXPECTED_OPENGREP_VERSION.equals(version)) {
                    return new PrerequisiteStatus(false, version.isBlank()
                        ? "OpenGrep version could not be read; required OpenGrep "
                            + EXPECTED_OPENGREP_VERSION
                        : "OpenGrep " + version + " does not match required OpenGrep "
                            + EXPECTED_OPENGREP_VERSION);
                }
                return new PrerequisiteStatus(true, "OpenGrep " + version + " available: " + candidate);
            }
        }
        if (configured != null) {
            return new PrerequisiteStatus(false, "OpenGrep is not available at " + configured);
        }
        return new PrerequisiteStatus(false, "No supported OpenGrep executable was found on PATH");
    }

    List<String> openGrepCandidates() {
        // os.name is lowercased, so "Windows 11" matches "win" and "Mac OS X" matches "mac"; any
        // other name falls through to the Linux names.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) {
            return List.of("opengrep.exe", "opengrep_windows_x86.exe");
        }
        if (operatingSystem.contains("mac") || operatingSystem.contains("darwin")) {
            return List.of("opengrep", "opengrep_osx_x86", "opengrep_osx_arm64");
        }
        return List.of("opengrep", "opengrep_manylinux_x86", "opengrep_manylinux_aarch64");
    }

    private String versionOutput(String executable, String flag) {
        try {
            Process process = new ProcessBuilder(executable, flag).redirectErrorStream(true).start();
            // Waits up to five seconds and kills a process that has not exited, returning "" as if
            // nothing was found.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Output lines are joined with single spaces into one line, so the version
                // patterns can match across lines.
                return reader.lines().reduce("", (left, right) -> left + " " + right).trim();
            }
        } catch (Exception e) {
            return "";
        }
    }

    private PrerequisiteStatus backendLicenseStatus() {
        try {
            ScannerCommandBuilder commandBuilder = new ScannerCommandBuilder();
            ScannerCommand command = commandBuilder.buildLicenseStatus(scannerServicePath);
            // The executable and arguments, working directory and environment all come from
            // ScannerCommandBuilder; standard error is merged so error text reaches
            // licenseDiagnostic.
            ProcessBuilder builder = new ProcessBuilder(commandArguments(command));
            builder.directory(command.workingDirectory().toFile());
            builder.redirectErrorStream(true);
            builder.environment().putAll(command.environment());
            Process process = builder.start();
            if (!process.waitFor(LICENSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return new PrerequisiteStatus(false, "License validation timed out");
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Only exit code 0 counts as a valid license; the detail comes from licenseDiagnostic
            // in both cases.
            return new PrerequisiteStatus(process.exitValue() == 0, licenseDiagnostic(output, process.exitValue()));
        } catch (Exception e) {
            return new PrerequisiteStatus(false, "License validation failed: " + e.getMessage());
        }
    }

    private boolean developerMode() {
        if (scannerServicePath == null) {
            return false;
        }
        Path releaseInfo = scannerServicePath.resolve("release-info.json");
        // When release-info.json exists it alone decides: developer mode only if it holds true,
        // and a missing key or a read failure gives false. Without it, a build.gradle,
        // settings.gradle and src directory together count as developer mode.
        if (Files.isRegularFile(releaseInfo)) {
            try {
                Matcher matcher = DEVELOPER_MODE.matcher(Files.readString(releaseInfo, StandardCharsets.UTF_8));
                return matcher.find() && Boolean.parseBoolean(matcher.group(1));
            } catch (IOException e) {
                return false;
            }
        }
        return sourceCheckout();
    }

    private boolean sourceCheckout() {
        return Files.isRegularFile(scannerServicePath.resolve("build.gradle"))
            && Files.isRegularFile(scannerServicePath.resolve("settings.gradle"))
            && Files.isDirectory(scannerServicePath.resolve("src"));
    }

    /**
     * Returns the text after the first line starting with "License error " or "License: ", e.g.
     * output "Starting\nLicense: expired" gives "expired"; empty output gives a message such as
     * "scanner-service exited with code 3", and output with neither prefix is returned whole.
     */
    private String licenseDiagnostic(String output, int exitCode) {
        if (output == null || output.isBlank()) {
            return "scanner-service exited with code " + exitCode;
        }
        for (String line : output.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("License error ")) {
                return trimmed.substring("License error ".length());
            }
            if (trimmed.startsWith("License: ")) {
                return trimmed.substring("License: ".length());
            }
        }
        return output;
    }

    private List<String> commandArguments(ScannerCommand command) {
        List<String> arguments = new ArrayList<>();
        arguments.add(command.executable());
        arguments.addAll(command.arguments());
        return arguments;
    }

    private static Path scannerServicePath(LorlaniaPluginState state) {
        try {
            return state.scannerServicePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Blank values are skipped and non-blank ones trimmed; fallback may be null, which openGrep
     * uses to mean that no path was configured.
     */
    private String firstConfigured(String preference, String environment, String fallback) {
        if (preference != null && !preference.isBlank()) {
            return preference.trim();
        }
        if (environment != null && !environment.isBlank()) {
            return environment.trim();
        }
        return fallback;
    }
}
