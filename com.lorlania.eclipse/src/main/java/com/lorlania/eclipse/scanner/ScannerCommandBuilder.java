/*
 * Turns a scan request, or a single informational flag, into a ScannerCommand: an executable, its
 * argument list, a working directory and extra environment variables. Each build first looks for
 * an installed launcher in the service's bin folder. If one is found, it runs through sh or
 * cmd.exe with the Java-derived environment. Otherwise the service's Gradle wrapper runs with all
 * scanner arguments packed into one --args string and an empty environment map. License file, tool
 * paths and Java path come from a new PreferencesService at each call, so preference changes apply
 * to the next command built.
 */
package com.lorlania.eclipse.scanner;

import com.lorlania.eclipse.models.ScannerCommand;
import com.lorlania.eclipse.models.ScannerRunRequest;
import com.lorlania.eclipse.services.PreferencesService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds platform-aware scanner-service command lines and final workspace paths.
 */
public class ScannerCommandBuilder {

    /**
     * Each scan gets its own folder, e.g. <project>/reports/lorlania/scans/scan-<millis>-<suffix>;
     * scanId is used as a single path segment.
     */
    public Path workspaceReportDirectory(Path projectLocation, String scanId) {
        return projectLocation.resolve("reports").resolve("lorlania").resolve("scans").resolve(scanId);
    }

    public ScannerCommand build(ScannerRunRequest request) {
        // Only the case where both are null is rejected; if both are set, --project and --results
        // both appear.
        if (request.projectPath() == null && request.resultsPath() == null) {
            throw new IllegalArgumentException("Scanner command requires either projectPath or resultsPath.");
        }
        // The argument list is built once, before the launcher is chosen, so the installed
        // launcher and the Gradle fallback receive identical arguments.
        List<String> args = scannerArgs(request);
        Path installedCommand = scannerDistributionCommand(request.scannerServicePath());
        if (installedCommand != null) {
            return distributionCommand(installedCommand, args, request.scannerServicePath());
        }
        // Path.resolve does not normalize, so on Unix this gives e.g. /svc/./gradlew, which still
        // names the wrapper in the service directory.
        Path gradleWrapper = request.scannerServicePath().resolve(gradleCommand());
        List<String> gradleRunArgs = new ArrayList<>();
        gradleRunArgs.add("run");
        // Gradle's run task takes application arguments as one string, so each value with spaces
        // is quoted to keep it whole, e.g. --output /home/a b becomes --output "/home/a b".
        gradleRunArgs.add("--args=" + quoteApplicationArgs(args));
        // The batch wrapper is launched through cmd.exe; unlike the installed-launcher path, no
        // Java environment is attached here.
        if (isWindows()) {
            return windowsCommand(gradleWrapper, gradleRunArgs, request.scannerServicePath(), Map.of());
        }
        return new ScannerCommand(gradleWrapper.toString(), gradleRunArgs, request.scannerServicePath(), Map.of());
    }

    public ScannerCommand buildAbout(Path scannerServicePath) {
        return buildInformationalCommand(scannerServicePath, "-about");
    }

    public ScannerCommand buildAboutProperties(Path scannerServicePath) {
        return buildInformationalCommand(scannerServicePath, "--about-properties");
    }

    /**
     * Informational commands carry only the flag plus an optional license file, with no project,
     * output or tool-path options. They select the launcher the same way build does.
     */
    private ScannerCommand buildInformationalCommand(Path scannerServicePath, String infoArgument) {
        List<String> args = new ArrayList<>();
        args.add(infoArgument);
        String licenseFilePath = new PreferencesService().licenseFilePath();
        if (licenseFilePath != null && !licenseFilePath.isBlank()) {
            args.addAll(List.of("--license-file", licenseFilePath.trim()));
        }
        Path installedCommand = scannerDistributionCommand(scannerServicePath);
        if (installedCommand != null) {
            return distributionCommand(installedCommand, args, scannerServicePath);
        }
        Path gradleWrapper = scannerServicePath.resolve(gradleCommand());
        List<String> gradleRunArgs = List.of("run", "--args=" + quoteApplicationArgs(args));
        return isWindows()
                ? windowsCommand(gradleWrapper, gradleRunArgs, scannerServicePath, Map.of())
                : new ScannerCommand(gradleWrapper.toString(), gradleRunArgs, scannerServicePath, Map.of());
    }

