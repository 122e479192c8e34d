/*
 * Shared setup and cleanup for the plug-in tests. It creates workspace projects with crypto calls
 * in four languages, writes scan folders in the layout the plug-in reads, points the preferences
 * at the stubs folder, waits for jobs and UI work, and brings the workbench back to a clean state.
 * The static initializer registers a desktop handler for folders when the class first loads, so
 * the folder that a reveal action hands to the system can be read back from a file. All state
 * lives in the workbench, the workspace and the plug-in's Activator, so reset must run between
 * tests.
 */
package com.lorlania.eclipse;

import com.lorlania.eclipse.models.EclipseProjectModel;
import com.lorlania.eclipse.models.ScanSnapshot;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Test helper: workspace projects with crypto calls, preferences pointed at stubs/, and a clean
 * state between tests.
 */
public final class Fixtures {
    public static final String JAVA_SOURCE = "import java.security.*;\n"
            + "class Crypto {\n"
            + "  void run(String algorithm) throws Exception {\n"
            + "    MessageDigest.getInstance(\"MD5\");\n"
            + "    KeyPairGenerator.getInstance(\"RSA\");\n"
            + "    javax.crypto.Cipher.getInstance(algorithm);\n"
            + "  }\n"
            + "}\n";

    static {
        // A failure is rethrown unchecked, so loading the class fails and every test that uses
        // Fixtures errors instead of running without the recorder.
        try {
            registerRevealRecorder();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private Fixtures() {
    }

    /** The file the folder application writes the folder it was handed into. */
    public static Path revealRecord() {
        // XDG_DATA_HOME must be set. Path.of throws on a null value.
        return Path.of(System.getenv("XDG_DATA_HOME")).resolve("revealed.txt");
    }

    /**
     * Registers, in this run's own XDG folders, a desktop application for folders that records the
     * folder it is given. Done before the first system lookup, which keeps what it found.
     */
    private static void registerRevealRecorder() throws Exception {
        Path data = Path.of(System.getenv("XDG_DATA_HOME"));
        // The script writes its first argument, the folder it was handed, into the record file.
        Path script = script(Files.createDirectories(data), "reveal.sh", "echo \"$1\" > " + revealRecord());
        // Through %f the desktop entry passes the folder to the script, and the MIME type links
        // the entry to directories.
        Files.writeString(Files.createDirectories(data.resolve("applications")).resolve("lorlania-reveal.desktop"),
                "[Desktop Entry]\nType=Application\nName=Reveal\nExec=" + script + " %f\nMimeType=inode/directory;\n");
        // Naming the entry as the default for inode/directory in this run's own mimeapps.list
        // means that opening a folder runs the recorder.
        Files.writeString(Files.createDirectories(Path.of(System.getenv("XDG_CONFIG_HOME"))).resolve("mimeapps.list"),
                "[Default Applications]\ninode/directory=lorlania-reveal.desktop\n");
    }

    public static Path stubs() {
        // The path is made absolute and normalized so it matches, as a string, the paths that the
        // plug-in stores and builds commands from.
        return Path.of(System.getProperty("lorlania.stubs")).toAbsolutePath().normalize();
    }

    public static LorlaniaPluginState state() {
        return Activator.getDefault().state();
    }

    public static IPreferenceStore preferences() {
        return Activator.getDefault().getPreferenceStore();
    }

    /** Points the plug-in at the stand-ins, with no licence selected. */
    public static void useStubs() {
        preferences().setValue("scannerServicePath", stubs().resolve("scanner-service").toString());
        preferences().setValue("openGrepPath", stubs().resolve("opengrep").resolve("opengrep").toString());
        // Clearing the licence path leaves every test that calls this method starting with no
        // licence.
        preferences().setValue("licenseFilePath", "");
    }

    /** Creates an open project with a Java, Python, Go and JavaScript source holding crypto calls. */
    public static IProject project(String name) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // create fails for a project that already exists, so each name can be used only once
        // between resets; reset deletes all projects.
        project.create(null);
        project.open(null);
        file(project, "src/Crypto.java", JAVA_SOURCE);
        file(project, "tools/digest.py", "import hashlib\n\nhashlib.sha1(b'data')\n");
        file(project, "cmd/sum.go", "package main\n\nimport \"crypto/md5\"\n\nfunc main() { md5.New() }\n");
        file(project, "web/hash.js", "const crypto = require('crypto');\ncrypto.createHash('sha256');\n");
        return project;
    }

    public static IFile file(IProject project, String path, String content) throws Exception {
        IFile file = project.getFile(path);
        // Only the direct parent folder is created, so a path needs at most one missing folder
        // level.
        if (file.getParent() instanceof IFolder folder && !folder.exists()) {
            folder.create(true, true, null);
        }
        if (file.exists()) {
            // An existing file is overwritten with force on and no local history kept.
            file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
        } else {
            file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return file;
    }

    public static EclipseProjectModel model(IProject project) {
        // Projects are looked up by their file-system location string, not by name.
        return state().projects().findById(project.getLocation().toFile().toPath().toString());
    }

    public static List<ScanSnapshot> snapshots(IProject project) {
        return state().snapshots().all().stream()
                .filter(snapshot -> snapshot.projectName().equals(project.getName())).toList();
    }

    /** Writes a scan folder in the plug-in's layout with one function per line given. */
    public static Path reportFolder(IProject project, String scanId, String file, int... lines) throws Exception {
        Path folder = project.getLocation().toFile().toPath().resolve("reports/lorlania/scans").resolve(scanId);
        Files.createDirectories(folder);
        StringBuilder functions = new StringBuilder("{\"functions\":[");
        for (int index = 0; index < lines.length; index++) {
            functions.append(index == 0 ? "" : ",").append("{\"findingId\":\"f").append(lines[index])
                    .append("\",\"ruleId\":\"java-message-digest\",\"file\":\"").append(file).append("\",\"line\":")
                    .append(lines[index]).append(",\"unifiedOperation\":\"Hash\",\"level\":\"HIGH\",")
                    .append("\"status\":\"SOURCE_LEVEL_VIOLATION\",\"displayLabel\":\"Source Level Violation\",")
                    .append("\"confidence\":\"HIGH\"}");
        }
        Files.writeString(folder.resolve("crypto-functions.json"), functions.append("]}").toString());
        // Each folder gets one Hash group and no assessments, which is why the Reports view shows
        // "1 groups" for it.
        Files.writeString(folder.resolve("operation-groups.json"), "{\"groups\":[{\"operation\":\"Hash\"}]}");
        Files.writeString(folder.resolve("crypto-finding-assessment.json"), "{\"assessments\":[]}");
        // Refreshing the project lets the workspace see files that were written straight to disk.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return folder;
    }

    /** Waits for the project's scan to be stored, then for the UI work it queued. */
    public static ScanSnapshot awaitScan(IProject project, int count) {
        // count is a minimum. The method returns the first snapshot in the store's order once at
        // least that many exist.
        Workbench.waitUntil(() -> snapshots(project).size() >= count, "scan " + count + " of " + project.getName());
        awaitIdle();
        // Flushing runs the UI work that the finished jobs queued, so later assertions see the
        // updated views.
        Workbench.flush();
        return snapshots(project).get(0);
    }

    /** Waits until no job is running or waiting. */
    public static void awaitIdle() {
        Workbench.waitUntil(() -> Job.getJobManager().isIdle(), "idle jobs");
    }

    /** Writes an executable shell script. */
    public static Path script(Path folder, String name, String body) throws Exception {
        Path script = Files.writeString(folder.resolve(name), "#!/bin/sh\n" + body + "\n");
        // The script must be executable, because it is run directly as a program.
        script.toFile().setExecutable(true);
        return script;
    }

    /** Removes projects, records, dialogs and editors a test left. */
    public static void reset() throws Exception {
        // Order matters. Jobs and queued UI work finish first, then leftover dialogs, editors and
        // views are closed, and only then are projects and records deleted, so nothing still
        // running can recreate them.
        Workbench.reset();
        awaitIdle();
        Workbench.flush();
        for (Shell shell : Workbench.display().getShells()) {
            // Every visible shell except the main window is closed, which removes dialogs that a
            // failed test left open.
            if (shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && shell.isVisible()) {
                shell.close();
            }
        }
        // false closes the editors without asking to save.
        Workbench.page().closeAllEditors(false);
        for (String view : List.of(PluginIds.REPORT_VIEW_ID, PluginIds.COMPARISON_VIEW_ID, PluginIds.REPORTS_VIEW_ID)) {
            if (Workbench.page().findView(view) != null) {
                Workbench.page().hideView(Workbench.page().findView(view));
            }
        }
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            // Both flags are true, so the contents are deleted from disk as well and the same
            // project name can be created again.
            project.delete(true, true, null);
        }
        // Removing the snapshot record file empties the scan history that later tests count.
        Files.deleteIfExists(state().stateDirectory().resolve("scan-snapshots.tsv"));
        for (String key : List.of("scannerServicePath", "openGrepPath", "licenseFilePath", "javaPath", "language", "historyLimit")) {
            // Each preference the tests change goes back to its default.
            preferences().setToDefault(key);
        }
    }
}
