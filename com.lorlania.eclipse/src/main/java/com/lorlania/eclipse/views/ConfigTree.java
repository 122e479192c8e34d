/*
 * Shows the plugin's configuration state as a two-level tree: status rows for the overall result,
 * the license, Java and OpenGrep, each holding action rows. update rebuilds all rows from fresh
 * prerequisite results while keeping which rows the user expanded. Activating an action row by
 * click, Enter or Space passes its action id to the onAction callback. Activating a status row
 * toggles its expansion.
 */
package com.lorlania.eclipse.views;

import com.lorlania.eclipse.models.PrerequisiteStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class ConfigTree {
  private final TreeViewer viewer;
  private final Consumer<String> onAction;
  /**
   * False until the first update, so the initial placeholder input does not count as populated.
   */
  private boolean populated;

  public ConfigTree(Composite parent, Consumer<String> onAction) {
    this.onAction = onAction;
    viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    viewer.setContentProvider(new Content());
    viewer.setLabelProvider(new Labels());
    ColumnViewerToolTipSupport.enableFor(viewer);
    // A single placeholder row stands in until the first update call.
    viewer.setInput(List.of(new Entry("checking", "Checking configuration...", "", null, null, List.of())));

    control().addListener(SWT.MouseUp, event -> {
      TreeItem item = control().getItem(new Point(event.x, event.y));
      // Only a single left click counts, so the second release of a double-click is ignored.
      // Clicks left of the item's bounds, where the expand toggle sits, do not activate the row.
      if (event.button == 1 && event.count <= 1 && item != null && event.x >= item.getBounds().x) {
        activate(item);
      }
    });

    control().addListener(SWT.KeyDown, event -> {
      if ((event.keyCode == SWT.CR || event.character == ' ') && control().getSelectionCount() == 1) {
        // Consuming the key stops the tree's default Enter and Space handling from also running.
        event.doit = false;
        activate(control().getSelection()[0]);
      }
    });
  }

  public Tree control() {
    return viewer.getTree();
  }

  public void update(boolean ready, boolean licenseConfigured, PrerequisiteStatus license,
      PrerequisiteStatus java, PrerequisiteStatus openGrep, String configuredJava, String configuredOpenGrep) {
    // Entry keeps identity equality and every update creates new entries, so expansion is
    // remembered by id rather than by element.
    Set<String> expanded = Arrays.stream(viewer.getExpandedElements())
        .map(value -> ((Entry) value).id)
        .collect(Collectors.toSet());
    List<Entry> licenseActions = licenseConfigured
        ? List.of(action("license", "Replace license from file", ""),
            action("remove-license", "Remove configured license", ""))
        : List.of(action("license", "Upload license file", ""));
    // The license label has three cases: available shows active, configured but unavailable needs
    // attention, and anything else is not installed.
    List<Entry> entries = List.of(
        status("overall", ready ? "Configuration ready" : "Configuration needs attention", ready,
            "License + Java + OpenGrep", List.of(action("about", "About LorlaNia Code Scanner", ""))),
        status("license-status", license.available() ? "License active"
            : licenseConfigured ? "License needs attention" : "License not installed", license.available(),
            license.detail(), licenseActions),
        status("java-status", "Java runtime", java.available(), java.detail(),
            List.of(action("java", "Set Java runtime path", configuredJava))),
        status("opengrep-status", "OpenGrep", openGrep.available(), openGrep.detail(),
            List.of(action("opengrep", "Set OpenGrep path", configuredOpenGrep))));

    viewer.setInput(entries);
    for (Entry entry : entries) {
      // On first population, expand only the entries that need attention.
      boolean expandByDefault = (entry.id.equals("overall") && !ready)
          || (entry.id.equals("license-status") && !license.available());
      viewer.setExpandedState(entry, populated ? expanded.contains(entry.id) : expandByDefault);
    }
    populated = true;
  }

  private void activate(TreeItem item) {
    if (item == null || !(item.getData() instanceof Entry entry)) {
      return;
    }
    // Status rows carry no action, so activating one only toggles its expansion.
    if (entry.action == null) {
      viewer.setExpandedState(entry, !viewer.getExpandedState(entry));
      return;
    }
    // The callback waits until the current event has been handled and is skipped if the tree was
    // disposed in between, since actions may open dialogs or refresh the view.
    control().getDisplay().asyncExec(() -> {
      if (!control().isDisposed()) {
        onAction.accept(entry.action);
      }
    });
  }

  private static Entry status(String id, String label, boolean ready, String detail, List<Entry> children) {
    return new Entry(id, label, detail, ready, null, children);
  }

  private static Entry action(String id, String label, String detail) {
    return new Entry(id, label, detail, null, id, List.of());
  }

  private static final class Entry {
    private final String id;
    private final String label;
    private final String description;
    /**
     * Null for action rows, which then get no status mark; true or false picks the check or
     * warning prefix in Labels.
     */
    private final Boolean ready;
    private final String action;
    private final List<Entry> children;

    private Entry(String id, String label, String description, Boolean ready, String action, List<Entry> children) {
      this.id = id;
      this.label = label;
      // Null descriptions become empty, so Labels can call isBlank without a null check.
      this.description = description == null ? "" : description;
      this.ready = ready;
      this.action = action;
      this.children = children;
    }
  }

  private static final class Content implements ITreeContentProvider {
    @Override
    public Object[] getElements(Object input) {
      return ((List<?>) input).toArray();
    }

    @Override
    public Object[] getChildren(Object element) {
      return ((Entry) element).children.toArray();
    }

    @Override
    public Object getParent(Object element) {
      // Parents aren't tracked; the content is only the two levels built in update.
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      return !((Entry) element).children.isEmpty();
    }
  }

  private static final class Labels extends StyledCellLabelProvider {
    @Override
    public void update(ViewerCell cell) {
      Entry entry = (Entry) cell.getElement();
      String prefix = entry.ready == null ? "" : entry.ready ? "✓ " : "⚠ ";
      StyledString text = new StyledString(prefix + entry.label);
      if (!entry.description.isBlank()) {
        // The description follows two spaces in the qualifier style, and its style ranges are
        // applied to the cell below.
        text.append("  " + entry.description, StyledString.QUALIFIER_STYLER);
      }
      cell.setText(text.toString());
      cell.setStyleRanges(text.getStyleRanges());
      super.update(cell);
    }

    @Override
    public String getToolTipText(Object element) {
      Entry entry = (Entry) element;
      // The tooltip, enabled in the constructor, puts the label and the description on separate
      // lines.
      return entry.label + (entry.description.isBlank() ? "" : "\n" + entry.description);
    }
  }
}
