/*
 * Immutable pair of an availability flag and a detail string, both set once in the constructor,
 * with no bean getters, equality or null checks.
 */
package com.lorlania.eclipse.models;

public final class PrerequisiteStatus {
    private final boolean available;
    private final String detail;

    public PrerequisiteStatus(boolean available, String detail) {
        this.available = available;
        this.detail = detail;
    }

    public boolean available() {
        return available;
    }

    public String detail() {
        return detail;
    }
}
