/*
 * Runs the scanner-service About command as a child process and turns its output into a
 * ScannerAboutInfo. load builds the command from the plugin state's scanner service path and
 * starts it in the command's working directory with the command's extra environment. It then waits
 * for the process and parses the trimmed output as Java properties text.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.LorlaniaPluginState;
import com.lorlania.eclipse.models.ScannerAboutInfo;
import com.lorlania.eclipse.models.ScannerCommand;
import com.lorlania.eclipse.scanner.ScannerCommandBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class ScannerAboutService {
  private static final long TIMEOUT_SECONDS = 30;

  private final LorlaniaPluginState state;

  public ScannerAboutService(LorlaniaPluginState state) {
    this.state = state;
  }

  public ScannerAboutInfo load() throws IOException, InterruptedException {
    ScannerCommand command = new ScannerCommandBuilder().buildAboutProperties(state.scannerServicePath());
    ProcessBuilder builder = new ProcessBuilder(commandArguments(command));
    builder.directory(command.workingDirectory().toFile());
    // Stderr is merged into stdout, so a failing run's messages end up in the output used as the
    // exception text below.
    builder.redirectErrorStream(true);
    builder.environment().putAll(command.environment());

    Process process = builder.start();
    // After thirty seconds the process is killed, and no output is read or parsed.
    if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new IOException("Timed out while loading scanner-service About information.");
    }

    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (process.exitValue() != 0) {
      throw new IOException(output.isBlank() ? "scanner-service About command failed." : output);
    }

    Properties properties = new Properties();
    properties.load(new StringReader(output));
    return ScannerAboutInfo.from(properties);
  }

  /**
   * ProcessBuilder expects the executable as the first list element, followed by the arguments in
   * order.
   */
  private List<String> commandArguments(ScannerCommand command) {
    List<String> arguments = new ArrayList<>();
    arguments.add(command.executable());
    arguments.addAll(command.arguments());
    return arguments;
  }
}
