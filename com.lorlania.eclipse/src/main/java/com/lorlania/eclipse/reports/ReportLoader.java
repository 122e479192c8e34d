/*
 * Reads a scan's report files from one directory as UTF-8 text and packs them with the scan id and
 * directory into a `ReportBundle`. The three analysis JSON files are required, so a missing one
 * makes `Files.readString` throw. `manifest.json` is optional.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.models.ReportBundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ReportLoader {

	public ReportBundle load(String scanId, Path reportDirectory) throws IOException {
		return new ReportBundle(
			scanId,
			reportDirectory,
			readRequired(reportDirectory.resolve("crypto-functions.json")),
			readRequired(reportDirectory.resolve("operation-groups.json")),
			readRequired(reportDirectory.resolve("crypto-finding-assessment.json")),
			readOptional(reportDirectory.resolve("manifest.json"))
		);
	}

	private String readRequired(Path path) throws IOException {
		return Files.readString(path, StandardCharsets.UTF_8);
	}

	private String readOptional(Path path) throws IOException {
		// An absent manifest becomes an empty string rather than null.
		return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
	}
}
