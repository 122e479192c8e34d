/*
 * Opens the workbench preferences dialog on the plugin's own page, whose ID is the plugin ID plus
 * ".preferences". The null arguments leave the displayed page list unfiltered and pass no data to
 * the page.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.PluginIds;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ConfigureHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                Display.getDefault().getActiveShell(),
                PluginIds.PLUGIN_ID + ".preferences",
                null,
                null
        );
        dialog.open();
        return null;
    }
}
