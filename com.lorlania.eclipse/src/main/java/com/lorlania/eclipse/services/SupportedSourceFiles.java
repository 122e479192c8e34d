/*
 * Decides whether a path names a source file the plugin handles by matching the end of its file
 * name, case-insensitively, against a fixed set of extensions.
 */
package com.lorlania.eclipse.services;

import java.nio.file.Path;
import java.util.Set;

public final class SupportedSourceFiles {
  private static final Set<String> EXTENSIONS = Set.of(".java", ".py", ".go", ".c", ".cpp", ".cs", ".js", ".ts");

  private SupportedSourceFiles() {
  }

  public static boolean isSupported(Path file) {
    String name = file.getFileName().toString().toLowerCase();
    return EXTENSIONS.stream().anyMatch(name::endsWith);
  }
}