    /**
     * Same steps as the informational commands, with --license-status as the flag.
     */
    public ScannerCommand buildLicenseStatus(Path scannerServicePath) {
        List<String> args = new ArrayList<>();
        args.add("--license-status");
        String licenseFilePath = new PreferencesService().licenseFilePath();
        if (licenseFilePath != null && !licenseFilePath.isBlank()) {
            args.addAll(List.of("--license-file", licenseFilePath.trim()));
        }
        Path installedCommand = scannerDistributionCommand(scannerServicePath);
        if (installedCommand != null) {
            return distributionCommand(installedCommand, args, scannerServicePath);
        }
        Path gradleWrapper = scannerServicePath.resolve(gradleCommand());
        List<String> gradleRunArgs = List.of("run", "--args=" + quoteApplicationArgs(args));
        return isWindows()
                ? windowsCommand(gradleWrapper, gradleRunArgs, scannerServicePath, Map.of())
                : new ScannerCommand(gradleWrapper.toString(), gradleRunArgs, scannerServicePath, Map.of());
    }

    /**
     * On Unix the script is passed to sh as its first argument rather than executed directly, and
     * scannerEnvironment supplies the Java settings for the child.
     */
    private ScannerCommand distributionCommand(Path command, List<String> args, Path workingDirectory) {
        if (isWindows()) {
            return windowsCommand(command, args, workingDirectory);
        }
        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(command.toString());
        commandArgs.addAll(args);
        return new ScannerCommand("sh", commandArgs, workingDirectory, scannerEnvironment());
    }

    private ScannerCommand windowsCommand(Path command, List<String> args, Path workingDirectory) {
        return windowsCommand(command, args, workingDirectory, scannerEnvironment());
    }

    /**
     * /c runs the joined string and exits, /s changes how cmd.exe treats quotes around that
     * string, and /d skips AutoRun commands. The whole command line therefore travels as one
     * argument.
     */
    private ScannerCommand windowsCommand(Path command, List<String> args, Path workingDirectory,
            Map<String, String> environment) {
        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(command.toString());
        commandArgs.addAll(args);
        return new ScannerCommand(
                "cmd.exe",
                List.of("/d", "/s", "/c", quoteWindowsCommandLine(commandArgs)),
                workingDirectory,
                environment);
    }

    /**
     * Order is target (project and/or results), output, name, the skip flag, then the optional
     * language, license file, grep path and Java path; any null or blank optional value is omitted
     * rather than sent empty.
     */
    private List<String> scannerArgs(ScannerRunRequest request) {
        List<String> args = new ArrayList<>();
        if (request.projectPath() != null) {
            args.addAll(List.of("--project", request.projectPath().toString()));
        }
        if (request.resultsPath() != null) {
            args.addAll(List.of("--results", request.resultsPath().toString()));
        }
        args.addAll(List.of(
                "--output", request.outputDirectory().toString(),
                "--name", request.projectName()));
        // The flag always has an explicit value, e.g. "--skip-opengrep-execution false", so the
        // service never has to assume a default.
        args.addAll(List.of(
                "--skip-opengrep-execution",
                String.valueOf(request.skipOpenGrepExecution())));
        if (request.language() != null && !request.language().isBlank()) {
            args.addAll(List.of("--language", request.language().trim()));
        }
        // One preferences instance serves the three lookups below; the grep and Java paths are
        // read once for the test and again for the trimmed value.
        PreferencesService preferences = new PreferencesService();
        String licenseFilePath = preferences.licenseFilePath();
        if (licenseFilePath != null && !licenseFilePath.isBlank()) {
            args.addAll(List.of("--license-file", licenseFilePath.trim()));
        }
        if (preferences.openGrepPath() != null && !preferences.openGrepPath().isBlank()) {
            args.addAll(List.of("--opengrep-path", preferences.openGrepPath().trim()));
        }
        if (preferences.javaPath() != null && !preferences.javaPath().isBlank()) {
            args.addAll(List.of("--java-path", preferences.javaPath().trim()));
        }
        return args;
    }

