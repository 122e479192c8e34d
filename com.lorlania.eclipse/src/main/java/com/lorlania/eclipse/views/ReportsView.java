/*
 * Lists completed scan reports in a tree, with one node per open project and its reports as
 * children, and offers open, compare, delete and copy actions. refresh rebuilds the input from the
 * plugin state's open projects and ReportDiscovery. The content and label providers then render
 * that list of ProjectReports nodes. Double-clicking a report, or using the context menu, hands
 * snapshots to the shared report opener, and the context menu is rebuilt from the current
 * selection on every show. On creation the view also hides the view registered under the legacy
 * scans id.
 */
package com.lorlania.eclipse.views;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.commands.CommandIds;
import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;
import com.lorlania.eclipse.reports.ReportDiscovery;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;

public class ReportsView extends ViewPart {
    private static final String LEGACY_SCANS_VIEW_ID = "com.lorlania.eclipse.views.scans";
    private final ReportDiscovery reportDiscovery = new ReportDiscovery();
    private TreeViewer viewer;

    @Override
    public void createPartControl(Composite parent) {
        // SWT.MULTI allows the two-report selection that Compare needs.
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        viewer.setContentProvider(new ReportTreeContentProvider());
        viewer.setLabelProvider(new ReportTreeLabelProvider());
        viewer.addDoubleClickListener(new ReportDoubleClickListener());
        // Publishing the viewer as the site's selection provider exposes the tree selection to the
        // workbench.
        getSite().setSelectionProvider(viewer);
        installContextMenu();
        hideLegacyScansView();
        // Runs last because refresh needs the viewer and its providers in place.
        refresh();
    }

    public void refresh() {
        // Calls made before createPartControl find no viewer and do nothing.
        if (viewer != null) {
            viewer.setInput(projectReports());
            // Level 2 expands each project node so its reports are visible right away.
            viewer.expandToLevel(2);
        }
    }

    /**
     * Only completed ScanSnapshot elements are kept; project nodes and unfinished snapshots in the
     * selection are skipped. This reads the viewer, so it must not be called before
     * createPartControl.
     */
    public List<ScanSnapshot> selectedSnapshots() {
        List<ScanSnapshot> snapshots = new ArrayList<>();
        for (Object object : viewer.getStructuredSelection().toList()) {
            if (object instanceof ScanSnapshot snapshot && snapshot.completed()) {
                snapshots.add(snapshot);
            }
        }
        return snapshots;
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    private List<ProjectReports> projectReports() {
        List<ProjectReports> reports = new ArrayList<>();
        for (EclipseProjectModel project : Activator.getDefault().state().projects().openProjects()) {
            // Every open project gets a node, even when it has no completed reports; such a node
            // shows a count of 0 and no expander.
            reports.add(new ProjectReports(project, reportDiscovery.completedForProject(project, Activator.getDefault().state().snapshots())));
        }
        return reports;
    }

    private void installContextMenu() {
        MenuManager manager = new MenuManager();
        // With remove-all-when-shown, the menu is emptied before each show and fillContextMenu
        // adds items for the current selection.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(this::fillContextMenu);
        Menu menu = manager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        // Registering the manager lets menu contributions declared for this view be added as well.
        getSite().registerContextMenu(manager, viewer);
    }

    private void fillContextMenu(IMenuManager manager) {
        List<ScanSnapshot> snapshots = selectedSnapshots();
        // The selection-size check rejects two reports selected together with a project node,
        // since that selection would still yield two snapshots.
        if (snapshots.size() == 2 && viewer.getStructuredSelection().size() == 2) {
            manager.add(new Action("Compare Selected Reports") {
                @Override
                public void run() {
                    compareReports(snapshots);
                }
            });
        }
        // Delete appears when exactly one completed report is in the selection, whatever else is
        // selected. The command is run by id through the handler service, and any exception is
        // shown in an error dialog.
        if (snapshots.size() == 1) {
            manager.add(new Action("Delete Report") {
                @Override
                public void run() {
                    try {
                        IHandlerService service = getSite().getService(IHandlerService.class);
                        service.executeCommand(CommandIds.DELETE_SCAN_REPORT, null);
                    } catch (Exception exception) {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", exception.getMessage());
                    }
                }
            });
        }
        // Copy is always offered, and it acts on the first selected element only.
        manager.add(new Action("Copy") {
            @Override
            public void run() {
                copySelection();
            }
        });
    }

    private void copySelection() {
        String value = selectedText(viewer.getStructuredSelection().getFirstElement());
        // An empty selection yields an empty string, so nothing is copied.
        if (value == null || value.isBlank()) {
            return;
        }
        // The clipboard is disposed in finally because it holds native resources.
        Clipboard clipboard = new Clipboard(viewer.getControl().getDisplay());
        try {
            clipboard.setContents(new Object[] { value }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    private String selectedText(Object element) {
        // A report copies its directory path, a project node copies its project location, and any
        // other element copies its toString.
        if (element instanceof ScanSnapshot snapshot) {
            return snapshot.reportDirectory().toString();
        }
        if (element instanceof ProjectReports projectReports) {
            return projectReports.project().location().toString();
        }
        return element == null ? "" : element.toString();
    }

    private void openReport(ScanSnapshot snapshot) {
        try {
            // The second argument is passed as null, and IO failures are reported in an error
            // dialog.
            Activator.getDefault().state().reportOpener().openSnapshot(snapshot, null);
        } catch (IOException exception) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", exception.getMessage());
        }
    }

    private void compareReports(List<ScanSnapshot> selectedSnapshots) {
        // Reports from different projects are refused with an information notice.
        if (!selectedSnapshots.get(0).projectId().equals(selectedSnapshots.get(1).projectId())) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", "Select exactly two completed reports from the same project.");
            return;
        }
        // Sorting by completion time, ascending, makes the earlier report the first argument to
        // compare, whatever order the user selected them in.
        List<ScanSnapshot> ordered = selectedSnapshots.stream().sorted(Comparator.comparing(ScanSnapshot::completedAt)).collect(Collectors.toList());
        try {
            Activator.getDefault().state().reportOpener().compare(ordered.get(0), ordered.get(1));
        } catch (IOException exception) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "LorlaNia Code Scanner", exception.getMessage());
        }
    }

