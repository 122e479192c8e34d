/*
 * Checks RuntimePrerequisiteService against fake executables that Fixtures.script writes to print
 * a version. It covers the Java and OpenGrep version rules, when a licence is needed, and the
 * history limit fallback.
 */
package com.lorlania.eclipse.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlania.eclipse.Fixtures;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrerequisiteRulesTest {
    @TempDir
    Path temp;

    @AfterEach
    void tearDown() throws Exception {
        Fixtures.reset();
    }

    @Test
    void javaOpenGrepLicenceAndPreferenceRules() throws Exception {
        PreferencesService preferences = Fixtures.state().preferences();
        Path stubsFolder = Fixtures.stubs().resolve("scanner-service");
        RuntimePrerequisiteService service = new RuntimePrerequisiteService(preferences, stubsFolder);
        // The expected detail shows that the major version is the first number of the quoted
        // string, so 1.8.0_292 counts as Java 1.
        preferences.setJavaPath(Fixtures.script(temp, "old-java", "echo 'java version \"1.8.0_292\"' >&2").toString());
        assertEquals("Java 1 is below required Java 11", service.javaRuntime().detail());
        preferences.setJavaPath(Fixtures.script(temp, "new-java", "echo 'openjdk version \"17.0.2\" 2022-01-18' >&2").toString());
        assertTrue(service.javaRuntime().available());

        preferences.setOpenGrepPath(Fixtures.script(temp, "opengrep-next", "echo 1.26.1").toString());
        // OpenGrep must match 1.26.0 exactly, so a newer patch release is refused too.
        assertEquals("OpenGrep 1.26.1 does not match required OpenGrep 1.26.0", service.openGrep().detail());
        preferences.setOpenGrepPath(temp.resolve("absent").toString());
        assertEquals("OpenGrep is not available at " + temp.resolve("absent"), service.openGrep().detail());

        // Whether a licence is needed follows release-info.json in the folder given to the
        // service: the scanner-service stubs folder requires one, while a file with developerMode
        // true lifts the need.
        assertTrue(service.licenseRequiredForScan());
        Files.writeString(temp.resolve("release-info.json"), "{\"developerMode\": true}");
        assertFalse(new RuntimePrerequisiteService(preferences, temp).licenseRequiredForScan());

        // A stored limit of 0 falls back to 20.
        Fixtures.preferences().setValue("historyLimit", 0);
        assertEquals(20, preferences.historyLimit());
    }

}
