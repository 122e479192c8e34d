/*
 * Lists the open workspace projects that have a local file-system location and turns each into an
 * EclipseProjectModel whose id is that location as a string. openProjects builds the list and
 * passes it through disambiguate, which appends the location to the third value whenever two or
 * more projects share a name. findById rebuilds the whole list on every call and matches on that
 * id, returning null when nothing matches.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.models.EclipseProjectModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class EclipseProjectService {

    public List<EclipseProjectModel> openProjects() {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        List<EclipseProjectModel> models = new ArrayList<>();

        for (IProject project : projects) {
            // Closed projects and projects whose getLocation is null are skipped, so the result
            // can hold fewer entries than the workspace has projects.
            if (!project.isOpen() || project.getLocation() == null) {
                continue;
            }
            // The location string doubles as the id, so two open projects always get different ids
            // even when their names match.
            Path location = project.getLocation().toFile().toPath();
            models.add(new EclipseProjectModel(
                location.toString(),
                project.getName(),
                project.getName(),
                location));
        }

        return disambiguate(models);
    }

    public EclipseProjectModel findById(String id) {
        return openProjects().stream()
            .filter(project -> project.id().equals(id))
            .findFirst()
            .orElse(null);
    }

    private List<EclipseProjectModel> disambiguate(List<EclipseProjectModel> projects) {
        return projects.stream()
            .map(project -> {
                // The count includes the project itself, so only a name seen at least twice is
                // changed; for example two projects named "core" at /a and /b get third values
                // "core - /a" and "core - /b", while their names stay "core".
                if (duplicateName(projects, project.name())) {
                    return new EclipseProjectModel(
                        project.id(),
                        project.name(),
                        project.name() + " - " + project.location(),
                        project.location());
                }
                return project;
            })
            .collect(Collectors.toList());
    }

    private boolean duplicateName(List<EclipseProjectModel> projects, String name) {
        // Counts matches across the whole list, so every project is compared against all the
        // others.
        return projects.stream()
            .filter(project -> project.name().equals(name))
            .count() > 1;
    }
}