    private void hideLegacyScansView() {
        // Deferred with asyncExec so the page lookup and hideView run after part creation returns;
        // nothing happens if the page has no such view.
        viewer.getControl().getDisplay().asyncExec(() -> {
            IViewReference reference = getSite().getPage().findViewReference(LEGACY_SCANS_VIEW_ID);
            if (reference != null) {
                getSite().getPage().hideView(reference);
            }
        });
    }

    /**
     * Tree node pairing a project with its completed reports. equals and hashCode cover both
     * fields, and JFace viewers match elements by equals, so a rebuilt node with the same project
     * and list maps to the same tree item.
     */
    private static final class ProjectReports {
        private final EclipseProjectModel project;
        private final List<ScanSnapshot> snapshots;

        /**
         * ConstructorProperties names the constructor parameters for java.beans tooling, and both
         * accessor styles below return the same two fields.
         */
        @ConstructorProperties({"project", "snapshots"})
        public ProjectReports(EclipseProjectModel project, List<ScanSnapshot> snapshots) {
            this.project = project;
            this.snapshots = snapshots;
        }

        public EclipseProjectModel project() {
            return project;
        }

        public EclipseProjectModel getProject() {
            return project;
        }

        public List<ScanSnapshot> snapshots() {
            return snapshots;
        }

        public List<ScanSnapshot> getSnapshots() {
            return snapshots;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other != null && getClass() == other.getClass()) {
                ProjectReports that = (ProjectReports) other;
                return Objects.equals(project, that.project) && Objects.equals(snapshots, that.snapshots);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(project, snapshots);
        }

        @Override
        public String toString() {
            return "ProjectReports[project=" + project + ", snapshots=" + snapshots + "]";
        }
    }

    private static class ReportTreeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // The input is the List built by projectReports; any other input shows an empty tree.
            return inputElement instanceof List<?> list ? list.toArray() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Only project nodes have children; reports are leaves.
            return parentElement instanceof ProjectReports projectReports ? projectReports.snapshots().toArray() : new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            // The tree is built top-down from the input, so no parent lookup is provided for any
            // element.
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // A project with an empty report list shows no expander.
            return element instanceof ProjectReports projectReports && !projectReports.snapshots().isEmpty();
        }
    }

    private static class ReportTreeLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof ProjectReports projectReports) {
                int count = projectReports.snapshots().size();
                // For a project labelled App, one report shows App (1 report) and three show App
                // (3 reports).
                return projectReports.project().label() + " (" + count + (count == 1 ? " report)" : " reports)");
            }
            if (element instanceof ScanSnapshot snapshot) {
                // A report shows its scan id with its function and group counts, for example s1 -
                // 12 functions, 3 groups.
                return snapshot.scanId() + " - " + snapshot.cryptoFunctionCount() + " functions, " + snapshot.operationGroupCount() + " groups";
            }
            return super.getText(element);
        }
    }

    private class ReportDoubleClickListener implements IDoubleClickListener {
        @Override
        public void doubleClick(DoubleClickEvent event) {
            // The first selected element is used, not the event's own selection. A project node is
            // toggled open or closed, and a report is opened.
            Object element = viewer.getStructuredSelection().getFirstElement();
            if (element instanceof ProjectReports) {
                viewer.setExpandedState(element, !viewer.getExpandedState(element));
            } else if (element instanceof ScanSnapshot snapshot) {
                openReport(snapshot);
            }
        }
    }
}
