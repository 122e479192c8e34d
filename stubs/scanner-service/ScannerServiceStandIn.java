// Stand-in for scanner-service, the LorlaNia scanner back end (named in the README), started as
// `sh bin/lorlania-code-scanner-cli ARGS` by the plug-in. It answers:
//   --about-properties [--license-file F]   the twelve About properties
//   --license-status [--license-file F]     always refuses (exit 3); it holds no key
//   --project P, --output DIR, --name N, --skip-opengrep-execution true|false,
//   [--language L] [--license-file F] [--opengrep-path X] [--java-path J]
// A scan runs OpenGrep (the --opengrep-path, else LORLANIA_OPENGREP_PATH, else opengrep on PATH)
// with the crypto rules below into DIR/opengrep-results/opengrep-results.json, or with the skip
// flag true reuses the results already there, then classifies each match by the algorithm it
// names and writes crypto-functions.json, operation-groups.json, crypto-finding-assessment.json
// and manifest.json into DIR.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parses the arguments into an option map, where only --about-properties and --license-status take
 * no value and a repeated option keeps its last value, then answers the license query first, the
 * About query next, and otherwise scans. A scan writes the enabled rules to rules.json beside the
 * results file, runs OpenGrep or reuses its JSON, and passes each result to classify, which adds a
 * function record and an assessment record that share one findingId. Weak names are tried before
 * quantum-vulnerable and strong ones, so SHA256withRSA becomes the tokens SHA256 RSA and is rated
 * CRITICAL. Every failure prints an ERROR line and exits with code 2.
 */
public final class ScannerServiceStandIn {
    private static final List<String> JAVA = List.of("java");
    private static final List<String> C_FAMILY = List.of("c", "cpp");
    private static final List<String> SCRIPT = List.of("javascript", "typescript");

    private record Rule(String id, List<String> languages, String operation, String regex) {
    }

    private static final List<Rule> RULES = List.of(
            rule("java-message-digest", JAVA, "Hash", "\\bMessageDigest\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-cipher", JAVA, "Encryption", "\\bCipher\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-key-pair-generator", JAVA, "Key Generation", "\\bKeyPairGenerator\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-key-generator", JAVA, "Key Generation", "\\bKeyGenerator\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-signature", JAVA, "Signature", "\\bSignature\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-mac", JAVA, "MAC", "\\bMac\\.getInstance\\s*\\([^)]*\\)"),
            rule("java-key-agreement", JAVA, "Key Exchange", "\\bKeyAgreement\\.getInstance\\s*\\([^)]*\\)"),
            rule("python-hashlib", List.of("python"), "Hash", "\\bhashlib\\.(?:new\\s*\\([^)]*\\)|\\w+\\s*\\()"),
            rule("python-hmac", List.of("python"), "MAC", "\\bhmac\\.new\\s*\\([^)]*\\)"),
            rule("python-cipher", List.of("python"), "Encryption", "\\bCipher\\s*\\(\\s*algorithms\\.\\w+"),
            rule("python-asymmetric-key", List.of("python"), "Key Generation", "\\b(?:rsa|ec|dsa)\\.generate_private_key\\b"),
            rule("go-hash", List.of("go"), "Hash", "\\b(?:md5|sha1|sha256|sha512|sha3)\\.(?:New\\w*|Sum\\w*)\\s*\\("),
            rule("go-cipher", List.of("go"), "Encryption", "\\b(?:aes|des|rc4)\\.New\\w*\\s*\\("),
            rule("go-asymmetric", List.of("go"), "Signature", "\\b(?:rsa|ecdsa|ed25519|dsa)\\.(?:GenerateKey|Sign\\w*)\\s*\\("),
            rule("c-openssl-digest", C_FAMILY, "Hash", "\\b(?:EVP_(?:md5|sha1|sha224|sha256|sha384|sha512|sha3_\\d+)|MD5|SHA1|SHA256|SHA512)\\s*\\("),
            rule("c-openssl-cipher", C_FAMILY, "Encryption", "\\bEVP_(?:aes_\\w+|des_\\w+|rc4|chacha20\\w*)\\s*\\("),
            rule("c-openssl-rsa", C_FAMILY, "Key Generation", "\\b(?:RSA_generate_key(?:_ex)?|EC_KEY_generate_key|DH_generate_key)\\s*\\("),
            rule("csharp-hash", List.of("csharp"), "Hash", "\\b(?:MD5|SHA1|SHA256|SHA384|SHA512)\\.Create\\s*\\("),
            rule("csharp-cipher", List.of("csharp"), "Encryption", "\\b(?:Aes|DES|TripleDES|RC2|Rijndael)\\.Create\\s*\\("),
            rule("csharp-asymmetric", List.of("csharp"), "Signature", "\\b(?:(?:RSA|ECDsa|DSA|ECDiffieHellman)\\.Create\\s*\\(|new\\s+RSACryptoServiceProvider\\b)"),
            rule("csharp-hmac", List.of("csharp"), "MAC", "\\bnew\\s+HMAC\\w+\\s*\\("),
            rule("js-create-hash", SCRIPT, "Hash", "\\bcrypto\\.createHash\\s*\\([^)]*\\)"),
            rule("js-create-hmac", SCRIPT, "MAC", "\\bcrypto\\.createHmac\\s*\\([^)]*\\)"),
            rule("js-create-cipher", SCRIPT, "Encryption", "\\bcrypto\\.create(?:Cipher|Decipher)iv\\s*\\([^)]*\\)"),
            rule("js-generate-key-pair", SCRIPT, "Key Generation", "\\bcrypto\\.generateKeyPair(?:Sync)?\\s*\\([^),]*"),
            rule("js-create-sign", SCRIPT, "Signature", "\\bcrypto\\.create(?:Sign|Verify)\\s*\\([^)]*\\)"));

