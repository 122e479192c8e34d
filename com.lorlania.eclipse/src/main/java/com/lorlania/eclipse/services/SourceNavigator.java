/*
 * Opens a source file in a workbench editor and selects a given line. openSource normalizes the
 * path text by removing a file: URI scheme and splitting off a trailing :line suffix, then queues
 * the rest for the UI thread. There the path is resolved against a project root or the open
 * projects and opened through the local file store. If the editor is a text editor, the target
 * line is then selected.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

public class SourceNavigator {
    public void openSource(String filePath, int line) {
        openSource(filePath, line, null);
    }

    public void openSource(String filePath, int line, Path projectRoot) {
        if (filePath == null || filePath.isBlank()) {
            return;
        }
        SourceTarget target = normalizeSourceTarget(filePath, line);
        // Editor work must run on the display thread, so calls from any thread are served by
        // queuing it; this method returns before the editor opens.
        Display.getDefault().asyncExec(() -> openOnUiThread(target.file(), target.line(), projectRoot));
    }

    private void openOnUiThread(String filePath, int line, Path projectRoot) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // With no active workbench window, for example while a dialog has the focus, there is no
        // page to open the editor in.
        if (window == null) {
            return;
        }
        try {
            IWorkbenchPage page = window.getActivePage();
            IEditorPart editor = IDE.openEditorOnFileStore(
                    page,
                    EFS.getLocalFileSystem().getStore(resolveFile(filePath, projectRoot).toURI()));
            revealLine(editor, line);
        } catch (PartInitException ex) {
            // Opening the editor is best effort.
        }
    }

    /**
     * Lookup order: an absolute path, or any path when no root is given, is used as is. Otherwise
     * the file relative to the root is used if it exists, then the first open project that
     * contains the file. As a last resort the root-relative path is returned even though it does
     * not exist.
     */
    private File resolveFile(String filePath, Path projectRoot) {
        File file = new File(filePath);
        if (file.isAbsolute() || projectRoot == null) {
            return file;
        }
        File projectRootFile = projectRoot.resolve(filePath).normalize().toFile();
        if (projectRootFile.exists()) {
            return projectRootFile;
        }
        for (EclipseProjectModel project : Activator.getDefault().state().projects().openProjects()) {
            File candidate = project.location().resolve(filePath).normalize().toFile();
            if (candidate.exists()) {
                return candidate;
            }
        }
        return projectRootFile;
    }

    private SourceTarget normalizeSourceTarget(String filePath, int line) {
        String normalized = stripFileUri(filePath.trim());
        SourceTarget splitTarget = splitTrailingLine(normalized);
        int resolvedLine = line > 1 ? line : splitTarget.line();
        return new SourceTarget(splitTarget.file(), Math.max(resolvedLine, 1));
    }

    private String stripFileUri(String filePath) {
        if (!filePath.toLowerCase(Locale.ROOT).startsWith("file:")) {
            return filePath;
        }
        try {
            // A malformed URI falls back to the raw text rather than failing.
            return Path.of(URI.create(filePath)).toString();
        } catch (IllegalArgumentException ex) {
            return filePath;
        }
    }

    private SourceTarget splitTrailingLine(String filePath) {
        // The greedy first group makes only the final colon-and-digits split: "C:\src\A.java:12"
        // gives C:\src\A.java and 12, while a drive colon alone does not match.
        Matcher matcher = Pattern.compile("^(.+):(\\d+)$").matcher(filePath);
        if (!matcher.matches()) {
            return new SourceTarget(filePath, 1);
        }
        return new SourceTarget(matcher.group(1), parseLine(matcher.group(2)));
    }

    private int parseLine(String lineText) {
        try {
            return Integer.parseInt(lineText);
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    private void revealLine(IEditorPart editor, int line) {
        if (editor instanceof ITextEditor textEditor) {
            IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
            try {
                // Document lines are zero-based. A line past the end throws BadLocationException,
                // which puts the selection at the start of the file.
                int offset = document.getLineOffset(Math.max(line - 1, 0));
                // One character is left out of the selection, which is the delimiter on lines that
                // end with one; an empty final line clamps to length 0.
                int length = Math.max(document.getLineLength(Math.max(line - 1, 0)) - 1, 0);
                textEditor.selectAndReveal(offset, length);
            } catch (BadLocationException ex) {
                textEditor.selectAndReveal(0, 0);
            }
        }
    }

    private static final class SourceTarget {
        private final String file;
        private final int line;

        private SourceTarget(String file, int line) {
            this.file = file;
            this.line = line;
        }

        private String file() {
            return file;
        }

        private int line() {
            return line;
        }
    }
}
