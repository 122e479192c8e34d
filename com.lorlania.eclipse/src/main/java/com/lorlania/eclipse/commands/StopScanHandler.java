/*
 * Asks the shared scanner runner to cancel its active scan; the handler keeps no state of its own
 * and returns null once the call completes.
 */
package com.lorlania.eclipse.commands;

import com.lorlania.eclipse.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StopScanHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Activator.getDefault().state().scannerRunner().cancelActiveScan();
        return null;
    }
}
