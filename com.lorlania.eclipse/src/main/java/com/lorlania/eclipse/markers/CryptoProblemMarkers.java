/*
 * Turns one scan's crypto findings into Eclipse problem markers on workspace files. publish first
 * removes every marker of the plugin's marker type from the snapshot's project and all its
 * members. It then creates one marker for each finding whose path maps to an existing workspace
 * file. Message text and severity are both derived from the finding's quantum level and FIPS
 * fields, with fallbacks for blank values.
 */
package com.lorlania.eclipse.markers;

import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.CryptoMarkerFinding;
import com.lorlania.eclipse.models.ScanSnapshot;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Replaces the project's LorlaNia markers with markers for one scan's findings.
 */
public class CryptoProblemMarkers {
    public void publish(ScanSnapshot snapshot, List<CryptoMarkerFinding> findings) {
        try {
            // A CoreException during clearing or creation ends publishing without notice, and
            // markers already created stay on their files.
            clearProjectMarkers(snapshot);
            for (CryptoMarkerFinding finding : findings) {
                createMarker(snapshot, finding);
            }
        } catch (CoreException ignored) {
        }
    }

    private void clearProjectMarkers(ScanSnapshot snapshot) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(snapshot.projectName());
        if (project.exists()) {
            project.deleteMarkers(PluginIds.MARKER_ID, true, IResource.DEPTH_INFINITE);
        }
    }

    private void createMarker(ScanSnapshot snapshot, CryptoMarkerFinding finding) throws CoreException {
        IFile file = workspaceFile(finding.file());
        // Findings outside the workspace, or for files that no longer exist, are skipped without
        // error.
        if (file == null || !file.exists()) return;
        IMarker marker = file.createMarker(PluginIds.MARKER_ID);
        marker.setAttribute(IMarker.MESSAGE, message(finding));
        // Line numbers below 1, such as 0, are raised to 1 so the marker still lands on the file's
        // first line.
        marker.setAttribute(IMarker.LINE_NUMBER, Math.max(finding.line(), 1));
        marker.setAttribute(IMarker.SEVERITY, severity(finding));
        marker.setAttribute("findingId", finding.findingId());
        marker.setAttribute("ruleId", finding.ruleId());
        marker.setAttribute("scanId", snapshot.scanId());
    }

    private IFile workspaceFile(String path) {
        Path normalized = Path.of(path).toAbsolutePath().normalize();
        // One location can map to several workspace files, for instance through linked resources;
        // only the first match receives the marker.
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(normalized.toUri());
        return files.length > 0 ? files[0] : null;
    }

    private String message(CryptoMarkerFinding finding) {
        // The FIPS label wins over the status when both are set. For example, a blank operation,
        // level HIGH, a blank label, status SOURCE_LEVEL_VIOLATION and a null confidence give
        // "Crypto function: HIGH. FIPS source assessment: SOURCE_LEVEL_VIOLATION. Confidence:
        // UNKNOWN."
        return value(finding.operation(), "Crypto function") + ": "
                + value(finding.quantumLevel(), "Not assessed")
                + ". FIPS source assessment: " + value(value(finding.fipsLabel(), finding.fipsStatus()), "Not assessed")
                + ". Confidence: " + value(finding.confidence(), "UNKNOWN") + ".";
    }

    private int severity(CryptoMarkerFinding finding) {
        // The checks run from most to least severe, so a finding matching both lists, such as
        // MEDIUM with SOURCE_LEVEL_VIOLATION, becomes an error; a null level and an unlisted
        // status fall through to info.
        if ("SOURCE_LEVEL_VIOLATION".equals(finding.fipsStatus())
                || "CRITICAL".equals(finding.quantumLevel())
                || "HIGH".equals(finding.quantumLevel())) {
            return IMarker.SEVERITY_ERROR;
        }
        if ("SOURCE_EVIDENCE_GAP".equals(finding.fipsStatus()) || "MEDIUM".equals(finding.quantumLevel()) || "UNKNOWN".equals(finding.quantumLevel())) {
            return IMarker.SEVERITY_WARNING;
        }
        return IMarker.SEVERITY_INFO;
    }

    private String value(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
