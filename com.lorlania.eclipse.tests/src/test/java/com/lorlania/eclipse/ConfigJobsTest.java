/*
 * Exercises the plug-in's configuration commands and views inside a running workbench: the Open
 * command, the preference page, the Config view's status rows and actions, the About dialog, the
 * checks a scan makes before it starts, and the Transformation Hub label. Every test starts and
 * ends with Fixtures.reset, so preferences, projects and views left by one test never reach the
 * next. Dialog answers and Workbench.onDialog handlers are registered before the command that
 * raises the dialog, so they are in place when it opens, and their recorded text is checked
 * afterwards. The private helpers find the Config view's tree, run its Refresh menu action, read
 * its top-level rows, send Enter to a child row to run that row's action, and gather widgets of
 * one type from a control tree.
 */
package com.lorlania.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.commands.CommandIds;
import com.lorlania.eclipse.models.ScannerRunRequest;
import com.lorlania.eclipse.preferences.LorlaniaPreferencePage;
import com.lorlania.eclipse.scanner.ScannerCommandBuilder;
import com.lorlania.eclipse.services.PreferencesService;
import com.lorlania.eclipse.views.ConfigTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigJobsTest {
    /**
     * JUnit supplies a fresh folder for each test, so the scripts and licence files written here
     * never collide between tests.
     */
    @TempDir
    Path temp;

    @BeforeEach
    void setUp() throws Exception {
        // Resetting before the test as well as after it keeps leftovers from an earlier failed
        // test out of this one.
        Fixtures.reset();
    }

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void openShowsReportViewsWhenReadyElseConfigAndItsMessage() throws Exception {
        // With the scanner service and OpenGrep paths from the stubs folder the configuration is
        // complete, so Open switches to the plug-in perspective and shows the report views.
        Fixtures.useStubs();
        Workbench.execute(CommandIds.OPEN, null);
        assertEquals(PluginIds.PERSPECTIVE_ID, Workbench.page().getPerspective().getId());
        assertTrue(Workbench.page().isPartVisible(Workbench.page().findView(PluginIds.REPORT_VIEW_ID)));
        assertNotNull(Workbench.page().findView(PluginIds.REPORTS_VIEW_ID));

        // A missing OpenGrep path makes the configuration incomplete. Open then raises a message,
        // answered OK here, and brings up the Config view instead of the report views.
        Fixtures.preferences().setValue("openGrepPath", "/nonexistent/opengrep");
        Workbench.DialogAnswer answer = Workbench.answer("OK");
        Workbench.execute(CommandIds.OPEN, null);
        assertTrue(answer.text().contains("configuration is not complete"), answer.text());
        assertTrue(Workbench.page().isPartVisible(Workbench.page().findView(PluginIds.CONFIG_VIEW_ID)));
    }

    @Test
    void configureOpensTheLorlaniaPreferencePage() throws Exception {
        // A one-element array lets the handler pass the selected page back out, because a lambda
        // can only capture locals that are effectively final.
        Object[] page = new Object[1];
        Workbench.onDialog(shell -> {
            // The preference dialog keeps itself in its shell's data. Closing it is what lets the
            // command return so that the assertion can run.
            PreferenceDialog dialog = (PreferenceDialog) shell.getData();
            page[0] = dialog.getSelectedPage();
            dialog.close();
        });
        Workbench.execute(CommandIds.CONFIGURE, null);
        assertTrue(page[0] instanceof LorlaniaPreferencePage, String.valueOf(page[0]));
    }

    @Test
    void preferencePageStoresItsFieldsThenChecksJavaAndOpenGrep() throws Exception {
        // The running JVM's own java binary serves as a Java path that will pass the check.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The script prints version 1.25.0, so OpenGrep runs but reports a version other than the
        // required 1.26.0, and the check after saving fails.
        String openGrep = Fixtures.script(temp, "opengrep", "echo 'opengrep 1.25.0'").toString();
        // The values fill the page's Text fields in the order controls finds them. The scanner
        // service path has spaces around it, and the later check on arguments.get(0) shows that it
        // is stored trimmed.
        List<String> values = List.of(" " + Fixtures.stubs().resolve("scanner-service") + " ", "java", "", java, openGrep, "7");
        Workbench.DialogAnswer[] error = new Workbench.DialogAnswer[1];
        Workbench.onDialog(shell -> {
            List<Text> fields = controls(((IPreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage()).getControl(), Text.class, new ArrayList<>());
            for (int index = 0; index < values.size(); index++) {
                fields.get(index).setText(values.get(index));
            }
            // This answer is registered inside the handler, right before Apply and Close is
            // pressed, so it answers the error dialog that the press raises.
            error[0] = Workbench.answer("OK");
            Workbench.DialogAnswer.press(shell, "Apply and Close");
        });
        Workbench.execute(CommandIds.CONFIGURE, null);

        // The OpenGrep check fails, yet the assertions below show that every field was still
        // stored, so storing happens before the check.
        assertTrue(error[0].text().contains("OpenGrep configuration is not ready: OpenGrep 1.25.0 does not match required OpenGrep 1.26.0"), error[0].text());
        PreferencesService preferences = Fixtures.state().preferences();
        assertEquals("java", preferences.language());
        assertEquals(java, preferences.javaPath());
        assertEquals(7, preferences.historyLimit());
        // Building a real scanner command from the stored state confirms that the saved OpenGrep
        // and Java paths end up on the scanner's command line.
        List<String> arguments = new ScannerCommandBuilder().build(new ScannerRunRequest(Fixtures.state().scannerServicePath(),
                temp, null, temp.resolve("out"), "p", false, preferences.language())).arguments();
        assertTrue(arguments.containsAll(List.of("--opengrep-path", openGrep, "--java-path", java)), arguments.toString());
        assertEquals(Fixtures.stubs().resolve("scanner-service/bin/lorlania-code-scanner-cli").toString(), arguments.get(0));
    }

    @Test
    void configViewShowsStatusAndRunsItsActions() throws Exception {
        Fixtures.useStubs();
        Tree tree = configTree();
        // The status checks finish in the background, so the test waits for row 1, the licence
        // row, before it reads the rows. Row 0 is the overall summary, row 2 is Java and row 3 is
        // OpenGrep.
        Workbench.waitUntil(() -> rows(tree).get(1).contains("License not installed"), "status rows");
        assertTrue(rows(tree).get(0).startsWith("⚠ Configuration needs attention"), rows(tree).toString());
        assertTrue(rows(tree).get(2).startsWith("✓ Java runtime  Java "), rows(tree).toString());
        assertTrue(rows(tree).get(3).startsWith("✓ OpenGrep  OpenGrep 1.26.0 available"), rows(tree).toString());

        // An unusable Java path makes the licence action stop with a message before it asks for a
        // file.
        Fixtures.preferences().setValue("javaPath", "/nonexistent/java");
        Workbench.DialogAnswer javaFirst = Workbench.answer("OK");
        activate(tree, "Upload license file");
        Workbench.waitUntil(javaFirst::answered, "Java checked before the licence");
        assertTrue(javaFirst.text().contains("Configure Java before selecting or validating the license"), javaFirst.text());
        Fixtures.preferences().setValue("javaPath", "");

        // GTK's native open dialog completes typed paths, so the licence is stored as the view does.
        Path licence = Files.writeString(temp.resolve("lorlania.lic"), "licence");
        // The licence content is not a valid licence, so after a refresh the licence row reports
        // that it was refused.
        Fixtures.preferences().setValue("licenseFilePath", licence.toString());
        refresh(configView());
        Workbench.waitUntil(() -> rows(tree).get(1).contains("License needs attention"), "licence row");
        assertTrue(rows(tree).get(1).contains("was refused"), rows(tree).get(1));

        // Two answers are prepared: the first for the removal confirmation and the second for the
        // message that follows the removal.
        Workbench.DialogAnswer confirm = Workbench.answer("OK");
        Workbench.DialogAnswer removed = Workbench.answer("OK", confirm);
        activate(tree, "Remove configured license");
        Workbench.waitUntil(removed::answered, "removed message");
        assertTrue(confirm.text().contains("The original license file will not be deleted."), confirm.text());
        assertEquals("", Fixtures.state().preferences().licenseFilePath());
        // Removing the licence clears only the preference. The licence file itself is left on
        // disk.
        assertTrue(Files.exists(licence));
        Workbench.waitUntil(() -> rows(tree).get(1).contains("License not installed"), "licence removed row");
    }

    @Test
    void aboutShowsTheScannerValuesOrAnError() throws Exception {
        Fixtures.useStubs();
        Tree tree = configTree();

        Workbench.DialogAnswer about = Workbench.answer("OK");
        activate(tree, "About LorlaNia Code Scanner");
        Workbench.waitUntil(about::answered, "About dialog");
        // The first text of the About dialog is the product line that the scanner in the stubs
        // folder reports.
        assertEquals("LorlaNia Code Scanner (scanner-service stand-in)", about.texts().get(0));
        assertEquals(1 + 11 * 2 + 4, about.texts().size(), about.text());
        // No licence is selected by useStubs, so the About details show the licence as not
        // installed.
        assertTrue(about.text().contains("Not installed"), about.text());

        // A scanner service path that does not exist makes loading the About values fail, and an
        // error dialog appears instead.
        Fixtures.preferences().setValue("scannerServicePath", temp.resolve("missing").toString());
        Workbench.DialogAnswer error = Workbench.answer("OK");
        activate(tree, "About LorlaNia Code Scanner");
        Workbench.waitUntil(error::answered, "About error");
        assertTrue(error.text().contains("Unable to load About information"), error.text());
    }

    @Test
    void scanPromptsCheckJavaThenOpenGrepAndYesOpensPreferences() throws Exception {
        Fixtures.useStubs();
        // Both tools are broken here. Java is checked first, so only the Java prompt appears, and
        // answering Yes opens the preferences.
        Fixtures.preferences().setValue("javaPath", "/nonexistent/java");
        Fixtures.preferences().setValue("openGrepPath", "/nonexistent/opengrep");
        Object[] page = new Object[1];
        Workbench.DialogAnswer java = Workbench.answer("Yes");
        // The handler registers itself again whenever the shell that opens is not the preference
        // dialog. It keeps waiting until the preference dialog appears, records its page and
        // closes it.
        Consumer<Shell>[] closePreferences = new Consumer[1];
        closePreferences[0] = shell -> {
            if (shell.getData() instanceof PreferenceDialog dialog) {
                page[0] = dialog.getSelectedPage();
                dialog.close();
            } else {
                Workbench.onDialog(closePreferences[0]);
            }
        };
        Workbench.onDialog(closePreferences[0]);
        IProject project = Fixtures.project("prompted");
        Workbench.execute(CommandIds.SCAN_PROJECT, project);
        assertTrue(java.text().contains("Java configuration is not ready"), java.text());
        assertTrue(page[0] instanceof LorlaniaPreferencePage, String.valueOf(page[0]));

        // With Java usable again, the OpenGrep prompt is the one that appears. Answering No must
        // cancel the scan completely.
        Fixtures.preferences().setValue("javaPath", "");
        Workbench.DialogAnswer openGrep = Workbench.answer("No");
        Workbench.execute(CommandIds.SCAN_CURRENT_FILE, project.getFile("src/Crypto.java"));
        assertTrue(openGrep.text().contains("OpenGrep configuration is not ready"), openGrep.text());
        // The test waits for background jobs before it checks, so an empty snapshot list and a
        // missing reports folder show that no scan ran, not merely that none had finished yet.
        Fixtures.awaitIdle();
        assertTrue(Fixtures.snapshots(project).isEmpty());
        assertFalse(Files.exists(project.getLocation().toFile().toPath().resolve("reports")));
    }

    @Test
    void transformationHubShowsItsLabel() throws Exception {
        Workbench.page().showView(PluginIds.TRANSFORMATION_HUB_VIEW_ID);
        // The label is looked for anywhere in the workbench window, because the view's own
        // composite is not reachable here.
        List<String> labels = controls(Workbench.page().getWorkbenchWindow().getShell(), Label.class, new ArrayList<>())
                .stream().map(Label::getText).toList();
        assertTrue(labels.contains("Connection is not configured. Local scanner reports remain available."), labels.toString());
    }

    /** Shows the Config view, runs its Refresh action and waits for the checked rows. */
    private static Tree configTree() throws Exception {
        // Workbench.field reads the view's configuration field to reach its ConfigTree, which
        // exposes the Tree control the rows live in.
        Tree tree = ((ConfigTree) Workbench.field(configView(), "configuration")).control();
        refresh(configView());
        // The checks are finished once there are four rows and the summary row no longer says
        // Checking.
        Workbench.waitUntil(() -> rows(tree).size() == 4 && !rows(tree).get(0).contains("Checking"), "status rows");
        return tree;
    }

    private static IViewPart configView() throws Exception {
        return Workbench.page().showView(PluginIds.CONFIG_VIEW_ID);
    }

    private static void refresh(IViewPart view) {
        // Only menu items that wrap an action are looked at, and only the one labelled Refresh
        // Configuration is run. If no item matches, nothing happens.
        for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
            if (item instanceof ActionContributionItem action && "Refresh Configuration".equals(action.getAction().getText())) {
                action.getAction().run();
            }
        }
    }

    private static List<String> rows(Tree tree) {
        // Only top-level rows are read. Action rows sit one level below and are reached through
        // activate.
        return Arrays.stream(tree.getItems()).map(TreeItem::getText).toList();
    }

    private static void activate(Tree tree, String label) {
        for (TreeItem row : tree.getItems()) {
            // Each top row is expanded first so that its child items exist before they are
            // searched.
            row.setExpanded(true);
            for (TreeItem item : row.getItems()) {
                // The first child whose text starts with the label wins. It is selected and then
                // receives an Enter KeyDown, which is how the view runs the row's action.
                if (item.getText().startsWith(label)) {
                    tree.setSelection(item);
                    Event enter = new Event();
                    enter.keyCode = SWT.CR;
                    tree.notifyListeners(SWT.KeyDown, enter);
                    return;
                }
            }
        }
        // The message lists the top rows so a failure shows what the tree held.
        throw new AssertionError("No action " + label + " in " + rows(tree));
    }

    /**
     * Depth-first walk that adds the control itself before its children. The list therefore
     * follows getChildren order, and the index-based field filling in the preference test depends
     * on that order.
     */
    private static <T> List<T> controls(Control control, Class<T> type, List<T> found) {
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                controls(child, type, found);
            }
        }
        return found;
    }
}
