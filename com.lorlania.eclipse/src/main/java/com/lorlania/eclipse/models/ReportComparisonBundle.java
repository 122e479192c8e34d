/*
 * Pairs a baseline report bundle with a current one as an immutable value, with record-style and
 * bean accessors for both sides.
 */
package com.lorlania.eclipse.models;

import java.beans.ConstructorProperties;
import java.util.Objects;

public final class ReportComparisonBundle {
    private final ReportBundle baseline;
    private final ReportBundle current;

    @ConstructorProperties({"baseline", "current"})
    public ReportComparisonBundle(ReportBundle baseline, ReportBundle current) {
        // Either side may be null, since nothing here checks.
        this.baseline = baseline;
        this.current = current;
    }

    public ReportBundle baseline() {
        return baseline;
    }

    public ReportBundle getBaseline() {
        return baseline;
    }

    public ReportBundle current() {
        return current;
    }

    public ReportBundle getCurrent() {
        return current;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ReportComparisonBundle bundle = (ReportComparisonBundle) o;
            // Equality is deep because it defers to ReportBundle.equals, so two comparisons match
            // only when every report field on both sides matches; swapping baseline and current
            // gives an unequal value.
            return Objects.equals(baseline, bundle.baseline) && Objects.equals(current, bundle.current);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseline, current);
    }

    @Override
    public String toString() {
        return "ReportComparisonBundle[baseline=" + baseline + ", current=" + current + "]";
    }
}
