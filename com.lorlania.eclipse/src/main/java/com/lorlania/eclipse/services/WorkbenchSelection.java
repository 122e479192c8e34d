/*
 * Maps the workbench selection to a project model or a supported source file. A selection passed
 * to the constructor replaces the active window's selection. Either way only the first element of
 * a structured selection is used, taken directly if it is a resource or otherwise through its
 * adapter.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.models.EclipseProjectModel;

import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class WorkbenchSelection {
  private final ISelection explicitSelection;

  public WorkbenchSelection() {
    this(null);
  }

  public WorkbenchSelection(ISelection explicitSelection) {
    this.explicitSelection = explicitSelection;
  }

  public EclipseProjectModel selectedProject() {
    IResource resource = selectedResource();
    if (resource != null) {
      IProject project = resource.getProject();
      if (project != null && project.getLocation() != null) {
        // Project models are looked up by the project's file-system location string, and that
        // lookup's result is returned as is. The first-open-project fallback below applies only
        // when no resource, or no project with a location, is selected.
        return Activator.getDefault().state().projects()
            .findById(project.getLocation().toFile().toPath().toString());
      }
    }
    return Activator.getDefault().state().projects().openProjects().stream().findFirst().orElse(null);
  }

  public Path selectedSourceFile() {
    IResource resource = selectedResource();
    // Folders, projects and files without a file-system location give null.
    if (!(resource instanceof IFile file) || file.getLocation() == null) {
      return null;
    }

    Path path = file.getLocation().toFile().toPath();
    return SupportedSourceFiles.isSupported(path) ? path : null;
  }

  private IResource selectedResource() {
    ISelection selection = explicitSelection != null ? explicitSelection : activeWorkbenchSelection();
    if (!(selection instanceof IStructuredSelection structuredSelection)) {
      return null;
    }

    Object element = structuredSelection.getFirstElement();
    if (element instanceof IResource resource) {
      return resource;
    }
    if (element instanceof IAdaptable adaptable) {
      // Elements that are not resources reach one only through getAdapter, which may yield null.
      return adaptable.getAdapter(IResource.class);
    }
    return null;
  }

  private ISelection activeWorkbenchSelection() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // getActiveWorkbenchWindow also returns null when called off the UI thread.
    if (window == null) {
      return null;
    }
    return window.getSelectionService().getSelection();
  }
}
