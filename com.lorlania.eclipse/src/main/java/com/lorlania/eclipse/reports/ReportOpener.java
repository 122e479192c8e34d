/*
 * Opens scan reports in workbench views. `openLatest` picks a project's first completed snapshot
 * and passes it to `openSnapshot`, which loads the report files, publishes problem markers from
 * its findings, then shows the report view. `compare` loads two snapshots and shows them together
 * in the comparison view. Loading always happens before any view is touched, so a missing required
 * file raises `IOException` without opening anything. `PartInitException` is rewrapped as
 * `IOException`, so callers handle one exception type.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.markers.CryptoProblemMarkers;
import com.lorlania.eclipse.models.ReportComparisonBundle;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.services.ScanSnapshotStore;
import com.lorlania.eclipse.services.SourceNavigator;
import com.lorlania.eclipse.views.ReportComparisonView;
import com.lorlania.eclipse.views.ReportView;

import java.io.IOException;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ReportOpener {

	private final ScanSnapshotStore snapshots;
	private final SourceNavigator sourceNavigator;
	private final CryptoProblemMarkers markers;
	private final ReportLoader loader = new ReportLoader();
	private final ReportDiscovery reportDiscovery = new ReportDiscovery();

	public ReportOpener(ScanSnapshotStore snapshots, SourceNavigator sourceNavigator, CryptoProblemMarkers markers) {
		this.snapshots = snapshots;
		this.sourceNavigator = sourceNavigator;
		this.markers = markers;
	}

	public void openLatest(String projectId) throws IOException {
		// When the plugin state does not know the id, the snapshot store's list for that id is
		// used; otherwise `ReportDiscovery` searches with the project. The first element of
		// whichever list applies is taken.
		var project = Activator.getDefault().state().projects().findById(projectId);
		ScanSnapshot snapshot = project == null
			? snapshots.completedForProject(projectId).stream().findFirst().orElse(null)
			: reportDiscovery.completedForProject(project, snapshots).stream().findFirst().orElse(null);
		// An empty list opens nothing and raises no error.
		if (snapshot != null) {
			openSnapshot(snapshot, null);
		}
	}

	public void openSnapshot(ScanSnapshot snapshot, String initialTab) throws IOException {
		var bundle = loader.load(snapshot.scanId(), snapshot.reportDirectory());
		// Markers are published before the window check, so they update even when no view can be
		// shown.
		markers.publish(snapshot, ReportAccess.markerFindings(bundle));
		// getActiveWorkbenchWindow returns null off the UI thread, so this must run on it. With no
		// active workbench window, for example while a dialog has the focus, there is no page to
		// show the view in.
		var window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		var page = window.getActivePage();
		try {
			// The cast relies on `REPORT_VIEW_ID` naming a `ReportView`. `initialTab` may be null,
			// as passed by `openLatest`.
			var view = (ReportView) page.showView(PluginIds.REPORT_VIEW_ID);
			view.open(bundle, initialTab, sourceNavigator);
		} catch (PartInitException e) {
			throw new IOException("Unable to open LorlaNia report view.", e);
		}
	}

	public void compare(ScanSnapshot baseline, ScanSnapshot current) throws IOException {
		// The baseline is loaded first; if either load fails, no view is shown.
		var comparison = new ReportComparisonBundle(
			loader.load(baseline.scanId(), baseline.reportDirectory()),
			loader.load(current.scanId(), current.reportDirectory())
		);
		var page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			var view = (ReportComparisonView) page.showView(PluginIds.COMPARISON_VIEW_ID);
			view.open(comparison, sourceNavigator);
		} catch (PartInitException e) {
			throw new IOException("Unable to open LorlaNia comparison view.", e);
		}
	}
}
