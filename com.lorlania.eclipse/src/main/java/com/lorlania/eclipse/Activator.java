/*
 * Bundle activator that publishes the running instance through a static field and owns one
 * LorlaniaPluginState, built after the superclass starts and disposed before it stops.
 */
package com.lorlania.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
    private static Activator plugin;
    private LorlaniaPluginState state;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set before the state is built, because pluginRoot and stateDirectory on the state read
        // Activator.getDefault().
        plugin = this;
        state = new LorlaniaPluginState(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (state != null) {
            state.dispose();
        }
        state = null;
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public LorlaniaPluginState state() {
        return state;
    }
}
