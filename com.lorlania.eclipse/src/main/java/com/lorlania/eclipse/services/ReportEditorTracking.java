/*
 * Sends the active editor's file path and 1-based line into a report page shown in an SWT Browser,
 * by running a script that dispatches an activeEditorLocationChanged message event in that page.
 * The constructor registers a post-selection listener and a part listener on the workbench page,
 * and both lead into publish. publish does nothing until reportReady is called, again after
 * reportLoading, and for good after close, so callers should call reportLoading when the page
 * starts loading and reportReady once it can handle messages. close removes both listeners from
 * the page.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.reports.ReportBridgeMessage;

import java.net.URI;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Publishes the active workbench editor location to an embedded report.
 */
public final class ReportEditorTracking implements AutoCloseable {

    private final IWorkbenchPage page;
    private final Browser browser;
    private final ISelectionListener selectionListener;
    private final IPartListener2 partListener;
    /**
     * ready stops scripts from running while the page is still loading; closed stops callbacks
     * already queued with asyncExec from publishing after close.
     */
    private boolean ready;
    private boolean closed;

    public ReportEditorTracking(IWorkbenchPage page, Browser browser) {
        this.page = page;
        this.browser = browser;
        this.selectionListener = (part, selection) -> {
            // Selections coming from views are ignored; only editor selections are published.
            if (part instanceof IEditorPart editor) {
                publish(editor, selection);
            }
        };
        this.partListener = new IPartListener2() {
            @Override
            public void partActivated(IWorkbenchPartReference partReference) {
                // getPart(false) does not restore a part that is not yet created; activating a
                // view publishes nothing.
                if (partReference.getPart(false) instanceof IEditorPart) {
                    publishActiveEditor();
                }
            }

            @Override
            public void partClosed(IWorkbenchPartReference partReference) {
                // getDisplay throws on a disposed widget, so the check comes before queuing; the
                // deferred call then reads the active editor after the workbench has finished
                // handling the close.
                if (!browser.isDisposed()) {
                    browser.getDisplay().asyncExec(ReportEditorTracking.this::publishActiveEditor);
                }
            }
        };
        page.addPostSelectionListener(selectionListener);
        page.addPartListener(partListener);
    }

    public void reportLoading() {
        ready = false;
    }

    public void reportReady() {
        ready = true;
        // Queued on the UI thread so the current location is sent as soon as the page is ready,
        // without waiting for the next selection change.
        browser.getDisplay().asyncExec(this::publishActiveEditor);
    }

    private void publishActiveEditor() {
        if (closed || browser.isDisposed()) {
            return;
        }
        IEditorPart editor = page.getActiveEditor();
        ISelection selection = editor == null || editor.getSite().getSelectionProvider() == null
            ? null
            : editor.getSite().getSelectionProvider().getSelection();
        publish(editor, selection);
    }

    private void publish(IEditorPart editor, ISelection selection) {
        if (!ready || closed || browser.isDisposed()) {
            return;
        }
        String file = editorFile(editor);
        int line = selection instanceof ITextSelection text
            ? text.getStartLine() + 1 : 1;
        // The file path is passed through ReportBridgeMessage.quote before going into the script;
        // line is an int and is inserted as is.
        browser.execute("window.dispatchEvent(new MessageEvent('message',{data:{type:"
            + "'activeEditorLocationChanged',file:" + ReportBridgeMessage.quote(file)
            + ",line:" + line + "}}));");
    }

    /**
     * Workspace files give their local OS path and editor inputs with a file: URI are converted to
     * a path; anything else, including a workspace file without a local location, gives "".
     */
    private String editorFile(IEditorPart editor) {
        if (editor == null) {
            return "";
        }
        if (editor.getEditorInput() instanceof IFileEditorInput file) {
            IPath location = file.getFile().getLocation();
            return location == null ? "" : location.toOSString();
        }
        if (editor.getEditorInput() instanceof IURIEditorInput input) {
            URI uri = input.getURI();
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return Path.of(uri).toString();
            }
        }
        return "";
    }

    @Override
    public void close() {
        // closed is set before the listeners are removed so callbacks queued earlier return at
        // once.
        closed = true;
        page.removePostSelectionListener(selectionListener);
        page.removePartListener(partListener);
    }
}