    private static final Pattern WEAK = Pattern.compile(
            "\\b(?:MD2|MD4|MD5|SHA1|DES|DESEDE|TRIPLEDES|3DES|RC2|RC4|ARCFOUR|HMACMD5)\\b");
    private static final Pattern QUANTUM_VULNERABLE = Pattern.compile(
            "\\b(?:RSA\\w*|EC|ECDSA|ECDH|DH|DSA|ED25519|DIFFIEHELLMAN|ECDIFFIEHELLMAN|EC_KEY|RSACRYPTOSERVICEPROVIDER)\\b");
    private static final Pattern STRONG = Pattern.compile(
            "\\b(?:SHA224|SHA256|SHA384|SHA512|SHA3\\w*|AES\\w*|CHACHA20\\w*|RIJNDAEL|HMACSHA(?:256|384|512))\\b");

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                fail("unexpected argument " + args[i]);
            }
            boolean flag = List.of("--about-properties", "--license-status").contains(args[i]);
            if (!flag && i + 1 >= args.length) {
                fail("missing value for " + args[i]);
            }
            options.put(args[i], flag ? "true" : args[++i]);
        }
        if (options.containsKey("--license-status")) {
            System.out.println(licenseRefusal(options.get("--license-file")));
            System.exit(3);
        }
        if (options.containsKey("--about-properties")) {
            about(options.get("--license-file"));
            return;
        }
        scan(options);
    }

    private static String licenseRefusal(String licenseFile) {
        if (licenseFile == null || licenseFile.isBlank()) {
            return "License error no license file was given";
        }
        if (!Files.isRegularFile(Path.of(licenseFile))) {
            return "License error license file not found: " + licenseFile;
        }
        return "License error this scanner-service stand-in accepts no license: " + licenseFile + " was refused";
    }

    private static void about(String licenseFile) {
        boolean selected = licenseFile != null && !licenseFile.isBlank();
        System.out.println("productName=LorlaNia Code Scanner (scanner-service stand-in)");
        System.out.println("version=0.0.0-stand-in");
        System.out.println("build=stand-in for OpenGrep 1.26.0");
        System.out.println("releaseValidity=Not applicable to the stand-in");
        System.out.println("licenseStatus=" + (selected ? "Refused" : "Not installed"));
        System.out.println("licenseId=" + (selected ? Path.of(licenseFile).getFileName() : "None"));
        System.out.println("licenseValidUntil=None");
        System.out.println("trialPeriod=None");
        System.out.println("repositoryUsage=0 repositories");
        System.out.println("eligibleFileUsage=5 source files per project without a license");
        System.out.println("activationWindow=None");
        System.out.println("activatedOn=Never");
    }

    private static void scan(Map<String, String> options) throws Exception {
        String project = options.get("--project");
        String output = options.get("--output");
        String name = options.get("--name");
        if (project == null || output == null || name == null) {
            fail("a scan needs --project, --output and --name");
        }
        if (!Files.exists(Path.of(project))) {
            fail("project path does not exist: " + project);
        }
        String startedAt = Instant.now().toString();
        Path outputDirectory = Path.of(output).toAbsolutePath().normalize();
        Path resultsFile = outputDirectory.resolve("opengrep-results").resolve("opengrep-results.json");
        Files.createDirectories(resultsFile.getParent());
        boolean skip = Boolean.parseBoolean(options.getOrDefault("--skip-opengrep-execution", "false"));
        System.out.println("[scanner-service] Project " + name + ", output " + outputDirectory);
        if (skip) {
            if (!Files.isRegularFile(resultsFile)) {
                fail("no OpenGrep results to reuse at " + resultsFile);
            }
            System.out.println("[scanner-service] Reusing OpenGrep results " + resultsFile);
        } else {
            runOpenGrep(options, Path.of(project), resultsFile);
        }
        Map<String, Object> document;
        try {
            document = Json.object(Json.parse(Files.readString(resultsFile, StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException error) {
            fail("unreadable OpenGrep results " + resultsFile + ": " + error.getMessage());
            return;
        }
        List<Object> functions = new ArrayList<>();
        List<Object> assessments = new ArrayList<>();
        for (Object item : Json.array(document.get("results"))) {
            classify(Json.object(item), functions, assessments);
        }
        List<Object> groups = groups(functions);
        long violations = functions.stream().map(Json::object)
                .filter(function -> !"NO_SOURCE_LEVEL_VIOLATION_DETECTED".equals(function.get("status"))).count();
        write(outputDirectory.resolve("crypto-functions.json"), Map.of("functions", functions));
        write(outputDirectory.resolve("operation-groups.json"), Map.of("groups", groups));
        write(outputDirectory.resolve("crypto-finding-assessment.json"), Map.of("assessments", assessments));
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("functions", functions.size());
        counts.put("groups", groups.size());
        counts.put("fipsFindings", violations);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("scanId", outputDirectory.getFileName().toString());
        manifest.put("projectName", name);
        manifest.put("target", project);
        manifest.put("openGrepExecuted", !skip);
        manifest.put("startedAt", startedAt);
        manifest.put("completedAt", Instant.now().toString());
        manifest.put("counts", counts);
        write(outputDirectory.resolve("manifest.json"), manifest);
        System.out.println("[scanner-service] " + functions.size() + " crypto functions in " + groups.size()
                + " operation groups, " + violations + " FIPS findings.");
    }

    private static void runOpenGrep(Map<String, String> options, Path project, Path resultsFile) throws Exception {
        String openGrep = options.getOrDefault("--opengrep-path", System.getenv("LORLANIA_OPENGREP_PATH"));
        if (openGrep == null || openGrep.isBlank()) {
            openGrep = "opengrep";
        }
        Path rules = resultsFile.resolveSibling("rules.json");
        String language = options.get("--language");
        List<Object> ruleList = new ArrayList<>();
        for (Rule rule : RULES) {
            if (language != null && !rule.languages().contains(language.toLowerCase(Locale.ROOT))) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", rule.id());
            entry.put("languages", rule.languages());
            entry.put("metadata", Map.of("operation", rule.operation()));
            entry.put("pattern-regex", rule.regex());
            ruleList.add(entry);
        }
        write(rules, Map.of("rules", ruleList));
        List<String> command = List.of(openGrep, "scan", "--config", rules.toString(), "--json", "--output",
                resultsFile.toString(), project.toAbsolutePath().normalize().toString());
        System.out.println("[scanner-service] Running " + String.join(" ", command));
        Process process;
        try {
            process = new ProcessBuilder(command).inheritIO().start();
        } catch (IOException error) {
            fail("OpenGrep could not be started: " + error.getMessage());
            return;
        }
        int exit = process.waitFor();
        if (exit != 0) {
            fail("OpenGrep exited with " + exit);
        }
    }

    private static void classify(Map<String, Object> result, List<Object> functions, List<Object> assessments) {
        Map<String, Object> extra = Json.object(result.get("extra"));
        String ruleId = Json.string(result.get("check_id"));
        String file = Path.of(Json.string(result.get("path"))).toAbsolutePath().normalize().toString();
        Object line = Json.object(result.get("start")).getOrDefault("line", 1L);
        String text = Json.string(extra.get("lines"));
        String operation = Json.string(Json.object(extra.get("metadata")).getOrDefault("operation", "Crypto function"));
        String tokens = text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", " ")
                .replaceAll("(?<=[A-Z0-9])WITH(?=[A-Z])", " ")
                .replaceAll("\\b(SHA|SHA3|HMACSHA) (\\d+)\\b", "$1$2");
        String algorithm;
        String level;
        String status;
        String confidence = "HIGH";
        String rationale;
        var weak = WEAK.matcher(tokens);
        var vulnerable = QUANTUM_VULNERABLE.matcher(tokens);
        var strong = STRONG.matcher(tokens);
        if (weak.find()) {
            algorithm = weak.group();
            level = "HIGH";
            status = "SOURCE_LEVEL_VIOLATION";
            rationale = algorithm + " is not an approved algorithm.";
        } else if (vulnerable.find()) {
            algorithm = vulnerable.group();
            level = "CRITICAL";
            status = "NO_SOURCE_LEVEL_VIOLATION_DETECTED";
            rationale = algorithm + " is approved today but breakable by a quantum computer.";
        } else if (strong.find()) {
            algorithm = strong.group();
            level = "LOW";
            status = "NO_SOURCE_LEVEL_VIOLATION_DETECTED";
            rationale = algorithm + " is approved and keeps its strength against quantum attacks.";
        } else {
            algorithm = "UNKNOWN";
            level = "UNKNOWN";
            status = "SOURCE_EVIDENCE_GAP";
            confidence = "LOW";
            rationale = "The algorithm is not named in the source, for example it is held in a variable.";
        }
        String findingId = ruleId + "-" + Integer.toHexString((file + ":" + line).hashCode());
        Map<String, Object> function = new LinkedHashMap<>();
        function.put("findingId", findingId);
        function.put("ruleId", ruleId);
        function.put("file", file);
        function.put("line", line);
        function.put("code", text);
        function.put("unifiedOperation", operation);
        function.put("algorithm", algorithm);
        function.put("level", level);
        function.put("status", status);
        function.put("displayLabel", label(status));
        function.put("confidence", confidence);
        functions.add(function);
        Map<String, Object> assessment = new LinkedHashMap<>();
        assessment.put("findingId", findingId);
        assessment.put("algorithm", algorithm);
        assessment.put("status", status);
        assessment.put("level", level);
        assessment.put("confidence", confidence);
        assessment.put("rationale", rationale);
        assessments.add(assessment);
    }

    private static List<Object> groups(List<Object> functions) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Object item : functions) {
            Map<String, Object> function = Json.object(item);
            String operation = Json.string(function.get("unifiedOperation"));
            Map<String, Object> group = groups.computeIfAbsent(operation, key -> {
                Map<String, Object> created = new LinkedHashMap<>();
                created.put("operation", key);
                created.put("functionCount", 0);
                created.put("findingIds", new ArrayList<>());
                return created;
            });
            group.put("functionCount", (Integer) group.get("functionCount") + 1);
            Json.array(group.get("findingIds")).add(function.get("findingId"));
        }
        return new ArrayList<>(groups.values());
    }

    private static String label(String status) {
        return switch (status) {
            case "SOURCE_LEVEL_VIOLATION" -> "Source Level Violation";
            case "SOURCE_EVIDENCE_GAP" -> "Source Evidence Gap";
            default -> "No Source Level Violation Detected";
        };
    }

    private static Rule rule(String id, List<String> languages, String operation, String regex) {
        return new Rule(id, languages, operation, regex);
    }

    private static void write(Path file, Object value) throws IOException {
        Files.writeString(file, Json.write(value), StandardCharsets.UTF_8);
    }

    private static void fail(String message) {
        System.out.println("[scanner-service] ERROR " + message);
        System.exit(2);
    }
}
