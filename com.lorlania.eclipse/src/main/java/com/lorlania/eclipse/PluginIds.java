/*
 * Workbench IDs for the perspective, views and problem marker, each derived from the plugin ID so
 * all of them follow it.
 */
package com.lorlania.eclipse;

public final class PluginIds {
    /**
     * Also the base of the preference page ID that ConfigureHandler opens, formed by adding
     * ".preferences".
     */
    public static final String PLUGIN_ID = "com.lorlania.eclipse";
    /**
     * Every ID below is the plugin ID plus a suffix, e.g. ".views.reports" gives
     * "com.lorlania.eclipse.views.reports".
     */
    public static final String PERSPECTIVE_ID = PLUGIN_ID + ".perspective";
    public static final String REPORTS_VIEW_ID = PLUGIN_ID + ".views.reports";
    public static final String TRANSFORMATION_HUB_VIEW_ID = PLUGIN_ID + ".views.transformationHub";
    public static final String CONFIG_VIEW_ID = PLUGIN_ID + ".views.config";
    public static final String REPORT_VIEW_ID = PLUGIN_ID + ".views.report";
    public static final String COMPARISON_VIEW_ID = PLUGIN_ID + ".views.comparison";
    public static final String MARKER_ID = PLUGIN_ID + ".lorlaniaCryptoFinding";

    private PluginIds() {
    }
}
