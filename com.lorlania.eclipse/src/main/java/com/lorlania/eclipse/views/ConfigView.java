/*
 * Hosts the configuration tree in a workbench view and reacts to its actions. refresh checks the
 * license, Java and OpenGrep in a background Job and posts the results to the UI thread, where
 * update feeds them to the tree. The tree's action ids open file dialogs that store paths in the
 * preferences, clear the license path or load About information, and each stored change triggers a
 * new refresh. The generation counter drops results of superseded checks, and the aboutLoading
 * flag keeps a second About load from starting while one is running.
 */
package com.lorlania.eclipse.views;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.PluginIds;
import com.lorlania.eclipse.models.PrerequisiteStatus;
import com.lorlania.eclipse.models.ScannerAboutInfo;
import com.lorlania.eclipse.services.PreferencesService;
import com.lorlania.eclipse.services.RuntimePrerequisiteService;
import com.lorlania.eclipse.services.ScannerAboutService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public final class ConfigView extends ViewPart {

  private ConfigTree configuration;
  /**
   * Raised by every refresh; a check's result is applied only if no newer refresh has started
   * since.
   */
  private int refreshGeneration;
  /**
   * True while an About load is running; it is set and cleared on the UI thread.
   */
  private boolean aboutLoading;

  @Override
  public void createPartControl(Composite parent) {
    parent.setLayout(new FillLayout());
    configuration = new ConfigTree(parent, this::runAction);
    configureViewMenu();
    refresh();
  }

  @Override
  public void setFocus() {
    if (configuration != null) {
      configuration.control().setFocus();
    }
  }

  /**
   * These ids match the ones ConfigTree gives its action rows; an unknown id does nothing.
   */
  private void runAction(String action) {
    switch (action) {
      case "license" -> selectLicenseFile();
      case "remove-license" -> removeLicense();
      case "java" -> selectExecutable("Java executable", "javaPath");
      case "opengrep" -> selectExecutable("OpenGrep executable", "openGrepPath");
      case "about" -> showAbout();
      default -> {
      }
    }
  }

  private void openPreferences() {
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        configuration.control().getShell(), "com.lorlania.eclipse.preferences", null, null);
    dialog.open();
    // The preference dialog is modal, so this runs after it closes and picks up any changed paths.
    refresh();
  }

  private void refresh() {
    setContentDescription("Checking configuration...");
    // Example: two quick refreshes create generations 1 and 2; when the first job's result
    // arrives, 1 differs from 2 and that result is dropped.
    int generation = ++refreshGeneration;
    Display display = configuration.control().getDisplay();
    Job job = new Job("Check LorlaNia scanner configuration") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        RuntimePrerequisiteService runtime = new RuntimePrerequisiteService(Activator.getDefault().state());
        PrerequisiteStatus licenseStatus = runtime.license();
        PrerequisiteStatus javaStatus = runtime.javaRuntime();
        PrerequisiteStatus openGrepStatus = runtime.openGrep();
        // Whether a license path is set is captured separately from whether the license is
        // available, so the tree can tell an unusable license from a missing one.
        boolean configured = !Activator.getDefault().state().preferences().licenseFilePath().isBlank();
        display.asyncExec(() -> {
          if (generation == refreshGeneration) {
            update(configured, licenseStatus, javaStatus, openGrepStatus);
          }
        });
        return Status.OK_STATUS;
      }
    };
    job.schedule();
  }

  private void selectExecutable(String title, String property) {
    FileDialog dialog = new FileDialog(configuration.control().getShell(), SWT.OPEN);
    dialog.setText(title);
    // The second filter lets executables without a Windows extension be picked.
    dialog.setFilterExtensions(new String[] { "*.exe;*.bat;*.cmd", "*.*" });
    String selected = dialog.open();
    if (selected == null || selected.isBlank()) {
      return;
    }
    PreferencesService preferences = Activator.getDefault().state().preferences();
    if ("javaPath".equals(property)) {
      preferences.setJavaPath(selected);
    } else if ("openGrepPath".equals(property)) {
      preferences.setOpenGrepPath(selected);
    }
    refresh();
  }

  private void selectLicenseFile() {
    // Java is checked synchronously before the dialog opens, since the message states that the
    // license cannot be selected or validated without it.
    PrerequisiteStatus java = new RuntimePrerequisiteService(Activator.getDefault().state()).javaRuntime();
    if (!java.available()) {
      MessageDialog.openError(configuration.control().getShell(), "LorlaNia Code Scanner",
          "Configure Java before selecting or validating the license: " + java.detail());
      return;
    }
    FileDialog dialog = new FileDialog(configuration.control().getShell(), SWT.OPEN);
    dialog.setText("Select LorlaNia license file");
    dialog.setFilterExtensions(new String[] { "*.lic;*.json", "*.*" });
    String selected = dialog.open();
    if (selected == null || selected.isBlank()) {
      return;
    }
    // Only the path is saved here; the license itself is checked by the refresh that follows.
    Activator.getDefault().state().preferences().setLicenseFilePath(selected);
    refresh();
  }

  private void configureViewMenu() {
    Action refreshAction = new Action("Refresh Configuration") {
      @Override
      public void run() {
        refresh();
      }
    };
    refreshAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
        .getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));

    Action preferencesAction = new Action("Preferences") {
      @Override
      public void run() {
        openPreferences();
      }
    };
    preferencesAction.setToolTipText("Configure license and executable paths");

    getViewSite().getActionBars().getToolBarManager().add(refreshAction);
    getViewSite().getActionBars().getToolBarManager().add(preferencesAction);
    IMenuManager menu = getViewSite().getActionBars().getMenuManager();
    menu.add(refreshAction);
    menu.add(preferencesAction);
  }

  private void removeLicense() {
    var preferences = Activator.getDefault().state().preferences();
    // A blank license path is how the preferences represent no license.
    if (preferences.licenseFilePath().isBlank()) {
      MessageDialog.openInformation(configuration.control().getShell(), "LorlaNia Code Scanner",
          "No license is configured.");
      return;
    }
    boolean confirmed = MessageDialog.openConfirm(configuration.control().getShell(),
        "Remove LorlaNia License",
        "Remove the configured license from LorlaNia Code Scanner? The original license file will not be deleted.");
    if (!confirmed) {
      return;
    }
    preferences.setLicenseFilePath("");
    // The refresh job runs while the message below is shown, and its result is applied once the UI
    // thread processes it.
    refresh();
    MessageDialog.openInformation(configuration.control().getShell(), "LorlaNia Code Scanner",
        "LorlaNia license removed from the plugin configuration. The original file was not deleted.");
  }

  private void showAbout() {
    if (aboutLoading) {
      return;
    }
    aboutLoading = true;
    Display display = configuration.control().getDisplay();
    Job job = new Job("Load LorlaNia About information") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          ScannerAboutInfo info = new ScannerAboutService(Activator.getDefault().state()).load();
          display.asyncExec(() -> showAboutDialog(display, info));
          return Status.OK_STATUS;
        } catch (Exception ex) {
          // When the command exits with an error, the message is the scanner's own output as
          // thrown by ScannerAboutService.
          display.asyncExec(() -> MessageDialog.openError(display.getActiveShell(), "LorlaNia Code Scanner",
              "Unable to load About information: " + ex.getMessage()));
          return new Status(IStatus.ERROR, PluginIds.PLUGIN_ID, "Unable to load About information.", ex);
        } finally {
          // The flag is reset through the UI thread in every outcome, matching where it is set.
          display.asyncExec(() -> aboutLoading = false);
        }
      }
    };
    // As a user job, its progress is shown to the user by the platform.
    job.setUser(true);
    job.schedule();
  }

  private void showAboutDialog(Display display, ScannerAboutInfo info) {
    // The view may have been closed while the About information was loading.
    if (configuration.control().isDisposed()) {
      return;
    }
    new ScannerAboutDialog(display.getActiveShell(), info).open();
  }

  private void update(boolean licenseConfigured, PrerequisiteStatus licenseStatus, PrerequisiteStatus javaStatus,
      PrerequisiteStatus openGrepStatus) {
    if (configuration.control().isDisposed()) {
      return;
    }
    setContentDescription("");
    // The configuration counts as ready only when all three prerequisites are available.
    boolean ready = licenseStatus.available() && javaStatus.available() && openGrepStatus.available();
    var preferences = Activator.getDefault().state().preferences();
    // The configured Java and OpenGrep paths become the detail text of their action rows.
    configuration.update(ready, licenseConfigured, licenseStatus, javaStatus, openGrepStatus,
        preferences.javaPath(), preferences.openGrepPath());
  }
}
