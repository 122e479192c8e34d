/*
 * Holds one instance of each plugin service for the plugin's lifetime and hands them out through
 * accessors, so commands and views share the same console, snapshot store and report host.
 * Services that need the plugin's state location or another service are built in the constructor;
 * the rest are created as field initializers. It also resolves where the scanner service lives,
 * and dispose cancels any active scan before closing the report host and console.
 */
package com.lorlania.eclipse;

import com.lorlania.eclipse.console.LorlaniaConsole;
import com.lorlania.eclipse.markers.CryptoProblemMarkers;
import com.lorlania.eclipse.reports.ReportHostServer;
import com.lorlania.eclipse.reports.ReportOpener;
import com.lorlania.eclipse.scanner.ScannerRunner;
import com.lorlania.eclipse.services.EclipseProjectService;
import com.lorlania.eclipse.services.PackagedScannerService;
import com.lorlania.eclipse.services.PreferencesService;
import com.lorlania.eclipse.services.ScanSnapshotStore;
import com.lorlania.eclipse.services.SourceNavigator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.core.runtime.FileLocator;

public class LorlaniaPluginState {
    private final PreferencesService preferences = new PreferencesService();
    private final LorlaniaConsole console = new LorlaniaConsole();
    private final EclipseProjectService projects = new EclipseProjectService();
    private final ScanSnapshotStore snapshots;
    private final SourceNavigator sourceNavigator = new SourceNavigator();
    private final CryptoProblemMarkers markers = new CryptoProblemMarkers();
    private final ReportHostServer reportHost = new ReportHostServer();
    private final ScannerRunner scannerRunner;
    private final ReportOpener reportOpener;
    private final PackagedScannerService packagedScannerService;

    public LorlaniaPluginState(Activator activator) {
        // The snapshot store and the packaged scanner service are both rooted in the plugin's
        // state location.
        this.snapshots = new ScanSnapshotStore(activator.getStateLocation().toFile().toPath());
        this.scannerRunner = new ScannerRunner(console);
        // The report opener receives the same snapshot store that snapshots() returns, so reports
        // it opens and records other code lists come from one store.
        this.reportOpener = new ReportOpener(snapshots, sourceNavigator, markers);
        this.packagedScannerService = new PackagedScannerService(activator.getStateLocation().toFile().toPath());
    }

    public PreferencesService preferences() {
        return preferences;
    }

    public LorlaniaConsole console() {
        return console;
    }

    public EclipseProjectService projects() {
        return projects;
    }

    public ScanSnapshotStore snapshots() {
        return snapshots;
    }

    public ScannerRunner scannerRunner() {
        return scannerRunner;
    }

    /**
     * FileLocator.toFileURL turns the bundle root entry into a file URL, extracting the bundle if
     * it is packed. Any failure, including no started plugin, falls back to the working directory,
     * made absolute and normalized.
     */
    public Path pluginRoot() {
        try {
            return Path.of(FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry("/")).toURI());
        } catch (Exception ignored) {
            return Path.of(".").toAbsolutePath().normalize();
        }
    }

    /**
     * Works only while the plugin is started, since it reads the static instance from
     * Activator.getDefault().
     */
    public Path stateDirectory() {
        return Activator.getDefault().getStateLocation().toFile().toPath();
    }

    public Optional<Path> packagedScannerServicePath() throws IOException {
        return packagedScannerService.materializeIfPresent();
    }

    public Path scannerServicePath() throws IOException {
        // Preference first, then the packaged service, then a sibling scanner-service directory.
        String setting = preferences().scannerServicePath();
        // A blank or whitespace-only preference counts as unset. A set value is trimmed but not
        // checked for existence.
        if (setting != null && !setting.isBlank()) {
            return Path.of(setting.trim());
        }
        // An IOException from materializing the packaged service propagates instead of falling
        // through to the sibling directory.
        Path packaged = packagedScannerServicePath().orElse(null);
        if (packaged != null) {
            return packaged;
        }
        // With a plugin root of /x/plugin this resolves to /x/scanner-service. toRealPath throws
        // IOException when that directory does not exist, so callers get an exception when no
        // location is found.
        return pluginRoot().resolve("..").resolve("scanner-service").normalize().toRealPath();
    }

    public ReportOpener reportOpener() {
        return reportOpener;
    }

    public ReportHostServer reportHost() {
        return reportHost;
    }

    /**
     * Called from Activator.stop while the state is still set.
     */
    public void dispose() {
        scannerRunner.cancelActiveScan();
        reportHost.close();
        console.close();
    }
}
