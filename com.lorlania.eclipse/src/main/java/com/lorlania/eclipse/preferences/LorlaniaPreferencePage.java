/*
 * Provides a grid-style preference page whose field editors read and write the plugin's preference
 * store under fixed keys. On OK, the values are stored first, and then the Java and OpenGrep
 * prerequisites are checked. An error dialog is shown for the first one that is not ready. The
 * check never blocks saving: the page's result is whatever the superclass store step returned.
 */
package com.lorlania.eclipse.preferences;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.PrerequisiteStatus;
import com.lorlania.eclipse.services.RuntimePrerequisiteService;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LorlaniaPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public LorlaniaPreferencePage() {
        super(GRID);
        // Binds every field editor below to the plugin's store, so each editor's key is the name
        // other code must use to read that setting.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Configure LorlaNia Code Scanner Eclipse host settings.");
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void createFieldEditors() {
        // These are plain strings with no validation, so an empty or wrong path is stored as
        // typed.
        addField(new StringFieldEditor("scannerServicePath",
                "Scanner-service path", getFieldEditorParent()));
        addField(new StringFieldEditor("language", "Language hint", getFieldEditorParent()));
        addField(new FileFieldEditor("licenseFilePath", "Offline license file", getFieldEditorParent()));
        addField(new FileFieldEditor("javaPath", "Java executable", getFieldEditorParent()));
        addField(new FileFieldEditor("openGrepPath", "OpenGrep executable", getFieldEditorParent()));
        // IntegerFieldEditor rejects non-numeric input before the page can be confirmed.
        addField(new IntegerFieldEditor("historyLimit", "Scan history limit", getFieldEditorParent()));
    }

    @Override
    public boolean performOk() {
        // Storing first means the prerequisite checks below run after the new values have been
        // written.
        boolean changed = super.performOk();
        // A fresh service is built on each OK, so the checks reflect the current plugin state
        // rather than a cached result.
        RuntimePrerequisiteService prerequisites = new RuntimePrerequisiteService(Activator.getDefault().state());
        PrerequisiteStatus java = prerequisites.javaRuntime();
        PrerequisiteStatus openGrep = prerequisites.openGrep();
        // Java is checked before OpenGrep, so when both are missing only the Java error appears.
        if (!java.available()) {
            MessageDialog.openError(getShell(), "LorlaNia Code Scanner", "Java configuration is not ready: " + java.detail());
        } else if (!openGrep.available()) {
            MessageDialog.openError(getShell(), "LorlaNia Code Scanner", "OpenGrep configuration is not ready: " + openGrep.detail());
        }
        return changed;
    }
}
