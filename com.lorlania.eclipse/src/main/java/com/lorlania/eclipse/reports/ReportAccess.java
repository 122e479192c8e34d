/*
 * Reads scan report JSON text without a JSON parser. It locates a named array, splits out its
 * top-level objects by brace depth, and pulls fields out of each object with regular expressions.
 * The count methods and the finding list share this same path. Before findings are returned, older
 * FIPS status values are mapped onto the current ones, and a readable label is rebuilt for any
 * status that was mapped.
 */
package com.lorlania.eclipse.reports;

import com.lorlania.eclipse.models.CryptoMarkerFinding;
import com.lorlania.eclipse.models.ReportBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReportAccess {
    private ReportAccess() {
    }

    /**
     * The count is the number of top-level objects in the first "functions" array, and it is 0
     * when the key or array is missing.
     */
    public static int cryptoFunctionCount(ReportBundle reports) {
        return countArrayObjects(reports.cryptoFunctionsJson(), "functions");
    }

    public static int operationGroupCount(ReportBundle reports) {
        return countArrayObjects(reports.operationGroupsJson(), "groups");
    }

    /**
     * Only findings that pass the file filter in markerFindings are counted. Legacy statuses are
     * normalized first, so "NON_COMPLIANT" counts as a violation and "UNKNOWN" counts as a gap.
     */
    public static int fipsFindingCount(ReportBundle reports) {
        return (int) markerFindings(reports).stream()
                .filter(finding -> List.of("SOURCE_LEVEL_VIOLATION", "SOURCE_EVIDENCE_GAP").contains(finding.fipsStatus()))
                .count();
    }

    public static List<CryptoMarkerFinding> markerFindings(ReportBundle reports) {
        List<CryptoMarkerFinding> findings = new ArrayList<>();
        for (String object : arrayObjects(reports.cryptoFunctionsJson(), "functions")) {
            CryptoMarkerFinding finding = markerFinding(object);
            // Objects that have no file under any of the three accepted keys are dropped, so the
            // result can be shorter than cryptoFunctionCount.
            if (finding.file() != null && !finding.file().isBlank()) {
                findings.add(finding);
            }
        }
        return findings;
    }

    private static CryptoMarkerFinding markerFinding(String object) {
        String status = stringField(object, "status");
        String normalizedStatus = normalizeLegacyFipsStatus(status);
        String label = firstStringField(object, "displayLabel", "label");
        // When a legacy status was renamed, the stored label would describe the old status, so the
        // label is rebuilt from the new one. For example, "CAPABLE" becomes the label "Source
        // Evidence Gap".
        if (!status.equals(normalizedStatus)) {
            label = displayStatus(normalizedStatus);
        }
        // Missing string fields become "" and a missing line becomes 1, so no field of the finding
        // is null.
        return new CryptoMarkerFinding(
                stringField(object, "findingId"),
                stringField(object, "ruleId"),
                firstStringField(object, "file", "filePath", "path"),
                intField(object, "line", 1),
                firstStringField(object, "unifiedOperation", "operation", "apiName"),
                stringField(object, "level"),
                normalizedStatus,
                label,
                stringField(object, "confidence"));
    }

    private static String normalizeLegacyFipsStatus(String status) {
        if ("COMPLIANT".equals(status)) {
            return "NO_SOURCE_LEVEL_VIOLATION_DETECTED";
        }
        if ("NON_COMPLIANT".equals(status)) {
            return "SOURCE_LEVEL_VIOLATION";
        }
        // Any other value, including "", passes through unchanged.
        if (List.of("SWAPPABLE", "CAPABLE", "UNKNOWN").contains(status)) {
            return "SOURCE_EVIDENCE_GAP";
        }
        return status;
    }

    /**
     * The status is lowercased, split on underscores, and each word is capitalized, so
     * "SOURCE_LEVEL_VIOLATION" becomes "Source Level Violation".
     */
    private static String displayStatus(String status) {
        if (status == null || status.isBlank()) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        for (String word : status.toLowerCase().split("_")) {
            if (label.length() > 0) {
                label.append(' ');
            }
            char first = Character.toUpperCase(word.charAt(0));
            label.append(first).append(word.substring(1));
        }
        return label.toString();
    }

    private static int countArrayObjects(String json, String key) {
        return arrayObjects(json, key).size();
    }

    /**
     * Braces and quotes inside string values are skipped, and an escaped character is skipped
     * whole. Only braces at depth 0 start or end an object, so nested objects stay inside their
     * parent. For example, {"a":{"b":1}},{"c":"}"} yields two objects.
     */
    private static List<String> arrayObjects(String json, String key) {
        List<String> objects = new ArrayList<>();
        String array = arrayContent(json, key);
        if (array.isBlank()) {
            return objects;
        }
        int depth = 0;
        int start = -1;
        boolean string = false;
        boolean escaped = false;
        for (int index = 0; index < array.length(); index += 1) {
            char current = array.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (string && current == '\\') {
                escaped = true;
                continue;
            }
            if (current == '"') {
                string = !string;
                continue;
            }
            if (string) {
                continue;
            }
            if (current == '{') {
                if (depth == 0) {
                    start = index;
                }
                depth += 1;
            } else if (current == '}') {
                // The depth is clamped at 0, so a stray closing brace cannot drive the count
                // negative and hide later objects.
                depth = Math.max(depth - 1, 0);
                if (depth == 0 && start >= 0) {
                    objects.add(array.substring(start, index + 1));
                    start = -1;
                }
            }
        }
        return objects;
    }

    private static String arrayContent(String json, String key) {
        // This finds the first occurrence of the quoted key anywhere in the text, nested or not,
        // and then takes the first '[' after it.
        int keyIndex = json.indexOf("\"" + key + "\"");
        if (keyIndex < 0) {
            return "";
        }
        int start = json.indexOf('[', keyIndex);
        int end = matchingBracket(json, start);
        // When the '[' is missing or never closed, end is -1 and the result is "", which callers
        // treat as an empty array.
        return start >= 0 && end > start ? json.substring(start + 1, end) : "";
    }

    private static int matchingBracket(String json, int start) {
        int depth = 0;
        boolean string = false;
        boolean escaped = false;
        // A start of -1 skips the loop. Running past the end without the depth returning to 0
        // yields -1.
        for (int index = start; index >= 0 && index < json.length(); index += 1) {
            char current = json.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (string && current == '\\') {
                escaped = true;
                continue;
            }
            if (current == '"') {
                string = !string;
                continue;
            }
            if (string) {
                continue;
            }
            if (current == '[') {
                depth += 1;
            } else if (current == ']') {
                depth -= 1;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * The first non-blank value in the given key order wins, so "file" is chosen over "filePath"
     * when both are present.
     */
    private static String firstStringField(String json, String... fields) {
        for (String field : fields) {
            String value = stringField(json, field);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private static String stringField(String json, String field) {
        // The first match in the object wins, even if it sits in a nested object. Only \" is
        // unescaped, and other escapes such as \\ or \n stay as written.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        return matcher.group(1).replace("\\\"", "\"");
    }

    private static int intField(String json, String field, int fallback) {
        // Only unsigned digit runs match, so a negative or quoted number gives the fallback. An
        // overlong run makes parseInt throw NumberFormatException.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*(\\d+)").matcher(json);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
    }
}