    /**
     * JAVA_HOME is derived only when the configured path has the form <home>/bin/<exe>. For
     * example, /opt/jdk/bin/java gives JAVA_HOME=/opt/jdk and PATH=/opt/jdk/bin plus the current
     * PATH. Otherwise only LORLANIA_JAVA_PATH is set. The bin match is case-insensitive.
     */
    private Map<String, String> scannerEnvironment() {
        String javaPath = new PreferencesService().javaPath();
        if (javaPath == null || javaPath.isBlank()) {
            // With no Java path configured, no variables are added and the child keeps the
            // inherited environment.
            return Map.of();
        }
        Map<String, String> environment = new HashMap<>();
        environment.put("LORLANIA_JAVA_PATH", javaPath.trim());

        Path javaExecutable = Path.of(javaPath.trim());
        Path binDirectory = javaExecutable.getParent();
        // getFileName is null when the parent is a filesystem root; a path like /opt/java, whose
        // parent is not bin, keeps only LORLANIA_JAVA_PATH.
        if (binDirectory == null || binDirectory.getFileName() == null
                || !"bin".equalsIgnoreCase(binDirectory.getFileName().toString())) {
            return environment;
        }

        Path javaHome = binDirectory.getParent();
        // A relative path such as bin/java has nothing above bin, so no JAVA_HOME can be derived.
        if (javaHome == null) {
            return environment;
        }

        environment.put("JAVA_HOME", javaHome.toString());
        String currentPath = System.getenv().getOrDefault("PATH", "");
        // Prepending bin makes its executables found before any others on PATH; if PATH is unset
        // the value ends with a bare separator, e.g. /opt/jdk/bin followed by ":".
        environment.put("PATH", binDirectory + File.pathSeparator + currentPath);
        return environment;
    }

    private String gradleCommand() {
        return isWindows() ? "gradlew.bat" : "./gradlew";
    }

    /**
     * The first existing name wins, so lorlania-code-scanner-cli is preferred over scanner-service. A
     * null result selects the Gradle fallback.
     */
    private Path scannerDistributionCommand(Path scannerServicePath) {
        // Order matters: the first name that exists wins, and existence is the only check made.
        for (String commandName : scannerDistributionCommandNames()) {
            Path command = scannerServicePath.resolve("bin").resolve(commandName);
            if (Files.exists(command)) {
                return command;
            }
        }
        return null;
    }

    private List<String> scannerDistributionCommandNames() {
        if (isWindows()) {
            return List.of("lorlania-code-scanner-cli.bat", "scanner-service.bat");
        }
        return List.of("lorlania-code-scanner-cli", "scanner-service");
    }

    private String quoteApplicationArgs(List<String> args) {
        return String.join(" ", args.stream().map(this::quoteArg).collect(Collectors.toList()));
    }

    private String quoteArg(String arg) {
        // Values without whitespace or double quotes pass unchanged; others are wrapped in double
        // quotes with inner quotes backslash-escaped, e.g. a "b becomes "a \"b".
        if (!arg.matches(".*[\\s\"].*")) {
            return arg;
        }
        return "\"" + arg.replace("\"", "\\\"") + "\"";
    }

    private String quoteWindowsCommandLine(List<String> commandArgs) {
        return String.join(" ", commandArgs.stream().map(this::quoteWindowsArg).collect(Collectors.toList()));
    }

    /**
     * Applies the same rule as quoteArg to each piece of the cmd.exe command line, including the
     * launcher path itself.
     */
    private String quoteWindowsArg(String arg) {
        if (!arg.matches(".*[\\s\"].*")) {
            return arg;
        }
        return "\"" + arg.replace("\"", "\\\"") + "\"";
    }

    private boolean isWindows() {
        // A missing os.name property yields an empty string and is treated as non-Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
