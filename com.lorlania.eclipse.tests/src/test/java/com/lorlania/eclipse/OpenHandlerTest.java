package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;

import org.junit.jupiter.api.Test;

class OpenHandlerTest {
    @Test
    void openWithoutOpenGrepSwitchesPerspectiveAndShowsConfig() throws Exception {
        assertNotNull(Activator.getDefault().state(), "activator started with its state");
        Activator.getDefault().getPreferenceStore().setValue("openGrepPath", "/nonexistent/opengrep");
        try {
            Workbench.DialogAnswer answer = Workbench.answer("OK");
            Workbench.execute(CommandIds.OPEN, null);
            assertTrue(answer.answered());
            assertTrue(answer.text().contains("configuration is not complete"), answer.text());
            assertEquals(PluginIds.PERSPECTIVE_ID, Workbench.page().getPerspective().getId());
            assertNotNull(Workbench.page().findView(PluginIds.CONFIG_VIEW_ID));
        } finally {
            Activator.getDefault().getPreferenceStore().setValue("openGrepPath", "");
        }
    }
}
