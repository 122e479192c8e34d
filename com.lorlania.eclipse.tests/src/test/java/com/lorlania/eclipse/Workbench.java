/*
 * Drives the running workbench from tests on the UI thread: it executes commands with a chosen
 * selection, reads page state from embedded browsers, posts real pointer and key events, reads the
 * clipboard and answers dialogs. Anything that must act while a command blocks in a modal dialog
 * is a poller scheduled with Display.timerExec that rearms itself every 50 ms until its target
 * appears. waitUntil spins the event loop, so these pollers and the UI keep running while a test
 * waits. Each poller keeps the generation value from its creation and quits once reset has raised
 * it, so a poller a test left behind never acts on a later test's dialogs.
 */
package com.lorlania.eclipse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Test helper: runs commands as the workbench does, waits on conditions and answers dialogs.
 */
public final class Workbench {
    /** Raised by reset(), so pollers a finished test left stop. */
    private static int generation;

    private Workbench() {
    }

    /** Stops every dialog poller that is still waiting. */
    public static void reset() {
        generation++;
    }

    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    public static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /** Executes a command through the handler service with the given current selection. */
    public static Object execute(String commandId, Object selected) throws Exception {
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = commands.getCommand(commandId);
        // The snapshot copies the current evaluation state, selection included, and the selection
        // is then replaced so handlers see the test's chosen object.
        IEvaluationContext context = handlers.createContextSnapshot(true);
        // A null argument gives an empty selection, for commands that need none.
        ISelection selection = selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
        // Runs the handler that the workbench would pick for this context, with no command
        // parameters, and returns its result.
        return handlers.executeCommandInContext(new ParameterizedCommand(command, null), null, context);
    }

    /** The embedded browser of the Report or Comparison view. */
    public static Browser browser(IViewPart view) throws Exception {
        // Reads a private field by reflection, so both views must keep their browser in a field
        // named exactly browser.
        return (Browser) field(view, "browser");
    }

    /** Waits until the view's page answers the script with a text holding the expected one. */
    public static String pageText(IViewPart view, String script, String expected) throws Exception {
        Browser browser = browser(view);
        // A one-element array lets the polling lambda keep the last text it saw, for the timeout
        // message.
        String[] result = { "" };
        try {
            waitUntil(() -> {
                // The script runs as a function body in the page. An error, such as querying an
                // element that is not rendered yet, yields an empty string so polling just
                // continues; null also becomes empty.
                Object value = browser.evaluate("try { return String(" + script + "); } catch (e) { return ''; }");
                result[0] = value == null ? "" : value.toString();
                return result[0].contains(expected);
            }, "page to show " + expected);
        } catch (AssertionError timeout) {
            // Adds what the page last showed, e.g. "Timed out waiting for page to show 2, it
            // shows: 1".
            throw new AssertionError(timeout.getMessage() + ", it shows: " + result[0]);
        }
        return result[0];
    }

    /** Runs the action on the next dialog that opens, inside its event loop. */
    public static void onDialog(Consumer<Shell> action) {
        Runnable[] poll = new Runnable[1];
        int created = generation;
        poll[0] = () -> {
            if (created != generation) {
                return;
            }
            for (Shell shell : display().getShells()) {
                // Any visible shell other than the main window counts as the dialog; the first one
                // found goes to the action, and polling stops.
                if (shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && shell.isVisible()) {
                    action.accept(shell);
                    return;
                }
            }
            // Nothing has shown yet, so it looks again in 50 ms.
            display().timerExec(50, poll[0]);
        };
        display().timerExec(50, poll[0]);
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Shows the control's context menu and selects the item with this label. */
    public static void menu(Control control, String label) {
        Menu menu = control.getMenu();
        // Sending Show first lets the menu's listeners update their items, as they would before a
        // real menu opens.
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            // Mnemonic ampersands are stripped, so labels match as the user reads them.
            if (label.equals(item.getText().replace("&", ""))) {
                item.notifyListeners(SWT.Selection, new Event());
                // Hide follows the selection, which ends the menu cycle as a real menu would.
                menu.notifyListeners(SWT.Hide, new Event());
                return;
            }
        }
        throw new AssertionError("No menu item " + label);
    }

