/*
 * Brings the plugin's output console into view when the command runs; the console comes from the
 * activator's shared state, so it is the same instance other code there writes to.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ShowConsoleHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Activator.getDefault().state().console().show();
        return null;
    }
}
