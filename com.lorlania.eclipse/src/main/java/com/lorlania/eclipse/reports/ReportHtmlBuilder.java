/*
 * Turns scan report data into HTML pages that host a prebuilt browser frontend inside the IDE,
 * with a plain notice page whenever that frontend build cannot be used. Each page request finds
 * the frontend's dist folder, reads the named HTML entry there to learn which script, stylesheet
 * and preload assets it uses, and serializes the report or comparison bundle into a JSON literal
 * assigned to a window property. The string variants link assets by absolute file URI. The write
 * variants first copy the assets into a per-view folder under the state location, then write
 * index.html beside them.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.models.ReportBundle;
import com.lorlania.eclipse.models.ReportComparisonBundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds HTML pages that host the frontend build output, or plain fallback pages when it is
 * absent.
 */
public class ReportHtmlBuilder {

	/**
	 * The count is concatenated unformatted, so zero or a negative value appears exactly as
	 * passed.
	 */
	public String placeholder(int openProjects) {
		return "<!DOCTYPE html><html><body style=\"font-family:sans-serif;padding:24px\">"
			+ "<h1>LorlaNia Code Scanner</h1>"
			+ "<p>Eclipse plugin shell is ready. Open or run a scan to review scanner output.</p>"
			+ "<p>Open projects detected: " + openProjects + "</p>"
			+ "<p>Transformation Hub: Coming soon</p>"
			+ "</body></html>";
	}

	public String missingModernBrowserHtml() {
		return "<!DOCTYPE html><html><body style=\"font-family:sans-serif;padding:24px\">"
			+ "<h1>LorlaNia report UI needs Edge WebView2</h1>"
			+ "<p>The Eclipse report view uses the shared React/Vite IDE report UI. The SWT browser available in this Eclipse runtime cannot run that ES-module frontend.</p>"
			+ "<p>Install or enable Microsoft Edge WebView2 for SWT, then relaunch the Eclipse Application.</p>"
			+ "</body></html>";
	}

	/**
	 * The inline string variants use the fallback theme and absolute file: URIs pointing into the
	 * dist folder.
	 */
	public String reportHtml(Path pluginRoot, ReportBundle bundle, String initialTab) {
		// When the dist entry or its module script is missing, the returned string is the
		// build-missing notice rather than the app page.
		return appHtml(pluginRoot, "eclipse.html", "__LORLANIA_IDE_REPORT__", reportState(bundle, initialTab), ReportHostTheme.fallback());
	}

	/**
	 * The write variants copy the assets beside index.html and link them by relative path.
	 */
	public Path writeReportHtml(Path pluginRoot, Path stateLocation, ReportBundle bundle, String initialTab, ReportHostTheme theme)
			throws IOException {
		return writeAppHtml(pluginRoot, stateLocation, "report", "eclipse.html", "__LORLANIA_IDE_REPORT__",
			reportState(bundle, initialTab), theme);
	}

	public String comparisonHtml(Path pluginRoot, ReportComparisonBundle comparison) {
		return appHtml(pluginRoot, "eclipse-compare.html", "__LORLANIA_IDE_COMPARISON__", comparisonState(comparison),
			ReportHostTheme.fallback());
	}

	public Path writeComparisonHtml(Path pluginRoot, Path stateLocation, ReportComparisonBundle comparison, ReportHostTheme theme)
			throws IOException {
		return writeAppHtml(pluginRoot, stateLocation, "comparison", "eclipse-compare.html", "__LORLANIA_IDE_COMPARISON__",
			comparisonState(comparison), theme);
	}

	/**
	 * Returns a page string only and touches no files. A null asset set covers a missing entry, an
	 * unreadable entry and an entry with no matching script.
	 */
	private String appHtml(Path pluginRoot, String htmlName, String stateProperty, String stateJson, ReportHostTheme theme) {
		var distPath = frontendDistPath(pluginRoot);
		var assets = frontendAssets(distPath, htmlName);
		if (assets == null) {
			return missingFrontendBuild(htmlName);
		}
		return hostedAppHtml(assets, stateProperty, stateJson, theme, false);
	}

	private Path writeAppHtml(
		Path pluginRoot,
		Path stateLocation,
		String viewName,
		String htmlName,
		String stateProperty,
		String stateJson,
		ReportHostTheme theme
	) throws IOException {
		var distPath = frontendDistPath(pluginRoot);
		var assets = frontendAssets(distPath, htmlName);
		// Each view gets its own directory, so the report and comparison pages never overwrite
		// each other's index.html or assets.
		var hostDirectory = stateLocation.resolve("browser-host").resolve(viewName);
		Files.createDirectories(hostDirectory);
		// When the build is missing, a page is still written, so the caller always gets a file to
		// load.
		if (assets == null) {
			var hostFile = hostDirectory.resolve("index.html");
			Files.writeString(hostFile, missingFrontendBuild(htmlName), StandardCharsets.UTF_8);
			return hostFile;
		}
		// Assets are copied before index.html is written, so a copy failure throws before a page
		// that links to absent files replaces the previous one.
		copyAssets(distPath.resolve("assets"), hostDirectory.resolve("assets"));
		var hostFile = hostDirectory.resolve("index.html");
		Files.writeString(hostFile, hostedAppHtml(assets, stateProperty, stateJson, theme, true), StandardCharsets.UTF_8);
		return hostFile;
	}

