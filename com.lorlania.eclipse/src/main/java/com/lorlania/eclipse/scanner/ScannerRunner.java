/*
 * Starts one scanner process at a time from a command built by ScannerCommandBuilder. It copies
 * the process's merged output into the console on a separate thread, and polls every half second
 * for exit or a cancelled progress monitor. activeProcess is the shared state: start sets it under
 * the object lock, cancelActiveScan kills it and its descendants, and waitForProcess clears it
 * after a normal exit. run blocks its calling thread until the process ends or the monitor is
 * cancelled.
 */
package com.lorlania.eclipse.scanner;

import com.lorlania.eclipse.console.LorlaniaConsole;
import com.lorlania.eclipse.models.ScannerCommand;
import com.lorlania.eclipse.models.ScannerRunRequest;
import com.lorlania.eclipse.models.ScannerRunResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Executes scanner-service from Eclipse and streams all output into the LorlaNia console.
 */
public class ScannerRunner {

    /**
     * Polling runs every 500 ms, so a heartbeat line prints when elapsed time falls within the
     * first 500 ms of each 10 s window.
     */
    private static final long HEARTBEAT_MILLIS = 10_000L;

    private final LorlaniaConsole console;
    private final ScannerCommandBuilder commandBuilder = new ScannerCommandBuilder();
    /**
     * Guarded by this object's lock; it may still refer to a finished process, which start accepts
     * because it checks isAlive.
     */
    private Process activeProcess;

    public ScannerRunner(LorlaniaConsole console) {
        this.console = console;
    }

    public synchronized boolean cancelActiveScan() {
        if (activeProcess == null || !activeProcess.isAlive()) {
            return false;
        }
        // Descendants are killed first because the launcher (sh, cmd.exe or Gradle) may run the
        // scanner as a child; destroying only the parent would not stop those children.
        activeProcess.descendants().forEach(ProcessHandle::destroyForcibly);
        activeProcess.destroyForcibly();
        return true;
    }

    public ScannerRunResult run(ScannerRunRequest request, IProgressMonitor monitor)
            throws IOException, InterruptedException {
        // The output directory must exist before the scanner starts, since the scanner is told to
        // write there.
        Files.createDirectories(request.outputDirectory());
        ScannerCommand command = commandBuilder.build(request);
        console.show();
        console.line("LorlaNia Code Scanner scanner");
        console.line("Working directory: " + command.workingDirectory());
        console.line("Output directory: " + request.outputDirectory());
        // Arguments are joined with single spaces and no quoting, so this logged line is for
        // reading, not for pasting into a shell.
        console.line("Command: " + command.executable() + " " + String.join(" ", command.arguments()));
        Process process = start(command);
        return waitForProcess(process, monitor);
    }

    /**
     * The lock makes the alive check and the assignment one step, so two concurrent runs cannot
     * both start; the second gets IllegalStateException.
     */
    private synchronized Process start(ScannerCommand command) throws IOException {
        if (activeProcess != null && activeProcess.isAlive()) {
            throw new IllegalStateException("A LorlaNia scanner process is already running.");
        }
        ProcessBuilder builder = new ProcessBuilder(commandArguments(command));
        builder.directory(command.workingDirectory().toFile());
        // Merging stderr into stdout lets one reader thread drain everything; an undrained pipe
        // that fills up can stall the child.
        builder.redirectErrorStream(true);
        // These entries are added over the inherited environment, replacing same-named variables;
        // an empty map leaves it unchanged.
        builder.environment().putAll(command.environment());
        activeProcess = builder.start();
        return activeProcess;
    }

    private ScannerRunResult waitForProcess(Process process, IProgressMonitor monitor)
            throws InterruptedException {
        Instant startedAt = Instant.now();
        Thread outputThread = new Thread(() -> copyOutput(process), "lorlania-scanner-output");
        outputThread.start();
        while (process.isAlive()) {
            if (monitor.isCanceled()) {
                // On cancel this returns at once without joining the output thread or clearing
                // activeProcess.
                cancelActiveScan();
                return new ScannerRunResult(130, false, true);
            }
            heartbeat(startedAt);
            Thread.sleep(500);
        }
        // Waits up to 2 s for the reader to write the last lines before the exit message; after
        // that it continues even if output is still arriving.
        outputThread.join(2_000);
        int exitCode = process.exitValue();
        // Cleared only if it still refers to this process.
        synchronized (this) {
            // Another scan may have started since this process exited; its process stays.
            if (activeProcess == process) {
                activeProcess = null;
            }
        }
        console.line("Scanner exited with " + exitCode + ".");
        // Only exit code 0 counts as successful; any other code is reported as a normal,
        // non-cancelled finish.
        return new ScannerRunResult(exitCode, exitCode == 0, false);
    }

    private void copyOutput(Process process) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                console.line(line);
            }
        } catch (IOException e) {
            // Killing the process can close the stream mid-read; the reason is logged instead of
            // being thrown from the reader thread.
            console.line("Scanner output stream closed: " + e.getMessage());
        }
    }

    private void heartbeat(Instant startedAt) {
        long elapsed = Duration.between(startedAt, Instant.now()).toMillis();
        // E.g. elapsed 10,200 ms gives 10200 % 10000 = 200 < 500, so "10s elapsed" prints; 10,700
        // ms gives 700 and prints nothing.
        if (elapsed > 0 && elapsed % HEARTBEAT_MILLIS < 500) {
            console.line("[LorlaNia] Still running (" + elapsed / 1000 + "s elapsed).");
        }
    }

    private List<String> commandArguments(ScannerCommand command) {
        // ProcessBuilder needs the executable as the first element, followed by its arguments.
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(command.executable());
        arguments.addAll(command.arguments());
        return arguments;
    }
}