    /**
     * Moves the pointer onto the page element that the script names and, once the page shows it
     * under the pointer, right-clicks it, through the X server, as a user's mouse does.
     */
    public static void rightClick(Browser browser, String element) {
        // Evaluates to the centre of the element's box in page coordinates; e.g. a row at left 0,
        // width 200, top 40 and height 20 gives (100, 50), which toDisplay then turns into screen
        // coordinates.
        Object[] box = (Object[]) browser.evaluate("var r = " + element + ".getBoundingClientRect(); return [r.left + r.width / 2, r.top + r.height / 2];");
        Point point = browser.toDisplay(((Number) box[0]).intValue(), ((Number) box[1]).intValue());
        Event move = new Event();
        move.type = SWT.MouseMove;
        move.x = point.x;
        move.y = point.y;
        // display.post puts the event into the system input queue, so the browser receives it as
        // real pointer motion.
        display().post(move);
        // Waits until the page itself reports the element under the pointer, so the press that
        // follows goes to this element.
        waitUntil(() -> Boolean.TRUE.equals(browser.evaluate("return " + element + ".matches(':hover');")), "the pointer on the element");
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event click = new Event();
            click.type = type;
            // Button 3 is the right button, which opens the context menu.
            click.button = 3;
            display().post(click);
        }
    }

    /**
     * Types the path and Return into the name field of the native save dialog that opens next
     * (GTK's, which SWT cannot reach), through the X server, once the dialog is the active window.
     * GTK's open dialog completes what is typed, so it is not driven this way.
     */
    public static void typeIntoNativeSaveDialog(String path) {
        Runnable[] poll = new Runnable[1];
        int created = generation;
        poll[0] = () -> {
            if (created != generation) {
                return;
            }
            // Keys posted before the dialog holds the focus would go to another window, so polling
            // continues until it does.
            if (!nativeDialogHasFocus()) {
                display().timerExec(50, poll[0]);
                return;
            }
            // Ctrl+A first selects whatever name the dialog proposes, so the typed path replaces
            // it.
            key(SWT.CTRL, (char) 0, true);
            key(0, 'a', true);
            key(0, 'a', false);
            key(SWT.CTRL, (char) 0, false);
            for (char character : path.toCharArray()) {
                key(0, character, true);
                key(0, character, false);
            }
            // Return confirms the dialog with the typed path.
            key(SWT.CR, (char) 0, true);
            key(SWT.CR, (char) 0, false);
        };
        display().timerExec(50, poll[0]);
    }

    /**
     * Whether GTK's file chooser is showing as the active window with a focused field, so that keys
     * posted now reach it. Without a window manager nobody hands the new dialog the focus, so it is
     * focused here as a window manager would.
     */
    private static boolean nativeDialogHasFocus() {
        // gtk_window_list_toplevels returns a new list that the caller frees, which is what the
        // finally block does.
        long windows = GTK.gtk_window_list_toplevels();
        try {
            for (int index = 0; index < OS.g_list_length(windows); index++) {
                long window = OS.g_list_nth_data(windows, index);
                // Only mapped file-chooser windows are considered.
                if (!"GtkFileChooserDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))
                        || !GTK.gtk_widget_get_mapped(window)) {
                    continue;
                }
                if (GTK.gtk_window_is_active(window) && GTK.gtk_window_get_focus(window) != 0) {
                    return true;
                }
                // Asks for the focus and reports false, so the next poll 50 ms later sees whether
                // the focus arrived.
                GDK.gdk_window_focus(GTK3.gtk_widget_get_window(window), GDK.GDK_CURRENT_TIME);
            }
            return false;
        } finally {
            OS.g_list_free(windows);
        }
    }

    private static void key(int keyCode, char character, boolean down) {
        Event event = new Event();
        // Each key is a separate down and up event; keyCode carries special keys such as Ctrl and
        // Return, and character carries typed text.
        event.type = down ? SWT.KeyDown : SWT.KeyUp;
        event.keyCode = keyCode;
        event.character = character;
        display().post(event);
    }

    public static String clipboard() {
        // A clipboard is opened and disposed on every call, and no text content reads as an empty
        // string.
        Clipboard clipboard = new Clipboard(display());
        try {
            Object text = clipboard.getContents(TextTransfer.getInstance());
            return text == null ? "" : text.toString();
        } finally {
            clipboard.dispose();
        }
    }

    public static void waitUntil(BooleanSupplier condition, String what) {
        // Every wait is capped at 60 seconds.
        long deadline = System.currentTimeMillis() + 60_000;
        // A dialog nobody answers would block this loop: it is closed when the time is up.
        Runnable closeDialogs = () -> {
            for (Shell shell : display().getShells()) {
                if (shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && shell.isVisible()) {
                    shell.close();
                }
            }
        };
        display().timerExec(60_000, closeDialogs);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // When no event is pending, a 20 ms timer makes sure sleep wakes up, so the condition
            // is checked again even if no UI event arrives.
            if (!display().readAndDispatch()) {
                display().timerExec(20, () -> { });
                display().sleep();
            }
        }
        // A delay of -1 cancels the closing timer, so it cannot close a dialog from a later wait
        // or test.
        display().timerExec(-1, closeDialogs);
    }

    /** Processes pending UI events. */
    public static void flush() {
        // readAndDispatch returns false once the queue is empty.
        while (display().readAndDispatch()) {
            // drain
        }
    }

    /**
     * Answers the next dialog that shows a button with this label by pressing it. The dialog's
     * texts are kept in texts().
     */
    public static DialogAnswer answer(String button) {
        return answer(button, null);
    }

    /** Answers the next such dialog once the earlier answer has been given. */
    public static DialogAnswer answer(String button, DialogAnswer after) {
        DialogAnswer answer = new DialogAnswer(button, after);
        // The answer runs as a 50 ms timer and reschedules itself until its button shows up.
        display().timerExec(50, answer);
        return answer;
    }

    public static final class DialogAnswer implements Runnable {
        private final String button;
        private final DialogAnswer after;
        /**
         * Taken at construction, like the generation copy the other pollers keep.
         */
        private final int created = generation;
        /**
         * Filled once the dialog is found, with its title first and then every non-blank label in
         * the order found.
         */
        private final List<String> texts = new ArrayList<>();
        private boolean answered;

        private DialogAnswer(String button, DialogAnswer after) {
            this.button = button;
            this.after = after;
        }

        @Override
        public void run() {
            // An answer that is stale or already given does nothing.
            if (created != generation || answered) {
                return;
            }
            // A chained answer waits until the earlier one has pressed its button, so two dialogs
            // opened one after another are answered in order.
            if (after != null && !after.answered) {
                display().timerExec(50, this);
                return;
            }
            for (Shell shell : display().getShells()) {
                // Every visible shell, the main window included, is searched depth first for a
                // button with this label.
                Button target = shell.isVisible() ? find(shell, button) : null;
                if (target != null) {
                    // The flag and the texts are set before the press, because the press may close
                    // this shell or run code that checks answered.
                    answered = true;
                    collect(shell, texts);
                    // The title goes in front of the labels collected just before.
                    texts.add(0, shell.getText());
                    target.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
            display().timerExec(50, this);
        }

        public boolean answered() {
            return answered;
        }

        public List<String> texts() {
            return texts;
        }

        /** Presses the button with this label in the shell. */
        public static void press(Shell shell, String label) {
            // If no such button exists, find returns null and this call throws a
            // NullPointerException.
            find(shell, label).notifyListeners(SWT.Selection, new Event());
        }

        public String text() {
            // Joins the title and labels line by line, so tests can search the whole dialog text
            // with contains.
            return String.join("\n", texts);
        }

        private static Button find(Composite parent, String label) {
            // Depth-first search in child order, where the first button whose label matches with
            // ampersands stripped wins.
            for (Control child : parent.getChildren()) {
                if (child instanceof Button candidate && label.equals(candidate.getText().replace("&", ""))) {
                    return candidate;
                }
                if (child instanceof Composite composite) {
                    Button found = find(composite, label);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static void collect(Composite parent, List<String> texts) {
            for (Control child : parent.getChildren()) {
                // Blank labels are skipped, so only visible text is collected.
                if (child instanceof Label label && !label.getText().isBlank()) {
                    texts.add(label.getText());
                }
                if (child instanceof Composite composite) {
                    collect(composite, texts);
                }
            }
        }
    }
}