	private String hostedAppHtml(FrontendAssets assets, String stateProperty, String stateJson, ReportHostTheme theme, boolean relativeAssets) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
			+ "<title>Crypto Code Scan</title>"
			+ theme.styleTag() + assets.stylesheetTags(relativeAssets) + assets.preloadTags(relativeAssets)
			+ "</head><body>"
			+ "<div id=\"lorlania-host-error\" style=\"display:none;padding:16px;font-family:Segoe UI,Arial,sans-serif;color:#8a1f11\">"
			+ "<h1 style=\"font-size:18px\">Unable to load LorlaNia report UI</h1>"
			+ "<pre id=\"lorlania-host-error-text\"></pre>"
			+ "</div>"
			+ "<div id=\"root\"></div>"
			+ "<script>"
			+ "window.lorlaniaHost={postMessage:function(message){"
			+ "var payload=JSON.stringify(message);"
			+ "if(typeof window.lorlaniaEclipseBridge==='function'){window.lorlaniaEclipseBridge(payload);return;}"
			+ "window.location.href='lorlania://message?payload='+encodeURIComponent(payload);"
			+ "}};"
			+ "window.acquireVsCodeApi=function(){return window.lorlaniaHost;};"
			+ "window.addEventListener('error',function(event){"
			+ "var pane=document.getElementById('lorlania-host-error');"
			+ "var text=document.getElementById('lorlania-host-error-text');"
			+ "if(pane&&text){pane.style.display='block';text.textContent=event.message||String(event.error||'Unknown frontend error');}"
			+ "});"
			+ "window." + stateProperty + "=" + stateJson.replace("<", "\\u003c") + ";"
			+ "</script>"
			+ assets.scriptTags(relativeAssets)
			+ "</body></html>";
	}

	/**
	 * Prefers the frontend-dist folder bundled with the plug-in, otherwise falls back to the
	 * sibling ../frontend/dist.
	 */
	private Path frontendDistPath(Path pluginRoot) {
		// Normalizing removes "." and ".." segments, so the returned path, and the file URIs later
		// built from it, carry no such segments.
		var bundledDist = pluginRoot.resolve("frontend-dist").normalize();
		if (Files.exists(bundledDist)) {
			return bundledDist;
		}
		return pluginRoot.resolve("..").resolve("frontend").resolve("dist").normalize();
	}

	private void copyAssets(Path source, Path target) throws IOException {
		if (!Files.exists(source)) {
			return;
		}
		// Files.walk lists a directory before its contents and includes the source root itself.
		// The root relativizes to an empty path, so it maps to target.
		try (var paths = Files.walk(source)) {
			for (var sourcePath : paths.collect(Collectors.toList())) {
				// Resolving by string lets the relative path apply to target even if the two paths
				// come from different file system providers.
				var targetPath = target.resolve(source.relativize(sourcePath).toString());
				if (Files.isDirectory(sourcePath)) {
					Files.createDirectories(targetPath);
				} else {
					Files.createDirectories(targetPath.getParent());
					// Repeated opens overwrite files of the same name; files absent from the
					// source are left in place.
					Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * A null initialTab is serialized as the empty string, not JSON null.
	 */
	private String reportState(ReportBundle bundle, String initialTab) {
		return "{\"bundle\":" + bundleState(bundle)
			+ ",\"initialTab\":" + quote(initialTab)
			+ ",\"host\":\"eclipse\"}";
	}

	/**
	 * File contents are embedded verbatim as JSON, and null or blank becomes null. The manifest is
	 * wrapped in {"data":...} only when present, otherwise the whole field is null.
	 */
	private String bundleState(ReportBundle bundle) {
		// The scan id and directory go through quote, while the three report fields are spliced in
		// unchecked. Malformed file content therefore produces invalid state JSON.
		return "{\"scanId\":" + quote(bundle.scanId())
			+ ",\"reportDirectory\":" + quote(bundle.reportDirectory().toString())
			+ ",\"cryptoFunctions\":{\"data\":" + objectOrNull(bundle.cryptoFunctionsJson()) + "}"
			+ ",\"operationGroups\":{\"data\":" + objectOrNull(bundle.operationGroupsJson()) + "}"
			+ ",\"assessment\":{\"data\":" + objectOrNull(bundle.assessmentJson()) + "}"
			+ ",\"manifest\":" + optionalReport(bundle.manifestJson())
			+ "}";
	}

	/**
	 * Each side is serialized with the same bundle shape used by single-report pages.
	 */
	private String comparisonState(ReportComparisonBundle comparison) {
		return "{\"comparison\":{"
			+ "\"baseline\":" + bundleState(comparison.baseline())
			+ ",\"current\":" + bundleState(comparison.current())
			+ "},\"host\":\"eclipse\"}";
	}

	private String optionalReport(String json) {
		// For example, "  " yields null, and "{\"a\":1}" yields {"data":{"a":1}}. The inner
		// objectOrNull call always sees non-blank input here.
		return json == null || json.isBlank() ? "null" : "{\"data\":" + objectOrNull(json) + "}";
	}

	private String objectOrNull(String json) {
		return json == null || json.isBlank() ? "null" : json;
	}

	/**
	 * Escapes only backslash and double quote; null becomes "".
	 */
	private String quote(String value) {
		// For example, a"b\c becomes "a\"b\\c". Backslashes are replaced first so the backslashes
		// added for quotes are not doubled again.
		return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	private FrontendAssets frontendAssets(Path distPath, String htmlName) {
		var htmlFile = distPath.resolve(htmlName);
		// A missing entry HTML is reported as null, which callers render as the build-missing
		// page.
		if (!Files.exists(htmlFile)) {
			return null;
		}
		try {
			var html = Files.readString(htmlFile, StandardCharsets.UTF_8);
			// Without at least one module script under assets/ the page could not start, so the
			// build counts as missing.
			var scripts = assets(html, "script", "src", ".js");
			if (scripts.isEmpty()) {
				return null;
			}
			// The argument order must match the record components: scripts, then .css links as
			// stylesheets, then .js links as module preloads.
			return new FrontendAssets(distPath, scripts, assets(html, "link", "href", ".css"),
				assets(html, "link", "href", ".js"));
		} catch (IOException ignored) {
			return null;
		}
	}

	private List<String> assets(String html, String tagName, String attribute, String extension) {
		var result = new ArrayList<String>();
		// The optional "./" or "/" prefix is dropped. For example, src="./assets/index-a1.js"
		// yields "index-a1.js". Link tags ending in .js become modulepreload entries.
		var pattern = Pattern.compile("<" + tagName + "[^>]+" + attribute + "=\"(?:\\.?/)?assets/([^\"]+" + Pattern.quote(extension) + ")\"");
		var matcher = pattern.matcher(html);
		// Matches are collected in document order and duplicates are kept. Only double-quoted
		// attributes match, and assets outside the assets folder do not.
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}

	private String missingFrontendBuild(String htmlName) {
		// The hint names the entry file that was looked for, such as eclipse-compare.html for
		// comparisons.
		return "<!DOCTYPE html><html><body style=\"font-family:sans-serif;padding:24px\">"
			+ "<h1>Frontend build missing</h1>"
			+ "<p>Build frontend/dist/" + htmlName + " with npm run build, then reopen this view.</p>"
			+ "</body></html>";
	}

	/**
	 * Holds asset names relative to the dist assets folder and renders each list as tags.
	 * relativeAssets decides whether the tags point at the copied folder or at the dist folder
	 * itself.
	 */
	private record FrontendAssets(
		Path distPath,
		List<String> scripts,
		List<String> stylesheets,
		List<String> modulePreloads
	) {
		String scriptTags(boolean relativeAssets) {
			var builder = new StringBuilder();
			for (var script : scripts) {
				builder.append("<script type=\"module\" src=\"").append(assetUri(script, relativeAssets)).append("\"></script>");
			}
			return builder.toString();
		}

		String stylesheetTags(boolean relativeAssets) {
			var builder = new StringBuilder();
			for (var stylesheet : stylesheets) {
				builder.append("<link rel=\"stylesheet\" href=\"").append(assetUri(stylesheet, relativeAssets)).append("\">");
			}
			return builder.toString();
		}

		String preloadTags(boolean relativeAssets) {
			var builder = new StringBuilder();
			for (var preload : modulePreloads) {
				builder.append("<link rel=\"modulepreload\" href=\"").append(assetUri(preload, relativeAssets)).append("\">");
			}
			return builder.toString();
		}

		/**
		 * For example, "index-a1.js" becomes assets/index-a1.js in relative mode. In absolute mode
		 * it becomes the file: URI of distPath/assets/index-a1.js.
		 */
		private String assetUri(String assetName, boolean relativeAssets) {
			return relativeAssets
				? "assets/" + assetName
				: distPath.resolve("assets").resolve(assetName).toUri().toString();
		}

		public Path getDistPath() {
			return distPath;
		}

		public List<String> getScripts() {
			return scripts;
		}

		public List<String> getStylesheets() {
			return stylesheets;
		}

		public List<String> getModulePreloads() {
			return modulePreloads;
		}
	}
}
