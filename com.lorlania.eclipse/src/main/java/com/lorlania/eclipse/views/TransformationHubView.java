/*
 * An Eclipse workbench view that shows one fixed, wrapping status message and keeps no state.
 */
package com.lorlania.eclipse.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class TransformationHubView extends ViewPart {
  @Override
  public void createPartControl(Composite parent) {
    // SWT.WRAP lets the long message break across lines to fit the view's width.
    Label status = new Label(parent, SWT.WRAP);
    status.setText("Connection is not configured. Local scanner reports remain available.");
  }

  @Override
  public void setFocus() {
  }
}
