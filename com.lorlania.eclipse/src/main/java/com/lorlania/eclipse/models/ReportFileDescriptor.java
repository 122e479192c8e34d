/*
 * Describes one report file for display: a label, a relative path string, a badge, the tab to open
 * first, and whether it counts as a review file. Like the other models it is immutable, with
 * paired record-style and bean accessors, named constructor properties, and equality over all five
 * fields.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.util.Objects;

public final class ReportFileDescriptor {
    private final String label;
    private final String relativePath;
    private final String badge;
    private final String initialTab;
    private final boolean reviewFile;

    /**
     * Keep these names in step with the constructor order, because bean tools bind the arguments
     * by position.
     */
    @ConstructorProperties({"label", "relativePath", "badge", "initialTab", "reviewFile"})
    public ReportFileDescriptor(String label, String relativePath, String badge, String initialTab, boolean reviewFile) {
        this.label = label;
        this.relativePath = relativePath;
        this.badge = badge;
        this.initialTab = initialTab;
        this.reviewFile = reviewFile;
    }

    public String label() {
        return label;
    }

    public String getLabel() {
        return label;
    }

    public String relativePath() {
        return relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String badge() {
        return badge;
    }

    public String getBadge() {
        return badge;
    }

    public String initialTab() {
        return initialTab;
    }

    public String getInitialTab() {
        return initialTab;
    }

    public boolean reviewFile() {
        return reviewFile;
    }

    /**
     * Uses the get prefix rather than is; bean introspection also accepts getX for boolean
     * properties, so the property is still named reviewFile.
     */
    public boolean getReviewFile() {
        return reviewFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ReportFileDescriptor descriptor = (ReportFileDescriptor) o;
            // All five fields must match, with the boolean compared directly and the strings
            // null-safely.
            return Objects.equals(label, descriptor.label) && Objects.equals(relativePath, descriptor.relativePath)
                    && Objects.equals(badge, descriptor.badge) && Objects.equals(initialTab, descriptor.initialTab)
                    && reviewFile == descriptor.reviewFile;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, relativePath, badge, initialTab, reviewFile);
    }

    @Override
    public String toString() {
        return "ReportFileDescriptor[label=" + label + ", relativePath=" + relativePath + ", badge=" + badge
                + ", initialTab=" + initialTab + ", reviewFile=" + reviewFile + "]";
    }
}
