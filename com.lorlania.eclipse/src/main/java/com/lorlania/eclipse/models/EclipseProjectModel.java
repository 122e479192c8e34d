/*
 * An immutable value for one workspace project. @ConstructorProperties names the constructor
 * parameters so that bean tools can build it by property name.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.nio.file.Path;

/**
 * One open workspace project: its id (the absolute location), name, display label and location.
 */
public record EclipseProjectModel(String id, String name, String label, Path location) {

  @ConstructorProperties({"id", "name", "label", "location"})
  public EclipseProjectModel {}
}
