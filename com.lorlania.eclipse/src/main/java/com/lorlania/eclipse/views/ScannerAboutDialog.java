/*
 * Modal about dialog that shows product, license, entitlement and activation details from a
 * ScannerAboutInfo. The details appear as titled sections of caption and value rows.
 * createDialogArea stacks the four sections in a single column through section. The shell title is
 * the product name, and the button bar holds only an OK button.
 */
package com.lorlania.eclipse.views;

import com.lorlania.eclipse.models.ScannerAboutInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class ScannerAboutDialog extends Dialog {
    private final ScannerAboutInfo about;

    public ScannerAboutDialog(Shell parentShell, ScannerAboutInfo about) {
        super(parentShell);
        this.about = about;
    }

    @Override
    protected int getShellStyle() {
        // APPLICATION_MODAL is added to the inherited style, so the dialog blocks input to the
        // application's other windows while it is open.
        return super.getShellStyle() | SWT.APPLICATION_MODAL;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(about.productName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The inherited dialog area is reused and given a one-column grid, so the sections stack
        // vertically and fill the available space.
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section(composite, "PRODUCT", new String[][] {
                { "Version", about.version() },
                { "Build", about.build() },
                { "Release validity", about.releaseValidity() }
        });
        section(composite, "LICENSE", new String[][] {
                { "Status", about.licenseStatus() },
                { "License ID", about.licenseId() }
        });
        section(composite, "ENTITLEMENT", new String[][] {
                { "License valid until", about.licenseValidUntil() },
                { "Trial period", about.trialPeriod() },
                { "Repository usage", about.repositoryUsage() },
                { "Eligible file usage", about.eligibleFileUsage() }
        });
        section(composite, "ACTIVATION", new String[][] {
                { "Activation window", about.activationWindow() },
                { "Activated on", about.activatedOn() }
        });
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK is created, as the default button, so the dialog has no cancel button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    /**
     * Each row is a pair, with row[0] as the caption and row[1] as the value. SWT Label.setText
     * rejects null, so every value taken from ScannerAboutInfo must be non-null.
     */
    private void section(Composite parent, String title, String[][] rows) {
        Label heading = new Label(parent, SWT.NONE);
        heading.setText(title);
        heading.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        heading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite table = new Composite(parent, SWT.NONE);
        // Two columns place each caption beside its value.
        table.setLayout(new GridLayout(2, false));
        table.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        for (String[] row : rows) {
            Label label = new Label(table, SWT.NONE);
            label.setText(row[0]);
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            // SWT.WRAP together with a horizontally grabbing fill lets long values wrap instead of
            // widening the dialog.
            Label value = new Label(table, SWT.WRAP);
            value.setText(row[1]);
            value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }
}
