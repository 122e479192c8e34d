package com.lorlania.eclipse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Test helper: runs commands as the workbench does, waits on conditions and answers dialogs.
 */
public final class Workbench {
    private Workbench() {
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
        IEvaluationContext context = handlers.createContextSnapshot(true);
        ISelection selection = selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
        return handlers.executeCommandInContext(new ParameterizedCommand(command, null), null, context);
    }

    public static void waitUntil(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            if (!display().readAndDispatch()) {
                display().timerExec(20, () -> { });
                display().sleep();
            }
        }
    }

    /** Processes pending UI events. */
    public static void flush() {
        while (display().readAndDispatch()) {
            // drain
        }
    }

    /**
     * Answers the next dialog that shows a button with this label by pressing it. The dialog's
     * texts are kept in texts().
     */
    public static DialogAnswer answer(String button) {
        DialogAnswer answer = new DialogAnswer(button);
        display().timerExec(50, answer);
        return answer;
    }

    public static final class DialogAnswer implements Runnable {
        private final String button;
        private final List<String> texts = new ArrayList<>();
        private boolean answered;
        private boolean cancelled;

        private DialogAnswer(String button) {
            this.button = button;
        }

        @Override
        public void run() {
            if (cancelled || answered) {
                return;
            }
            for (Shell shell : display().getShells()) {
                Button target = shell.isVisible() ? find(shell, button) : null;
                if (target != null) {
                    answered = true;
                    collect(shell, texts);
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

        public String text() {
            return String.join("\n", texts);
        }

        public void cancel() {
            cancelled = true;
        }

        private static Button find(Composite parent, String label) {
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
