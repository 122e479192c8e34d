// Stand-in for OpenGrep 1.26.0 (named in the README). It covers the part of OpenGrep's command
// line that the scanner-service stand-in uses:
//   opengrep scan --config RULES.json --json --output RESULTS.json TARGET...
// RULES.json holds {"rules":[{"id","languages":[...],"pattern-regex","metadata"}]}; each rule's
// regex runs over every file of its languages under the targets, and the matches are written in
// OpenGrep's JSON result shape (results[]).

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OpenGrepStandIn {
    /**
     * Only these languages and extensions are known here, while OpenGrep also scans, for example,
     * .jsx files for javascript and .tsx files for typescript. A rule language missing from this
     * table matches no file instead of being rejected.
     */
    private static final Map<String, List<String>> EXTENSIONS = Map.of(
            "java", List.of(".java"),
            "python", List.of(".py"),
            "go", List.of(".go"),
            "c", List.of(".c", ".h"),
            "cpp", List.of(".cpp", ".cc", ".cxx", ".hpp"),
            "csharp", List.of(".cs"),
            "javascript", List.of(".js"),
            "typescript", List.of(".ts"));
    private static final Set<String> SKIPPED_FOLDERS = Set.of(".git", "node_modules");

    public static void main(String[] args) throws IOException {
        String config = null;
        String output = null;
        List<Path> targets = new ArrayList<>();
        // Only scan, --config, --output and --json are understood, and any other option exits with
        // code 2, unlike OpenGrep with its much larger option set.
        for (int i = args.length > 0 && args[0].equals("scan") ? 1 : 0; i < args.length; i++) {
            switch (args[i]) {
                case "--config" -> config = args[++i];
                case "--output" -> output = args[++i];
                case "--json" -> {
                }
                default -> {
                    if (args[i].startsWith("-")) {
                        fail("unknown option " + args[i]);
                    }
                    targets.add(Path.of(args[i]).toAbsolutePath().normalize());
                }
            }
        }
        if (config == null || output == null || targets.isEmpty()) {
            fail("usage: opengrep scan --config RULES --json --output FILE TARGET...");
        }
        List<Map<String, Object>> rules = new ArrayList<>();
        for (Object rule : Json.array(Json.object(Json.parse(Files.readString(Path.of(config)))).get("rules"))) {
            rules.add(Json.object(rule));
        }
        List<Object> results = new ArrayList<>();
        int scanned = 0;
        for (Path file : files(targets)) {
            String name = file.getFileName().toString().toLowerCase();
            String content;
            try {
                content = Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                continue;
            }
            scanned++;
            for (Map<String, Object> rule : rules) {
                if (appliesTo(rule, name)) {
                    match(rule, file, content, results);
                }
            }
        }
        Path outputPath = Path.of(output);
        if (outputPath.getParent() != null) {
            Files.createDirectories(outputPath.getParent());
        }
        Files.writeString(outputPath, Json.write(Map.of("results", results)), StandardCharsets.UTF_8);
        System.err.println("Ran " + rules.size() + " rules on " + scanned + " files: " + results.size() + " findings.");
    }

    private static List<Path> files(List<Path> targets) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path target : targets) {
            if (!Files.exists(target)) {
                fail("invalid target " + target + ": no such file or directory");
            }
            try (Stream<Path> walk = Files.walk(target)) {
                files.addAll(walk.filter(Files::isRegularFile)
                        .filter(path -> !skipped(target.relativize(path)))
                        .sorted()
                        .collect(Collectors.toList()));
            }
        }
        return files;
    }

    private static boolean skipped(Path relative) {
        for (Path part : relative) {
            if (SKIPPED_FOLDERS.contains(part.toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean appliesTo(Map<String, Object> rule, String fileName) {
        for (Object language : Json.array(rule.get("languages"))) {
            for (String extension : EXTENSIONS.getOrDefault(Json.string(language).toLowerCase(), List.of())) {
                if (fileName.endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void match(Map<String, Object> rule, Path file, String content, List<Object> results) {
        Matcher matcher = Pattern.compile(Json.string(rule.get("pattern-regex")), Pattern.MULTILINE).matcher(content);
        while (matcher.find()) {
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("metadata", Json.object(rule.get("metadata")));
            extra.put("lines", lines(content, matcher.start(), matcher.end()));
            // Each result carries only check_id, path, start.line, and the extra metadata and
            // lines. OpenGrep also reports columns, an end position, the message and severity, and
            // writes an errors list beside results.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("check_id", Json.string(rule.get("id")));
            result.put("path", file.toString());
            result.put("start", Map.of("line", line(content, matcher.start())));
            result.put("extra", extra);
            results.add(result);
        }
    }

    private static int line(String content, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (content.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static String lines(String content, int start, int end) {
        int from = start == 0 ? 0 : content.lastIndexOf('\n', start - 1) + 1;
        int to = content.indexOf('\n', end);
        return content.substring(from, to < 0 ? content.length() : to).strip();
    }

    private static void fail(String message) {
        System.err.println("[ERROR] " + message);
        System.exit(2);
    }
}
