/*
 * Extracts the scanner files packed under scanner-service/ in the plugin bundle into a directory
 * named after the bundle version below the given state directory, and returns that directory.
 * materializeIfPresent returns empty when the bundle has no such entry and returns the directory
 * at once when its marker already exists. Otherwise it copies every entry, writes the marker
 * holding the bundle version, and marks the launcher executable.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Optional;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Copies the scanner distribution embedded in the plugin to Eclipse state.
 *
 * <p>The {@code .complete} marker is written only after every file has been copied.
 * On later starts the existing directory can be used directly.</p>
 */
public class PackagedScannerService {

    private static final String RESOURCE_ROOT = "scanner-service/";
    private static final String COMPLETE_MARKER = ".complete";

    private final Path stateDirectory;

    public PackagedScannerService(Path stateDirectory) {
        this.stateDirectory = stateDirectory;
    }

    public Optional<Path> materializeIfPresent() throws IOException {
        Bundle bundle = Activator.getDefault().getBundle();
        if (bundle.getEntry(RESOURCE_ROOT) == null) {
            return Optional.empty();
        }

        // The version is a path segment, so each plugin version extracts into its own directory
        // and never picks up files left by another version.
        Path target = stateDirectory.resolve("scanner-service")
            .resolve(bundle.getVersion().toString());
        if (Files.isRegularFile(target.resolve(COMPLETE_MARKER))) {
            return Optional.of(target);
        }

        // Copying comes before the marker; if it throws, no marker is written and the next call
        // copies again, with REPLACE_EXISTING overwriting any partial files.
        copyDistribution(bundle, target);
        Files.writeString(target.resolve(COMPLETE_MARKER), bundle.getVersion().toString());
        // Runs only on the copying path; when the marker is found the directory is returned
        // without this step.
        makeLauncherExecutable(target);
        return Optional.of(target);
    }

    private void copyDistribution(Bundle bundle, Path target) throws IOException {
        // Recursive search with the "*" pattern yields both file and directory entries under the
        // root; null means the bundle reports none, which is an error here because the root entry
        // was just found.
        Enumeration<URL> entries = bundle.findEntries(RESOURCE_ROOT, "*", true);
        if (entries == null) {
            throw new IOException("The installed LorlaNia plugin does not contain its scanner distribution.");
        }

        while (entries.hasMoreElements()) {
            URL url = entries.nextElement();
            String relativePath = relativePath(url.getPath());
            // The root entry itself maps to an empty relative path and has nothing to copy.
            if (relativePath.isEmpty()) {
                continue;
            }

            // After normalize, a relative path such as "../x" would resolve outside target;
            // startsWith rejects it before anything is written.
            Path destination = target.resolve(relativePath).normalize();
            if (!destination.startsWith(target)) {
                throw new IOException("Invalid scanner resource path in plugin bundle: " + relativePath);
            }

            // Entries whose path ends in "/" are directories and only create the directory.
            if (url.getPath().endsWith("/")) {
                Files.createDirectories(destination);
                continue;
            }

            // The parent is created here in case a file entry is enumerated before its directory
            // entry.
            Files.createDirectories(destination.getParent());
            try (InputStream input = FileLocator.openStream(
                bundle,
                new org.eclipse.core.runtime.Path(RESOURCE_ROOT + relativePath),
                false)) {
                Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns the part after "scanner-service/": "/scanner-service/bin/run" matches at 0 and
     * substring(0 + 16 + 1) gives "bin/run". The second search handles paths without a leading
     * slash, so "scanner-service/lib/a.jar" gives "lib/a.jar"; no match gives "".
     */
    private String relativePath(String resourcePath) {
        int index = resourcePath.indexOf("/" + RESOURCE_ROOT);
        if (index >= 0) {
            return resourcePath.substring(index + RESOURCE_ROOT.length() + 1);
        }
        index = resourcePath.indexOf(RESOURCE_ROOT);
        return index < 0 ? "" : resourcePath.substring(index + RESOURCE_ROOT.length());
    }

    private void makeLauncherExecutable(Path target) {
        // setExecutable(true, true) sets the execute bit for the owner only; its boolean result is
        // not checked, so a missing launcher does not stop the method.
        target.resolve("bin").resolve("lorlania-code-scanner-cli").toFile().setExecutable(true, true);
    }
}
