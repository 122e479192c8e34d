/*
 * String IDs of the plugin's commands. Unlike PluginIds, each value is written out in full instead
 * of being derived from PLUGIN_ID, so changing the plugin ID does not change these. Each one has
 * to match the command id the workbench registers for it.
 */
package com.lorlania.eclipse.commands;

public final class CommandIds {
    /**
     * OPEN is handled by OpenHandler, which picks the views to show based on the runtime
     * prerequisite check.
     */
    public static final String OPEN = "com.lorlania.eclipse.commands.open";
    public static final String SCAN_CURRENT_FILE = "com.lorlania.eclipse.commands.scanCurrentFile";
    public static final String SCAN_PROJECT = "com.lorlania.eclipse.commands.scanProject";
    public static final String SCAN_ALL_PROJECTS = "com.lorlania.eclipse.commands.scanAllProjects";
    public static final String OPEN_LATEST_REPORT = "com.lorlania.eclipse.commands.openLatestReport";
    public static final String OPEN_SCAN_REPORT = "com.lorlania.eclipse.commands.openScanReport";
    public static final String COMPARE_LATEST = "com.lorlania.eclipse.commands.compareLatest";
    public static final String COMPARE_REPORTS = "com.lorlania.eclipse.commands.compareReports";
    public static final String COMPARE_SELECTED_REPORTS = "com.lorlania.eclipse.commands.compareSelectedReports";
    public static final String REVEAL_REPORT_FOLDER = "com.lorlania.eclipse.commands.revealReportFolder";
    public static final String DELETE_REPORTS = "com.lorlania.eclipse.commands.deleteReports";
    public static final String DELETE_SCAN_REPORT = "com.lorlania.eclipse.commands.deleteScanReport";
    public static final String SHOW_CONSOLE = "com.lorlania.eclipse.commands.showConsole";
    public static final String STOP_RUNNING_SCAN = "com.lorlania.eclipse.commands.stopRunningScan";
    public static final String CONFIGURE = "com.lorlania.eclipse.commands.configure";

    /**
     * A private constructor keeps code outside the class from creating instances of this constants
     * holder.
     */
    private CommandIds() {
    }
}
