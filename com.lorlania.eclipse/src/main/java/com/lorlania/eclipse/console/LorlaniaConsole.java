/*
 * Wraps one Eclipse message console: the constructor registers it with the console manager, show
 * brings it forward, line and text append output, clear empties it, and close unregisters it.
 */
package com.lorlania.eclipse.console;

import java.io.IOException;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class LorlaniaConsole {
    private final MessageConsole console = new MessageConsole("LorlaNia Scanner", null);

    public LorlaniaConsole() {
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{console});
    }

    public void show() {
        ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
    }

    /**
     * Each write opens and closes its own stream. The method is synchronized, so concurrent
     * writers on this instance go out one call at a time, and an IOException on close is dropped.
     */
    public synchronized void line(String text) {
        try (MessageConsoleStream stream = console.newMessageStream()) {
            stream.println(text);
        } catch (IOException ignored) {
        }
    }

    public synchronized void text(String value) {
        try (MessageConsoleStream stream = console.newMessageStream()) {
            stream.print(value);
        } catch (IOException ignored) {
        }
    }

    public void clear() {
        console.clearConsole();
    }

    public void close() {
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{console});
    }
}
