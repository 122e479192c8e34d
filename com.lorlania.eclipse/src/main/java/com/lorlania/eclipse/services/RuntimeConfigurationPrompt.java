/*
 * Checks Java, then OpenGrep, then the license before a scan, stopping at the first that is not
 * ready and asking whether to open the LorlaNia preference page. It returns true only when the
 * scan may go ahead; whenever the question is shown it returns false, whether or not the user
 * opens the preferences.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.PrerequisiteStatus;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public final class RuntimeConfigurationPrompt {

    public boolean ensureReadyForScan(Shell shell) {
        // Without the flag a missing license file blocks the scan unless the scanner-service is in
        // developer mode.
        return ensureReadyForScan(shell, false);
    }

    public boolean ensureReadyForScan(Shell shell, boolean licenseOptional) {
        // A new RuntimePrerequisiteService is built per call, so each check sees the current
        // preferences and reruns the version probes.
        RuntimePrerequisiteService prerequisites = new RuntimePrerequisiteService(Activator.getDefault().state());
        PrerequisiteStatus java = prerequisites.javaRuntime();
        if (!java.available()) {
            return openPreferences(shell, "Java configuration is not ready: " + java.detail());
        }
        PrerequisiteStatus opengrep = prerequisites.openGrep();
        if (!opengrep.available()) {
            return openPreferences(shell, "OpenGrep configuration is not ready: " + opengrep.detail());
        }
        PrerequisiteStatus license = prerequisites.license();
        if (!license.available()) {
            // A license that is not available blocks only outside developer mode; with
            // licenseOptional, having no license file selected also lets the scan run, while a
            // selected file that fails validation still blocks it.
            if (!prerequisites.licenseRequiredForScan()) {
                return true;
            }
            if (licenseOptional && !prerequisites.licenseConfigured()) {
                return true;
            }
            return openPreferences(shell, "License configuration is not ready: " + license.detail());
        }
        return true;
    }

    private boolean openPreferences(Shell shell, String detail) {
        if (MessageDialog.openQuestion(
            shell,
            "LorlaNia Code Scanner",
            detail + "\n\nOpen LorlaNia preferences now?")) {
            // The preference page is opened by its id; the dialog blocks until closed and the
            // method returns false either way.
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                shell, "com.lorlania.eclipse.preferences", null, null);
            dialog.open();
        }
        return false;
    }
}
