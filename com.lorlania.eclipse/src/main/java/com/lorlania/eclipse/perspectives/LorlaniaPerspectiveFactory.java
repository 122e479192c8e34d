/*
 * Sets up the perspective's first layout, placing each part relative to one already on the page.
 * The Project Explorer is docked against the editor area, and a folder is stacked under it. A
 * second folder sits under the editor. The plugin's views are registered as Show View shortcuts.
 * The Project Explorer must be added before the navigation folder because that folder is
 * positioned relative to it.
 */
package com.lorlania.eclipse.perspectives;

import com.lorlania.eclipse.PluginIds;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Builds the starting LorlaNia layout: Project Explorer left of the editor, a tab folder beneath it,
 * and a report folder beneath the editor area.
 */
public class LorlaniaPerspectiveFactory implements IPerspectiveFactory {
    private static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";
    private static final String LORLANIA_NAVIGATION_FOLDER = "com.lorlania.eclipse.folder.navigation";
    private static final String LORLANIA_REPORT_FOLDER = "com.lorlania.eclipse.folder.reports";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();

        // For a LEFT split, the new part gets the stated ratio, so the explorer takes 24% of the
        // width and the editor keeps 76%.
        layout.addView(PROJECT_EXPLORER_ID, IPageLayout.LEFT, 0.24f, editorArea);

        // For a BOTTOM split, the upper part keeps the ratio, so the explorer keeps 52% of its
        // column and this folder gets 48%.
        IFolderLayout navigationFolder = layout.createFolder(
                LORLANIA_NAVIGATION_FOLDER,
                IPageLayout.BOTTOM,
                0.52f,
                PROJECT_EXPLORER_ID);
        navigationFolder.addView(PluginIds.REPORTS_VIEW_ID);
        navigationFolder.addView(PluginIds.CONFIG_VIEW_ID);

        // The editor keeps 66% of its height and the report folder takes the lower 34%.
        IFolderLayout reportsFolder = layout.createFolder(
                LORLANIA_REPORT_FOLDER,
                IPageLayout.BOTTOM,
                0.66f,
                editorArea);
        reportsFolder.addView(PluginIds.REPORT_VIEW_ID);
        reportsFolder.addView(PluginIds.COMPARISON_VIEW_ID);

        // The transformation hub view is in no folder, so this shortcut is the only way this
        // layout offers to open it.
        layout.addShowViewShortcut(PROJECT_EXPLORER_ID);
        layout.addShowViewShortcut(PluginIds.REPORTS_VIEW_ID);
        layout.addShowViewShortcut(PluginIds.CONFIG_VIEW_ID);
        layout.addShowViewShortcut(PluginIds.TRANSFORMATION_HUB_VIEW_ID);
        layout.addShowViewShortcut(PluginIds.REPORT_VIEW_ID);
        layout.addShowViewShortcut(PluginIds.COMPARISON_VIEW_ID);
    }
}
