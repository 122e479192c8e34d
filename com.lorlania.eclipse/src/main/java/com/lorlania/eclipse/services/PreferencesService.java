/*
 * Reads and writes the plugin's settings in the Activator's preference store under fixed keys.
 * Every access goes through store(), which first registers defaults for the history limit and the
 * report-overwrite mode. Setters trim their input and store null as an empty string, and string
 * keys without a registered default read as "" when unset.
 */
package com.lorlania.eclipse.services;

import com.lorlania.eclipse.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

public class PreferencesService {

    private static final String SCANNER_SERVICE_PATH = "scannerServicePath";
    private static final String LANGUAGE = "language";
    private static final String HISTORY_LIMIT = "historyLimit";
    private static final String OVERWRITE_REPORTS = "overwriteExistingReports";
    private static final String LICENSE_FILE_PATH = "licenseFilePath";
    private static final String JAVA_PATH = "javaPath";
    private static final String OPENGREP_PATH = "openGrepPath";

    public String scannerServicePath() {
        return store().getString(SCANNER_SERVICE_PATH);
    }

    public String language() {
        return store().getString(LANGUAGE);
    }

    public String licenseFilePath() {
        return store().getString(LICENSE_FILE_PATH);
    }

    public String javaPath() {
        return store().getString(JAVA_PATH);
    }

    public String openGrepPath() {
        return store().getString(OPENGREP_PATH);
    }

    public int historyLimit() {
        int limit = store().getInt(HISTORY_LIMIT);
        // A zero or negative stored limit reads as 20, so a user entry of 0 behaves like the
        // default.
        return limit <= 0 ? 20 : limit;
    }

    public boolean alwaysOverwriteReports() {
        // Only the exact value "alwaysOverwrite" returns true; the default "ask" and any other
        // value return false.
        return "alwaysOverwrite".equals(store().getString(OVERWRITE_REPORTS));
    }

    public void setScannerServicePath(String path) {
        store().setValue(SCANNER_SERVICE_PATH, path == null ? "" : path.trim());
    }

    public void setLicenseFilePath(String path) {
        store().setValue(LICENSE_FILE_PATH, path == null ? "" : path.trim());
    }

    public void setJavaPath(String path) {
        store().setValue(JAVA_PATH, path == null ? "" : path.trim());
    }

    public void setOpenGrepPath(String path) {
        store().setValue(OPENGREP_PATH, path == null ? "" : path.trim());
    }

    private IPreferenceStore store() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // setDefault changes only the fallback and leaves a value the user stored untouched, so
        // running it on every access is idempotent.
        store.setDefault(HISTORY_LIMIT, 20);
        store.setDefault(OVERWRITE_REPORTS, "ask");
        return store;
    }
}
